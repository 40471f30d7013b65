/*
 * Ant task that writes sample XML extracts to files. It reads properties with the extract.inbound.
 * prefix from the named configuration, which must contain the starting table and may contain a
 * root element. It uses them to configure a DAExtractInbound and takes its DBExtract. The extract
 * returns a map from name to XML text, and each entry is written to its own file in the output
 * directory. Any failure is rethrown as a BuildException that carries the cause's message.
 */
package com.talvobex.pc.dm.data.extract;

import com.talvobex.pc.dm.data.access.DAExtractInbound;
import com.talvobex.pc.dm.util.PropertyHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class ExtractSampleTask extends Task {
    /**
     * Limit on the map key's length inside a file name. The table prefix and the .xml suffix are
     * added on top of it.
     */
    private static final int _MAX_FILE_NAME_LEN = 200;
    private static final String _PROPERTY_PREFIX = "extract.inbound.";
    private String _configuration = "datamigration";
    private File _outputDir;
    private String _qualifier;
    private boolean _logQueries;

    public void setConfiguration(String configuration) {
        _configuration = configuration;
    }

    public void setOutputDir(File outputDir) {
        _outputDir = outputDir;
    }

    public void setQualifier(String qualifier) {
        _qualifier = qualifier;
    }

    public void setLogExtractQueries(boolean logExtractQueries) {
        _logQueries = logExtractQueries;
    }

    @Override
    public void execute() throws BuildException {

        FileOutputStream fos = null;

        try {
            DAExtractInbound daInbound = new DAExtractInbound();
            PropertyHelper helper = new PropertyHelper(_configuration);
            helper.setPrefix(_PROPERTY_PREFIX);

            String startingTable = helper.getRequiredProp(DAExtractInbound.STARTING_TABLE_PARAM);
            String rootElement = helper.getProperty(DAExtractInbound.ROOT_ELEMENT_PARAM);

            daInbound.setConfiguration(helper);

            DBExtract extract = daInbound.getDBExtract();
            extract.setLogQueries(_logQueries);
            
            // Creates any missing parent directories before files are opened in the loop below.
            _outputDir.mkdirs();
            Map<String, String> results = extract.extractData(startingTable, rootElement, _qualifier);
            for (String result : results.keySet()) {
                String key = result;
                // For example, a 250-character key keeps its first 200 characters, and the task
                // logs both the full and the cut name.
                if (key.length() > _MAX_FILE_NAME_LEN) {
                    key = key.substring(0, _MAX_FILE_NAME_LEN);
                    log("WARNING, TRUNCATED FILE NAME [" + result + "] to [" + key + "]"); 
                }
                // The file name follows the pattern startingTable-key.xml, for example
                // POLICY-123.xml for table POLICY and key 123.
                fos = new FileOutputStream(new File(_outputDir, startingTable + "-" + key + ".xml"));
                IOUtils.write(results.get(result), fos);
                // Each stream is closed once its entry is written. The finally block then only has
                // to close the last stream opened if a write threw.
                fos.close();
            }
        } catch (Exception e) {
            throw new BuildException("unable to extract: " + e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }
}
