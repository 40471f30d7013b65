/*
 * Tests the conversion controllers on in-memory staging databases, using the example controller
 * that wraps each payload. The tests cover a two-thread run with one bad record, a failed insert
 * partway through a bulk commit, the two main classes started as separate processes with the
 * environment named by an argument, and conversion of records read from batch files. Results are
 * checked by querying the staging, outbound and statistics tables as '|'-joined rows.
 */
package com.talvobex.pc.dm.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvobex.pc.dm.TestDatabases;
import com.talvobex.pc.dm.exception.DAException;
import com.talvobex.pc.dm.util.PropertyHelper;

import example.migration.ExampleConversionController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.h2.tools.RunScript;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ControllerThreadTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /**
     * The source URL is null because these runs read only the staging database. CONTROLLER_CLASS
     * names the example controller.
     */
    private static PropertyHelper settings(String staging) throws Exception {
        PropertyHelper helper = TestDatabases.settings(null, staging);
        helper.setProperty("CONTROLLER_CLASS", "example.migration.ExampleConversionController");
        return helper;
    }

    /** A staging database with Account rows of sequence 1 to count in the batch, ids from idBase + 1, one with an empty payload. */
    private static String staging(int batch, int idBase, int count, int emptySequence) throws Exception {
        String staging = TestDatabases.create(TestDatabases.STAGING);
        for (int seq = 1; seq <= count; seq++) {
            // The row at emptySequence gets an empty payload, which the example controller rejects
            // with EMPTY_RECORD; pass a value outside 1 to count to have no empty row.
            String payload = seq == emptySequence ? "" : "<Policy>" + seq + "</Policy>";
            // Ids start at idBase + 1, so staging(3, 100, 6, 5) inserts ids 101 to 106 in batch 3,
            // and id 105 is the empty one.
            TestDatabases.execute(staging, "insert into LEGACY_STAGING (ID, BATCH_ID, SEQUENCE_NUMBER, PAYLOAD_TYPE, PAYLOAD)"
                    + " values (" + (idBase + seq) + ", " + batch + ", " + seq + ", 'Account', '" + payload + "')");
        }
        return staging;
    }

    @Test
    public void convertsStagingRowsInTwoThreads() throws Exception {
        String staging = staging(3, 100, 6, 5);
        PropertyHelper helper = settings(staging);
        // With two threads over sequences 1 to 6, the expected rows show thread 0 taking sequences
        // 1 to 3 and thread 1 taking 4 to 6.
        helper.setProperty("NUMBER_OF_THREADS", "2");
        helper.setProperty("SEQUENCE_MAX", "6");
        helper.setProperty("BULK_COMMIT_COUNT", "2");

        new ControllerThread(helper).runApplication();

        // The empty record is marked ERROR with its code and message while the others complete, so
        // one failed record does not stop its thread.
        assertEquals(Arrays.asList(
                "101|COMPLETE|Controller Thread 0|null|null", "102|COMPLETE|Controller Thread 0|null|null",
                "103|COMPLETE|Controller Thread 0|null|null", "104|COMPLETE|Controller Thread 1|null|null",
                "105|ERROR|Controller Thread 1|EMPTY_RECORD|empty payload for sequence 5",
                "106|COMPLETE|Controller Thread 1|null|null"),
                TestDatabases.query(staging, "select ID, STATUS, WORKER_ID, ERROR_CODE, ERROR_MESSAGE from LEGACY_STAGING order by ID"));
        // Sequence 5 has no output row, and each payload is the staging payload wrapped in
        // Converted.
        assertEquals(Arrays.asList("3|1|Account|<Converted><Policy>1</Policy></Converted>", "3|2|Account|<Converted><Policy>2</Policy></Converted>",
                "3|3|Account|<Converted><Policy>3</Policy></Converted>", "3|4|Account|<Converted><Policy>4</Policy></Converted>",
                "3|6|Account|<Converted><Policy>6</Policy></Converted>"),
                TestDatabases.query(staging, "select BATCH_ID, SEQUENCE_NUMBER, PAYLOAD_TYPE, PAYLOAD from CONVERSION_OUTBOUND order by SEQUENCE_NUMBER"));
        // Each statistic joins to its output row through TRANSACTION_ID; 18 is the length of
        // "<Policy>1</Policy>" before it was wrapped.
        assertEquals(Arrays.asList("1|Account|PayloadLength|18", "2|Account|PayloadLength|18", "3|Account|PayloadLength|18",
                "4|Account|PayloadLength|18", "6|Account|PayloadLength|18"),
                TestDatabases.query(staging, "select o.SEQUENCE_NUMBER, s.ENTITY_NAME, s.FIELD_NAME, s.FIELD_INTEGER_VALUE"
                        + " from CONVERSION_STATISTICS s join CONVERSION_OUTBOUND o on o.ID = s.TRANSACTION_ID order by o.SEQUENCE_NUMBER"));
    }

    @Test
    public void recordsMarkedBeforeAFailureKeepTheirInserts() throws Exception {
        // Three records with ids 201 to 203, and the record at sequence 2 has an empty payload.
        String staging = staging(1, 200, 3, 2);
        // the outbound key of the third record is taken, so its insert fails
        TestDatabases.execute(staging, "insert into CONVERSION_OUTBOUND (ID, SEQUENCE_NUMBER) values (2, 0)");
        // Driving one controller directly lets the DAException from the failed insert reach the
        // test; cleanup is then called in the handler.
        ControllerBase controller = new ExampleConversionController();
        controller.init(settings(staging), "legacy.inbound.", "conversion.outbound.");
        controller.setBulkCount(2);
        controller.setMinSeq(1);
        controller.setMaxSeq(3);
        try {
            controller.doWork();
            fail("no failure on the taken key");
        } catch (DAException expected) {
            controller.cleanup();
        }

        // Record 201 stays COMPLETE, 202 is ERROR because of its empty payload, and 203 is left
        // unmarked after its insert hits the taken key.
        assertEquals(Arrays.asList("201|COMPLETE", "202|ERROR", "203|null"),
                TestDatabases.query(staging, "select ID, STATUS from LEGACY_STAGING order by ID"));
        // Only the pre-inserted row at sequence 0 and the output of record 1 remain in the
        // outbound table.
        assertEquals(Arrays.asList("0|null", "1|<Converted><Policy>1</Policy></Converted>"),
                TestDatabases.query(staging, "select SEQUENCE_NUMBER, PAYLOAD from CONVERSION_OUTBOUND order by SEQUENCE_NUMBER"));
    }

    @Test
    public void mainsReadTheEnvironmentNamedByTheSecondArgument() throws Exception {
        File dir = _folder.getRoot();
        // File databases under the data folder are used because the mains run in separate
        // processes, which cannot see another JVM's in-memory databases.
        for (String[] db : new String[][] {{"source", TestDatabases.SOURCE}, {"staging", TestDatabases.STAGING}}) {
            RunScript.execute("jdbc:h2:" + dir + "/data/" + db[0] + ";MODE=Oracle", "sa", "", db[1], StandardCharsets.UTF_8, false);
        }
        // The environment file wraps extracted payloads in Env and names the example controller.
        Files.write(new File(dir, "datamigration.twoargs.properties").toPath(), ("extract.inbound.APPEND_HEADER=<Env>\n"
                + "extract.inbound.APPEND_FOOTER=</Env>\nCONTROLLER_CLASS=example.migration.ExampleConversionController\n")
                .getBytes(StandardCharsets.UTF_8));
        String classpath = dir + ":" + new File("target/classes").getAbsolutePath() + ":"
                + new File("target/test-classes").getAbsolutePath() + ":" + new File("target/lib").getAbsolutePath() + "/*";
        for (String main : new String[] {"ExtractController", "ControllerThread"}) {
            File log = _folder.newFile();
            // Each main receives run and the name of a system property, dm.env. That property's
            // value, twoargs, selects datamigration.twoargs.properties in the working folder.
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath, "-Ddm.env=twoargs",
                    "com.talvobex.pc.dm.controllers." + main, "run", "dm.env").directory(dir).redirectErrorStream(true).redirectOutput(log).start();
            assertEquals(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8), 0, process.waitFor());
        }

        List<String> payloads = TestDatabases.query("jdbc:h2:" + dir + "/data/staging;MODE=Oracle", "select PAYLOAD from CONVERSION_OUTBOUND");
        assertEquals(payloads.toString(), 2, payloads.size());
        // The extract wrapped each policy in Env, and the conversion then wrapped that result in
        // Converted.
        assertTrue(payloads.get(0), payloads.get(0).matches("<Converted><Env><POLICY>.*</POLICY></Env></Converted>"));
    }

    @Test
    public void convertsBatchFiles() throws Exception {
        String staging = TestDatabases.create(TestDatabases.STAGING);
        File batches = _folder.newFolder("batch");
        // b9.txt has text outside its records and a record that spans a line break. Only the
        // record elements become payloads, and the line break is kept.
        Files.write(new File(batches, "b9.txt").toPath(), ("<batch id=\"9\">\nnoise <record><type>Account</type><sequence>4</sequence></record>"
                + " between <record><type>Submission</type><sequence>5</sequence>\n</record> tail\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(batches, "b2.txt").toPath(),
                "<batch id=\"2\"><record><type>Account</type><sequence>1</sequence></record>".getBytes(StandardCharsets.UTF_8));
        // A file without a batch element is not processed and stays where it was.
        Files.write(new File(batches, "none.txt").toPath(), "no batch here".getBytes(StandardCharsets.UTF_8));
        // Four files have a batch but no record, and four have one record each, giving sequences
        // 10 to 13 in batch 9.
        for (int x = 0; x < 4; x++) {
            Files.write(new File(batches, "e" + x + ".txt").toPath(), "<batch id=\"9\"> no record".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(batches, "r" + x + ".txt").toPath(), ("<batch id=\"9\"><record><type>Account</type><sequence>"
                    + (10 + x) + "</sequence></record>").getBytes(StandardCharsets.UTF_8));
        }
        PropertyHelper helper;
        // gw.pc.env selects the example-files settings only while they load. It is cleared
        // afterwards so that other tests get the default settings.
        System.setProperty("gw.pc.env", "example-files");
        try {
            helper = TestDatabases.settings(null, staging);
        } finally {
            System.clearProperty("gw.pc.env");
        }
        helper.setProperty("legacy.inbound.BATCH_FILE_LOCATION", batches.getPath());

        new ControllerThread(helper).runApplication();

        assertEquals(Arrays.asList("2|1|Account|<Converted><record><type>Account</type><sequence>1</sequence></record></Converted>",
                "9|4|Account|<Converted><record><type>Account</type><sequence>4</sequence></record></Converted>",
                "9|5|Submission|<Converted><record><type>Submission</type><sequence>5</sequence>\n</record></Converted>",
                "9|10|Account|<Converted><record><type>Account</type><sequence>10</sequence></record></Converted>",
                "9|11|Account|<Converted><record><type>Account</type><sequence>11</sequence></record></Converted>",
                "9|12|Account|<Converted><record><type>Account</type><sequence>12</sequence></record></Converted>",
                "9|13|Account|<Converted><record><type>Account</type><sequence>13</sequence></record></Converted>"),
                TestDatabases.query(staging, "select BATCH_ID, SEQUENCE_NUMBER, PAYLOAD_TYPE, PAYLOAD from CONVERSION_OUTBOUND order by SEQUENCE_NUMBER"));
        // Files with a batch element move to the processed folder, including files that held no
        // records.
        assertTrue(new File(batches, "processed/e0.txt").exists());
        assertTrue(new File(batches, "processed/b9.txt").exists());
        assertTrue(new File(batches, "processed/b2.txt").exists());
        assertFalse(new File(batches, "b9.txt").exists());
        assertTrue(new File(batches, "none.txt").exists());
    }
}
