// Stand-in for the platform's KDBizException: an unchecked business error, optionally with an ErrorCode.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
        this.errorCode = null;
    }

    public KDBizException(Throwable cause, ErrorCode code) {
        super(code.getMessage(), cause);
        this.errorCode = code;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
