package com.talvobex.pc.dm.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvobex.pc.dm.TestDatabases;

import java.util.List;

import org.junit.Test;

public class ExtractControllerTest {

    @Test
    public void extractsJoinedRowsIntoTheStagingTable() throws Exception {
        String source = TestDatabases.create(TestDatabases.SOURCE);
        String staging = TestDatabases.create(TestDatabases.STAGING);

        ExtractController controller = new ExtractController("<Head>", "</Head>");
        controller.init(TestDatabases.settings(source, staging), "extract.inbound.", "legacy.outbound.");
        controller.setMinSeq(5);
        controller.setMaxSeq(100);
        controller.doWork();
        controller.cleanup();

        List<String> rows = TestDatabases.query(staging,
                "select BATCH_ID, STATUS, SEQUENCE_NUMBER, PAYLOAD_TYPE, PAYLOAD from LEGACY_STAGING order by PAYLOAD");
        assertEquals(2, rows.size());
        String first = rows.get(0);
        assertTrue(first, first.matches("1\\|null\\|[56]\\|Policy\\|<Head><POLICY>.*</POLICY></Head>"));
        assertTrue(first, first.contains("<EFFECTIVE_DATE>2024-03-15T00:00:00</EFFECTIVE_DATE>"));
        assertTrue(first, first.contains("<INSURED>Smith &amp; Sons</INSURED>"));
        assertTrue(first, first.contains("<VEHICLE_POLICY_ID><MAKE>Volvo</MAKE>"));
        assertTrue(first, first.contains("<VEHICLE_POLICY_ID><MAKE>Saab</MAKE>"));
        assertTrue(rows.get(1), rows.get(1).contains("<PREMIUM>980.00</PREMIUM><VEHICLE_POLICY_ID><MAKE>Ford</MAKE>"));
        assertEquals("[legacy_staging|101]", TestDatabases.query(staging, "select * from max_keys").toString());
    }
}
