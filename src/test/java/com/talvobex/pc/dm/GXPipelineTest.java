/*
 * Exercises the GX targets of the example build against a local HTTP model server. The server
 * serves files from stubs/gx on a free port and is shared by every test in the class. Download
 * runs go through Ant in this JVM. Generation, compilation and the delta report run in a child
 * Java process, which must exit with zero, and its combined output is returned for checks. The
 * tests cover the XSD files and their JAXB bindings, pruning and refreshing of the download
 * folder, regeneration that keeps hand-written code, and the three deltas in the report.
 */
package com.talvobex.pc.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import gxstandin.GXModelServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The GX targets of example/build.xml against the stand-in model server: download, xjc, transformer
 * generation and the delta report.
 */
public class GXPipelineTest {

    private static HttpServer _server;
    private static String _url;

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back on the next line to build
        // the URL.
        _server = GXModelServer.start(0, new File("stubs/gx"));
        _url = "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        _server.stop(0);
    }

    private void download(String filter) {
        ExampleBuildTest.runTarget(_folder.getRoot(), "gx-download", "gx.url", _url, "gx.filter", filter);
    }

    /** Runs the targets in Ant as the README does, with the compiled models on the classpath. */
    private String ant(String... targets) throws Exception {
        String classpath = "target/classes:target/test-classes:target/lib/*:" + new File(_folder.getRoot(), "gx-classes");
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", classpath,
                "-Dgw.pc.env=example", "org.apache.tools.ant.Main", "-f", "example/build.xml",
                "-Ddata.dir=" + _folder.getRoot(), "-Dgx.url=" + _url));
        command.addAll(Arrays.asList(targets));
        File log = _folder.newFile();
        // Standard error is merged into the log file, so a failing assertion shows everything the
        // build printed.
        int exit = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start().waitFor();
        String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertEquals(output, 0, exit);
        return output;
    }

    @Test
    public void downloadWritesBoundXsdFilesAndKeepsTheOutputInStep() throws Exception {
        download("ws/.*");
        File policy = new File(_folder.getRoot(), "gx/ws/example/gx/policymodel.xsd");
        File vehicle = new File(_folder.getRoot(), "gx/ws/example/gx/vehicle.xsd");
        String xsd = FileUtils.readFileToString(policy, StandardCharsets.UTF_8);
        assertTrue(xsd, xsd.contains("jaxb:version=\"2.1\"><xsd:annotation><xsd:appinfo><jaxb:schemaBindings>"
                + "<jaxb:package name=\"example.gx.policymodel\"/>"));
        assertTrue(xsd, xsd.contains("schemaLocation=\"vehicle.xsd\""));
        assertTrue(FileUtils.readFileToString(vehicle, StandardCharsets.UTF_8).contains("<jaxb:package name=\"example.gx.vehicle\"/>"));

        // One file keeps its content but gets a fixed timestamp, and the other gets changed
        // content. After the second download, the same-content file must be untouched and the
        // changed one rewritten. Files and folders the download did not fetch must be removed.
        policy.setLastModified(1000000000000L);
        FileUtils.writeStringToFile(vehicle, "changed", StandardCharsets.UTF_8);
        File stale = new File(_folder.getRoot(), "gx/ws/old/stale.xsd");
        FileUtils.writeStringToFile(stale, "stale", StandardCharsets.UTF_8);
        download("ws/.*");
        assertEquals(1000000000000L, policy.lastModified());
        assertTrue(FileUtils.readFileToString(vehicle, StandardCharsets.UTF_8).contains("<jaxb:package name=\"example.gx.vehicle\"/>"));
        assertFalse(stale.exists());
        assertFalse(stale.getParentFile().exists());

        // A filter that names a single model keeps only that file and deletes the other one.
        download("ws/example/gx/vehicle.gx");
        assertTrue(vehicle.exists());
        assertFalse(policy.exists());
    }

    @Test
    public void downloadStripsOnlyTheLeadingWsFromThePackage() throws Exception {
        File root = _folder.newFolder("root");
        // The index line gives the caption and the relative url that the download reads. The
        // expected package news.notice shows that only the leading ws segment is dropped from the
        // path.
        FileUtils.writeStringToFile(new File(root, "ws/index"), "caption: 'notice.gx', url: 'ws/news/notice.gx'\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(root, "ws/news/notice.gx"), "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"></xsd:schema>",
                StandardCharsets.UTF_8);
        HttpServer server = GXModelServer.start(0, root);
        try {
            ExampleBuildTest.runTarget(_folder.getRoot(), "gx-download", "gx.url", "http://127.0.0.1:" + server.getAddress().getPort());
        } finally {
            server.stop(0);
        }
        String xsd = FileUtils.readFileToString(new File(_folder.getRoot(), "gx/ws/news/notice.xsd"), StandardCharsets.UTF_8);
        assertTrue(xsd, xsd.contains("<jaxb:package name=\"news.notice\"/>"));
    }

    @Test
    public void generatedTransformersCompileAndReportDeltas() throws Exception {
        // Download and compile run first, so the compiled models exist when gx-generate runs in
        // its own process.
        ant("gx-download", "gx-compile");
        ant("gx-generate");
        File generated = new File(_folder.getRoot(), "gx-gen/example/migration/generated/policymodel/AbstractPolicyTransformer.java");
        String source = FileUtils.readFileToString(generated, StandardCharsets.UTF_8);
        assertTrue(source, source.contains("public abstract class AbstractPolicyTransformer extends TransformerBase"));
        assertTrue(source, source.contains("public void addVehicle(AbstractVehicleTransformer transformer)"));
        String vehicle = FileUtils.readFileToString(new File(generated.getParentFile(), "../vehicle/AbstractVehicleTransformer.java"),
                StandardCharsets.UTF_8);
        assertTrue(vehicle, vehicle.contains("public void setPhoto(byte[] photo)"));
        String added = "public String handWritten() { return \"kept\"; }\n}";
        // Inserts a method before the class's last closing brace. The second gx-generate must keep
        // it, so regeneration does not simply overwrite the file.
        FileUtils.writeStringToFile(generated, source.substring(0, source.lastIndexOf('}')) + added, StandardCharsets.UTF_8);

        ant("gx-generate");
        assertTrue(FileUtils.readFileToString(generated, StandardCharsets.UTF_8).contains("handWritten()"));

        String report = ant("gx-transformers", "delta-report");
        // Each delta is preceded by a row of '=' signs, so three deltas give four pieces, and the
        // first piece is the output printed before them.
        String[] deltas = report.split("===============");
        assertEquals(report, 4, deltas.length);
        List<String> found = new ArrayList<>();
        for (String delta : Arrays.asList(deltas).subList(1, 4)) {
            // Reduces each delta to its operation and VIN, for example "ADD VIN-4". Sorting
            // afterwards makes the check independent of the order of the report.
            found.add(delta.replaceAll("(?s).*operation: (\\w+).*<Vin>([\\w-]+)</Vin>.*", "$1 $2"));
        }
        found.sort(null);
        assertEquals("[ADD VIN-4, CHANGE VIN-2, DELETE VIN-3]", found.toString());
        assertTrue(report, report.contains("<Year>2022</Year>"));
    }
}
