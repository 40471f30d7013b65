/*
 * Ant task that inserts sample records into a database table through the outbound data-access
 * plugin. Ant supplies the connection details, batch id and count through the setters and adds
 * nested entries. execute inserts every entry once per round for count rounds, replacing public-id
 * tokens in each payload, then commits once.
 */
package com.talvobex.pc.dm.util;

import com.talvobex.pc.dm.data.access.DAConversionOutbound;
import com.talvobex.pc.dm.data.access.DATransactionRecord;

import java.io.File;
import java.util.LinkedList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Class: SampleLoader
 * <p/>
 * Purpose: load sample data using ant task
 *
 */
public class SampleLoader extends Task {

  private static final String _LOG_PREFIX = SampleLoader.class.getSimpleName() + " - ";
  private static final String _PUBID_FILE = "PubIdNumber.txt";

  private int _batchId = 1;
  private int _count = 1;
  private String _dbDriver;
  private String _dbPassword;
  private String _dbTableName;
  private String _dbType;
  private String _dbUrl;
  private String _dbUserId;
  private LinkedList<SampleEntry> _entries = new LinkedList<SampleEntry>();
  private String _schemaName;
  private File _rootDir = new File(".");

  public void setBatchId(int batchId) {
    _batchId = batchId;
  }

  public void setCount(int count) {
    _count = count;
  }

  public void setDbDriver(String dbDriver) {
    _dbDriver = dbDriver;
  }

  public void setDbPassword(String dbPassword) {
    _dbPassword = dbPassword;
  }

  public void setDbTableName(String dbTableName) {
    _dbTableName = dbTableName;
  }

  public void setDbType(String dbType) {
    _dbType = dbType;
  }

  public void setDbUserId(String dbUserId) {
    _dbUserId = dbUserId;
  }

  public void setDbUrl(String dbUrl) {
    _dbUrl = dbUrl;
  }

  public void setSchemaName(String schemaName) {
    _schemaName = schemaName;
  }



  public void setRootDir(File rootDir) {
    _rootDir = rootDir;
  }

  public void addConfiguredEntry(SampleEntry entry) {
    _entries.add(entry);
  }

  @Override
  public void execute() throws BuildException {
    DAConversionOutbound outboundPlugin = new DAConversionOutbound();
    PropertyHelper helper;

    try {
      helper = new PropertyHelper();
      helper.setProperty("DATABASE", _dbType);
      helper.setProperty("JDBC_PASSWORD", _dbPassword);
      helper.setProperty("JDBC_USER_ID", _dbUserId);
      helper.setProperty("JDBC_DRIVER", _dbDriver);
      helper.setProperty("JDBC_URL", _dbUrl);
      helper.setProperty("SCHEMA_NAME", _schemaName);
      helper.setProperty("TABLE_NAME", _dbTableName);
      // Loads the JDBC driver class by name so it can register with DriverManager; an unknown name
      // fails the build.
      Class.forName(_dbDriver);
      outboundPlugin.setBatchId(_batchId);
      outboundPlugin.setConfiguration(helper);
      for (int x = 0; x < _count; x++) {
        // A fresh generator each round gives tokens new numbers per round, while a token repeated
        // within one round keeps one number. For example, two entries using ${P:a} in round 0 both
        // get "P:" plus n, and round 1 draws the next number from files/PubIdNumber.txt.
        NumberGenerator numberGenerator = new NumberGenerator();
        for (SampleEntry entry : _entries) {
          DATransactionRecord record = new DATransactionRecord();
          record.setPayload(numberGenerator.replacePublicIdTokens(entry.getPayload(), _rootDir, _PUBID_FILE));
          record.setPayloadType(entry.getPayloadType());
          record.setSequenceNumber(entry.getSequenceNumber(_rootDir));
          outboundPlugin.insertRecord(record);
        }
        // Progress is logged at warn level at x = 10, 20 and so on; round 0 is skipped.
        if((x % 10 == 0) && x > 0) {
          MigrationLog.UTIL.warn(_LOG_PREFIX + "loaded " + x + " items");
        }
      }
      // There is one commit after all rounds. Any failure skips it and is rethrown as a
      // BuildException, and the finally block closes the connection either way.
      outboundPlugin.commit();
    } catch (Exception e) {
      throw new BuildException(e);
    } finally {
      outboundPlugin.closeConnection();
    }
  }
}
