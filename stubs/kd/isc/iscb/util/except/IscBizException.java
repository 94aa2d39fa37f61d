// Stand-in for the base library's IscBizException: an unchecked business error with a fixed error code.
package kd.isc.iscb.util.except;

public class IscBizException extends RuntimeException {
    public IscBizException(String message) {
        super(message);
    }

    public String getCode() {
        return "ISC_BIZ_EXCEPTION";
    }
}
