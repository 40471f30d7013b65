/*
 * Runs the example Ant build inside this JVM against an in-memory H2 source database, and each
 * test writes under its own temporary folder. The source database is created once for the whole
 * class and stays alive between connections. Every run passes the configuration property so the
 * build can reach that database. The tests check the generated schema files, the sample extracts
 * and the staging rows written by the sample loader.
 */
package com.talvobex.pc.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.h2.tools.RunScript;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the targets of example/build.xml in Ant against in-memory H2 databases.
 */
public class ExampleBuildTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @BeforeClass
    public static void createSource() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps this named in-memory database alive after the script's
        // connection closes, so later connections from the build in the same JVM still see the
        // loaded rows.
        RunScript.execute("jdbc:h2:mem:anttasks;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", "", TestDatabases.SOURCE,
                StandardCharsets.UTF_8, false);
    }

    /** Runs a target of example/build.xml in this JVM, writing under dataDir, with the given property name-value pairs. */
    static void runTarget(File dataDir, String target, String... properties) {
        Project project = new Project();
        project.setUserProperty("data.dir", dataDir.getPath());
        // Properties come in name-value pairs; an odd-length array fails with an index error on
        // its last name.
        for (int x = 0; x < properties.length; x += 2) {
            project.setUserProperty(properties[x], properties[x + 1]);
        }
        // User properties take precedence over properties the build file sets. A pair that names
        // data.dir replaces the folder set above, because it is set later.
        project.init();
        ProjectHelper.configureProject(project, new File("example/build.xml"));
        project.executeTarget(target);
    }

    private void run(String target, String... properties) {
        // Appends configuration=anttasks after the caller's pairs, so it overrides any caller
        // value of the same name. anttasks matches the name of the in-memory database created in
        // createSource.
        String[] settings = Arrays.copyOf(properties, properties.length + 2);
        settings[properties.length] = "configuration";
        settings[properties.length + 1] = "anttasks";
        runTarget(_folder.getRoot(), target, settings);
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(_folder.getRoot(), path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void schemaTaskWritesXsdAndForeignKeys() throws Exception {
        run("schema");
        String xsd = read("schema/policy.xsd");
        assertTrue(xsd, xsd.contains("<jaxb:package name=\"example.policy\"/>"));
        assertTrue(xsd, xsd.contains("<xsd:element name=\"POLICY\"><xsd:complexType><xsd:sequence>"
                + "<xsd:element name=\"EFFECTIVE_DATE\" type=\"xsd:dateTime\" minOccurs=\"0\" maxOccurs=\"1\"/>"));
        assertTrue(xsd, xsd.contains("<xsd:element name=\"PREMIUM\" type=\"xsd:decimal\""));
        assertTrue(xsd, xsd.contains("<xsd:element minOccurs=\"0\" maxOccurs=\"unbounded\" name=\"VEHICLE_POLICY_ID\">"
                + "<xsd:complexType><xsd:sequence><xsd:element name=\"MAKE\" type=\"xsd:string\""));
        String json = read("schema/foreign-keys.json");
        assertTrue(json, json.contains("\"POLICY\": {\n  \"IN -> VEHICLE\": [\n    \"DB -> POLICY_ID -> POLICY_ID\"\n  ]\n}"));
        assertEquals("POLICY.POLICY_ID=VEHICLE.POLICY_ID\nVEHICLE.POLICY_ID=POLICY.POLICY_ID\n", read("schema/foreign-keys.properties"));
    }

    @Test
    public void extractSampleTaskWritesOneFilePerRow() throws Exception {
        run("sample-extract");
        // With the default settings, only the row for policy 1 is extracted.
        assertEquals("[POLICY-POLICY_ID-1.xml]", Arrays.toString(new File(_folder.getRoot(), "samples").list()));
        assertTrue(read("samples/POLICY-POLICY_ID-1.xml").startsWith("<POLICY><EFFECTIVE_DATE>2024-03-15T00:00:00</EFFECTIVE_DATE>"));

        // An empty sample.qualifier widens the extract to both policies. File.list returns names
        // in no set order, so the listing is sorted through a TreeSet before the comparison.
        run("sample-extract", "sample.qualifier", "");
        assertEquals("[POLICY-POLICY_ID-1.xml, POLICY-POLICY_ID-2.xml]",
                new TreeSet<>(Arrays.asList(new File(_folder.getRoot(), "samples").list())).toString());
    }

    @Test
    public void sampleLoaderInsertsEntriesWithPublicIds() throws Exception {
        String staging = TestDatabases.create(TestDatabases.STAGING);
        run("sample-load", "staging.url", staging);

        // Values are joined with '|' and a SQL null appears as the text null, so the PolicyChange
        // rows have no payload.
        List<String> rows = TestDatabases.query(staging, "select BATCH_ID, SEQUENCE_NUMBER, PAYLOAD_TYPE, PAYLOAD from LEGACY_STAGING order by ID");
        assertEquals(Arrays.asList(
                "2|2|Account|<Account><AccountNumber>ACC:2</AccountNumber><Contact>CON:3</Contact></Account>",
                "2|2|Submission|<Submission><AccountNumber>ACC:2</AccountNumber><JobNumber>JOB:4</JobNumber></Submission>",
                "2|3|PolicyChange|null",
                "2|4|Account|<Account><AccountNumber>ACC:5</AccountNumber><Contact>CON:6</Contact></Account>",
                "2|4|Submission|<Submission><AccountNumber>ACC:5</AccountNumber><JobNumber>JOB:7</JobNumber></Submission>",
                "2|5|PolicyChange|null"), rows);
        // The file holds 7, which is the highest public id number in the payloads above (JOB:7).
        assertEquals("7", read("sampleload/files/PubIdNumber.txt"));
    }
}
