/*
 * Tests extraction from a source database into the staging table, with foreign keys either read
 * from the database or not. A helper runs one extract over sequences 5 to 100 with a Head header
 * and footer. It returns the staging rows as '|'-joined text sorted by payload.
 */
package com.talvobex.pc.dm.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvobex.pc.dm.TestDatabases;
import com.talvobex.pc.dm.util.PropertyHelper;

import java.util.List;

import org.junit.Test;

public class ExtractControllerTest {

    /** Extracts the source database into the staging one and returns the staging rows, ordered by payload. */
    private static List<String> extract(String source, String staging, String useDatabaseKeys) throws Exception {
        PropertyHelper helper = TestDatabases.settings(source, staging);
        helper.setProperty("extract.inbound.USE_DB_FOREIGN_KEYS", useDatabaseKeys);
        ExtractController controller = new ExtractController("<Head>", "</Head>");
        controller.init(helper, "extract.inbound.", "legacy.outbound.");
        // The two policies land on sequences 5 and 6 in either order, and the patterns below allow
        // for this with [56].
        controller.setMinSeq(5);
        controller.setMaxSeq(100);
        controller.doWork();
        controller.cleanup();
        return TestDatabases.query(staging, "select BATCH_ID, STATUS, SEQUENCE_NUMBER, PAYLOAD_TYPE, PAYLOAD from LEGACY_STAGING order by PAYLOAD");
    }

    @Test
    public void extractsJoinedRowsIntoTheStagingTable() throws Exception {
        String source = TestDatabases.create(TestDatabases.SOURCE);
        // two items of one policy whose values, run together, read the same
        TestDatabases.execute(source, "create table ITEM (POLICY_ID integer references POLICY (POLICY_ID), QTY integer, PRICE integer)",
                "insert into ITEM values (2, 23, 1)", "insert into ITEM values (2, 3, 12)");
        String staging = TestDatabases.create(TestDatabases.STAGING);

        List<String> rows = extract(source, staging, "true");
        assertEquals(2, rows.size());
        String first = rows.get(0);
        // The row has batch 1, no status yet, and its whole payload wrapped in Head.
        assertTrue(first, first.matches("1\\|null\\|[56]\\|Policy\\|<Head><POLICY>.*</POLICY></Head>"));
        assertTrue(first, first.contains("<EFFECTIVE_DATE>2024-03-15T00:00:00</EFFECTIVE_DATE>"));
        // The ampersand in the insured name is escaped as &amp;.
        assertTrue(first, first.contains("<INSURED>Smith &amp; Sons</INSURED>"));
        assertTrue(first, first.contains("<VEHICLE_POLICY_ID><MAKE>Volvo</MAKE>"));
        assertTrue(first, first.contains("<VEHICLE_POLICY_ID><MAKE>Saab</MAKE>"));
        assertTrue(rows.get(1), rows.get(1).contains("<PREMIUM>980.00</PREMIUM><VEHICLE_POLICY_ID><MAKE>Ford</MAKE>"));
        // Child columns come out in name order, PRICE before QTY, and each of the two items keeps
        // its own element.
        assertTrue(rows.get(1), rows.get(1).contains("<ITEM_POLICY_ID><PRICE>1</PRICE><QTY>23</QTY></ITEM_POLICY_ID>"));
        assertTrue(rows.get(1), rows.get(1).contains("<ITEM_POLICY_ID><PRICE>12</PRICE><QTY>3</QTY></ITEM_POLICY_ID>"));
        // After the extract, max_keys holds 101 for legacy_staging.
        assertEquals("[legacy_staging|101]", TestDatabases.query(staging, "select * from max_keys").toString());
    }

    @Test
    public void extractsOnlyTheStartingTableWithoutDatabaseKeys() throws Exception {
        List<String> rows = extract(TestDatabases.create(TestDatabases.SOURCE), TestDatabases.create(TestDatabases.STAGING), "false");
        assertEquals(2, rows.size());
        // With database keys off, the payload begins and ends with POLICY columns in name order,
        // from EFFECTIVE_DATE to PREMIUM.
        assertTrue(rows.get(0), rows.get(0).matches("1\\|null\\|[56]\\|Policy\\|<Head><POLICY><EFFECTIVE_DATE>2024-03-15T00:00:00"
                + "</EFFECTIVE_DATE>.*<POLICY_ID>1</POLICY_ID>.*<PREMIUM>1250.50</PREMIUM></POLICY></Head>"));
    }
}
