/*
 * Tests the database access classes against a staging database that TestDatabases creates before
 * every test. configure gives an access object the staging settings under a property prefix and
 * batch 1, and insert writes LEGACY_STAGING rows for batch 1. Each test fills the table, calls the
 * access object, then reads the table back through TestDatabases to check the outcome. The tests
 * cover override properties, grouping of unprocessed sequence numbers, reading and updating
 * records, batch reset by age, and a required property that is missing.
 */
package com.talvobex.pc.dm.data.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvobex.pc.dm.TestDatabases;
import com.talvobex.pc.dm.exception.DAException;
import com.talvobex.pc.dm.util.PropertyHelper;

import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class DatabaseAccessTest {

    /**
     * Name of the staging database that TestDatabases.create returns before each test and that
     * every TestDatabases call here is given.
     */
    private String _staging;

    @Before
    public void createStaging() throws Exception {
        _staging = TestDatabases.create(TestDatabases.STAGING);
    }

    /**
     * The prefix picks the property group that is read, legacy.inbound. or legacy.outbound. The
     * batch id 1 is the BATCH_ID that insert writes, so the inserted rows belong to the configured
     * batch.
     */
    private <T extends DADatabaseBase> T configure(T access, String prefix) throws DAException {
        PropertyHelper helper = TestDatabases.settings(null, _staging);
        helper.setPrefix(prefix);
        access.setConfiguration(helper);
        access.setBatchId(1);
        return access;
    }

    /**
     * A null status is written as SQL null, which these tests treat as unprocessed. Any other
     * status is quoted. The payload is "p" plus the id, so row 4 holds p4. created must be a
     * timestamp literal such as 2024-01-01 00:00:00.
     */
    private void insert(long id, String status, long sequence, String created) throws Exception {
        TestDatabases.execute(_staging, "insert into LEGACY_STAGING (ID, BATCH_ID, STATUS, SEQUENCE_NUMBER, PAYLOAD, CREATE_TIME) values ("
                + id + ", 1, " + (status == null ? "null" : "'" + status + "'") + ", " + sequence + ", 'p" + id + "', TIMESTAMP '" + created + "')");
    }

    @Test
    public void overridePropertiesComeBackWithUpperCaseKeys() throws Exception {
        // The keys are stored in lower and mixed case and are expected back as ROW_LIMIT and MODE.
        TestDatabases.execute(_staging, "insert into runtime_properties values ('row_limit', '50')",
                "insert into runtime_properties values ('Mode', 'fast')");
        PropertyHelper overrides = configure(new DAConversionInbound(), "legacy.inbound.").getOverrideProperties();
        assertEquals("50", overrides.getProperty("ROW_LIMIT"));
        assertEquals("fast", overrides.getProperty("MODE"));
        // Only the two table rows come back, not the base settings.
        assertEquals(2, overrides.getAllProperties().size());
    }

    @Test
    public void sequenceRangeGroupsUnprocessedRuns() throws Exception {
        DALegacyInbound inbound = configure(new DALegacyInbound(), "legacy.inbound.");
        // An empty table gives null rather than an empty range.
        assertNull(inbound.getSequenceRange());

        long id = 1;
        // Sequences go in out of order with no status; row 6 at sequence 7 is COMPLETE, so it is
        // left out. The unprocessed set is 3,4,5,9,10, giving the whole range 3-10 and the
        // ascending runs 3-5 and 9-10.
        for (long sequence : new long[] {10, 3, 4, 9, 5}) {
            insert(id++, null, sequence, "2024-01-01 00:00:00");
        }
        insert(id, "COMPLETE", 7, "2024-01-01 00:00:00");
        SequenceRange range = inbound.getSequenceRange();
        assertEquals("3-10", range.getStart() + "-" + range.getEnd());
        assertEquals(2, range.getSubsequences().size());
        SequenceRange first = range.getSubsequences().get(0);
        SequenceRange second = range.getSubsequences().get(1);
        assertEquals("3-5 9-10", first.getStart() + "-" + first.getEnd() + " " + second.getStart() + "-" + second.getEnd());
    }

    @Test
    public void recordsAreReadUpdatedAndDelayed() throws Exception {
        // Rows 1 and 3 share sequence 4 with the COMPLETE row 2. Row 4 has sequence 5.
        insert(1, null, 4, "2024-01-01 00:00:00");
        insert(2, "COMPLETE", 4, "2024-01-01 00:00:00");
        insert(3, null, 4, "2024-01-01 00:00:00");
        insert(4, null, 5, "2024-01-01 00:00:00");
        DALegacyInbound inbound = configure(new DALegacyInbound(), "legacy.inbound.");

        DATransactionRecord record = inbound.getRecord(4);
        assertEquals("4|5|p4", record.getId() + "|" + record.getSequenceNumber() + "|" + record.getPayload());
        assertNull(inbound.getRecord(99));

        // The expected table shows that updatePayload keys on the row id, trims the text and sets
        // UPDATED. markDelayed(4) marks the unstatused rows with sequence 4, which are rows 1 and
        // 3, while the COMPLETE row 2 keeps its status.
        inbound.updatePayload(4, " changed ");
        inbound.markDelayed(4);
        // The changes are committed and the connection closed before the table is read back
        // through TestDatabases.
        inbound.commit();
        inbound.closeConnection();

        assertEquals(Arrays.asList("1|DELAYED|p1", "2|COMPLETE|p2", "3|DELAYED|p3", "4|UPDATED|changed"),
                TestDatabases.query(_staging, "select ID, STATUS, PAYLOAD from LEGACY_STAGING order by ID"));
        // An unknown id throws DAException here, whereas getRecord returns null for one.
        try {
            configure(new DALegacyInbound(), "legacy.inbound.").updatePayload(99, "x");
            fail("no exception for an unknown id");
        } catch (DAException expected) {
        }
    }

    @Test
    public void resetBatchDeletesOldRowsWithAStatus() throws Exception {
        // Rows 1 and 2 are older than the cutoff and have a status; row 3 is old but has none; row
        // 4 is newer.
        insert(1, "COMPLETE", 1, "2024-01-01 00:00:00");
        insert(2, "ERROR", 2, "2024-01-01 00:00:00");
        insert(3, null, 3, "2024-01-01 00:00:00");
        insert(4, "COMPLETE", 4, "2024-06-01 00:00:00");
        DALegacyOutbound outbound = configure(new DALegacyOutbound(), "legacy.outbound.");

        // Only rows 1 and 2 meet both conditions, so the count returned is 2 and rows 3 and 4
        // remain.
        assertEquals(2, outbound.resetBatch(Timestamp.valueOf("2024-03-01 00:00:00")));
        outbound.commit();
        outbound.closeConnection();
        assertEquals(Arrays.asList("3", "4"), TestDatabases.query(_staging, "select ID from LEGACY_STAGING order by ID"));
    }

    @Test
    public void missingRequiredPropertyIsRefused() throws Exception {
        PropertyHelper helper = TestDatabases.settings(null, _staging);
        // The key is removed in its prefixed form before the prefix is set. The error message must
        // name that full key.
        helper.getAllProperties().remove("legacy.inbound.TABLE_NAME");
        helper.setPrefix("legacy.inbound.");
        try {
            new DALegacyInbound().setConfiguration(helper);
            fail("no exception for a missing TABLE_NAME");
        } catch (DAException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("legacy.inbound.TABLE_NAME"));
        }
    }
}
