/*
 * Creates uniquely named in-memory H2 databases in Oracle mode from SQL scripts, builds controller
 * settings that point at them, and runs statements or queries on them for assertions. The
 * synchronized counter gives each created database its own name within the JVM.
 */
package com.talvobex.pc.dm;

import com.talvobex.pc.dm.controllers.ControllerBase;
import com.talvobex.pc.dm.exception.DAException;
import com.talvobex.pc.dm.util.PropertyHelper;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.RunScript;

/**
 * In-memory H2 databases in Oracle mode for the tests, built from the shipped scripts.
 */
public final class TestDatabases {
    public static final String STAGING = "src/main/resources/staging-h2.sql";
    public static final String SOURCE = "example/source-h2.sql";
    private static int _count;

    private TestDatabases() {
    }

    public static synchronized String create(String... scripts) throws SQLException {
        // DB_CLOSE_DELAY=-1 keeps the database after the script's connection closes, so the
        // returned URL still reaches it. Scripts run in argument order, and passing no scripts
        // gives an empty database.
        String url = "jdbc:h2:mem:test" + (++_count) + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
        for (String script : scripts) {
            RunScript.execute(url, "sa", "", script, StandardCharsets.UTF_8, false);
        }
        return url;
    }

    /** The shipped settings, with the source database and every staging prefix pointed at the given URLs. */
    public static PropertyHelper settings(String sourceUrl, String stagingUrl) throws DAException {
        PropertyHelper helper = new PropertyHelper(ControllerBase.PROPERTY_FILE_NAME);
        helper.setProperty("extract.inbound.JDBC_URL", sourceUrl);
        // All three staging prefixes point at one database, so the inbound, outbound and
        // conversion tables share the same URL.
        for (String prefix : new String[] {"legacy.outbound.", "legacy.inbound.", "conversion.outbound."}) {
            helper.setProperty(prefix + "JDBC_URL", stagingUrl);
        }
        return helper;
    }

    public static void execute(String url, String... statements) throws SQLException {
        // try-with-resources closes the statement and the connection even when a statement fails.
        // Statements that ran earlier stay executed, because JDBC connections autocommit by
        // default.
        try (Connection conn = DriverManager.getConnection(url, "sa", ""); Statement stmt = conn.createStatement()) {
            for (String sql : statements) {
                stmt.execute(sql);
            }
        }
    }

    /** Each row of the result as its values joined by '|'. */
    public static List<String> query(String url, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(url, "sa", "");
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int x = 1; x <= columns; x++) {
                    // A SQL null is written as the text null. The '|' separator goes before every
                    // column except the first, for example "3|1|Account".
                    row.append(x > 1 ? "|" : "").append(rs.getString(x));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
