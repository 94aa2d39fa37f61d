// Stand-in for the platform's TX: opens JDBC connections to the H2 platform database, creating its tables once.
package kd.bos.db.tx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class TX {
    private static volatile boolean initialized;

    public static Connection getConnection(String route, boolean readOnly) {
        try {
            Connection cn = DriverManager.getConnection(
                    System.getProperty("iscb.db.url", "jdbc:h2:mem:iscb;DB_CLOSE_DELAY=-1"));
            if (!initialized) {
                init(cn);
            }
            return cn;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // Runs /iscx-schema.sql once: statements end with ';' at a line end, "--" lines are skipped.
    private static synchronized void init(Connection cn) throws SQLException {
        if (initialized) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                TX.class.getResourceAsStream("/iscx-schema.sql"), StandardCharsets.UTF_8));
             Statement st = cn.createStatement()) {
            StringBuilder sql = new StringBuilder();
            for (String line; (line = in.readLine()) != null; ) {
                String t = line.trim();
                if (t.startsWith("--")) {
                    continue;
                }
                if (t.endsWith(";")) {
                    st.execute(sql.append(t, 0, t.length() - 1).toString());
                    sql.setLength(0);
                } else {
                    sql.append(line).append('\n');
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        initialized = true;
    }
}
