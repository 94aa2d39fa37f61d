// Stand-in for the base library's NetUtil: reads UTF-8 text from a stream and names this server process.
package kd.isc.iscb.util.misc;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public final class NetUtil {

    private NetUtil() {
    }

    public static String readText(InputStream in) throws IOException {
        if (in == null) throw new IOException("No input stream.");
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static String getServerId() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            host = "localhost";
        }
        return host + ":" + ProcessHandle.current().pid();
    }
}
