/*
 * Ant task that generates schema and foreign key output files for an extract. It reads properties
 * with the extract.inbound. prefix from the named configuration, which requires the starting table
 * and may give a root element. It configures a DAExtractInbound and asks its DBExtract for three
 * texts: the XSD, a JSON foreign key map and a properties-style list of database foreign keys.
 * Each text is written only if its output file was set. Any exception is rethrown as a
 * BuildException.
 */
package com.talvobex.pc.dm.data.extract;

import com.talvobex.pc.dm.data.access.DAExtractInbound;
import com.talvobex.pc.dm.util.MigrationLog;
import com.talvobex.pc.dm.util.PropertyHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class SchemaTask extends Task {
    private static final String _LOG_PREFIX = SchemaTask.class.getSimpleName() + " - ";
    private static final Logger _LOG = MigrationLog.EXTRACT;
    private static final String _PROPERTY_PREFIX = "extract.inbound.";
    private String _configuration = "datamigration";
    private File _foreignKeyJSONOutputFile;
    private File _foreignKeyPropertiesOutputFile;
    private String _xsdPackage;
    private File _xsdOutputFile;

    public void setConfiguration(String configuration) {
        _configuration = configuration;
    }

    public void setForeignKeyJSONOutputFile(File foreignKeyJSONOutputFile) {
        _foreignKeyJSONOutputFile = foreignKeyJSONOutputFile;
    }

    public void setForeignKeyPropertiesOutputFile(File foreignKeyPropertiesOutputFile) {
        _foreignKeyPropertiesOutputFile = foreignKeyPropertiesOutputFile;
    }

    public void setXSDPackage(String xsdPackage) {
        _xsdPackage = xsdPackage;
    }

    public void setXsdOutputFile(File xsdOutputFile) {
        _xsdOutputFile = xsdOutputFile;
    }

    @Override
    public void execute() throws BuildException {
        // The whole sequence of property reading, configuration and all three writes shares one
        // try block, so the first failure stops any later files from being written.
        try {
            DAExtractInbound daInbound = new DAExtractInbound();
            PropertyHelper helper = new PropertyHelper(_configuration);
            helper.setPrefix(_PROPERTY_PREFIX);
            String startingTable = helper.getRequiredProp(DAExtractInbound.STARTING_TABLE_PARAM);
            String rootElement = helper.getProperty(DAExtractInbound.ROOT_ELEMENT_PARAM);
            daInbound.setConfiguration(helper);

            DBExtract extract = daInbound.getDBExtract();

            // The xsdPackage attribute may be unset. It is passed through as is, and an empty
            // value means no package binding is written.
            String xsd = extract.generateXSD(startingTable, rootElement, _xsdPackage);

            // All three texts are generated even if their target file is unset, because write only
            // skips the file output.
            write(xsd, _xsdOutputFile, "XSD");
            write(extract.getJSONForeignKeyMap(), _foreignKeyJSONOutputFile, "JSON");
            write(extract.getDatabaseForeignKeyStrings(), _foreignKeyPropertiesOutputFile, "PROPERTIES");

        } catch (Exception e) {
            throw new BuildException("unable to generate files: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the payload to the file, creating missing parent directories first, and logs the path
     * at info level. The stream is closed in finally whether or not the write succeeds.
     */
    private void write(String payload, File file, String msg) throws IOException {

        // A null file means that output was not requested, so the call does nothing.
        if (file != null) {
            file.getParentFile().mkdirs();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                IOUtils.write(payload, fos);
                if (_LOG.isInfoEnabled()) {
                    _LOG.info(_LOG_PREFIX + "generated " + msg + " at " + file);
                }
            } finally {
                IOUtils.closeQuietly(fos);
            }
        }
    }
}
