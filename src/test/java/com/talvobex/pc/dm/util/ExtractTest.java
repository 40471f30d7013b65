/*
 * Checks that formatData writes timestamp columns as xsd dateTime text for each database type, and
 * leaves text columns as they are.
 */
package com.talvobex.pc.dm.util;

import static org.junit.Assert.assertEquals;

import com.talvobex.pc.dm.data.access.DADatabaseBase.DATABASE_TYPE;
import com.talvobex.pc.dm.data.extract.Column;

import java.sql.Types;

import org.junit.Test;

public class ExtractTest {

    @Test
    public void datesBecomeXsdDateTimes() throws Exception {
        Column column = new Column("REGISTERED", Types.TIMESTAMP);
        assertEquals("2020-05-04T13:45:30", Extract.formatData(column, "2020-05-04 13:45:30", DATABASE_TYPE.ORACLE));
        assertEquals("2020-05-04T13:45:30", Extract.formatData(column, "2020-05-04 13:45:30.0", DATABASE_TYPE.SQLSERVER));
        // For H2 only the date is kept: 13:45:30 becomes 00:00:00.
        assertEquals("2024-03-15T00:00:00", Extract.formatData(column, "2024-03-15 13:45:30", DATABASE_TYPE.H2));
        // VARCHAR values pass through unchanged, and the ampersand is not escaped.
        assertEquals("A & B", Extract.formatData(new Column("NAME", Types.VARCHAR), "A & B", DATABASE_TYPE.H2));
    }
}
