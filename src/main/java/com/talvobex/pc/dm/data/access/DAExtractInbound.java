package com.talvobex.pc.dm.data.access;

import com.talvobex.pc.dm.data.extract.DBExtract;
import com.talvobex.pc.dm.exception.DAException;
import com.talvobex.pc.dm.util.PropertyHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of {@link IDataAccessInbound} for extracting data from an existing database using
 * the {@link DBExtract} class.
 * <p>
 * Extracted XML is placed into the payload field for processing by the an Event Engine. The sequence number
 * field is set autoincrement.
 * 
 */
public class DAExtractInbound extends DADatabaseInbound implements IDataAccessInbound {
  public static final String ROOT_ELEMENT_PARAM = "ROOT_ELEMENT";
  public static final String EXTRACT_SCHEMA_PARAM = "SCHEMA";
  public static final String USE_DB_FOREIGN_KEYS_PARAM = "USE_DB_FOREIGN_KEYS";
  public static final String METADATA_CACHE_DIR = "METADATA_CACHE_DIR";
  public static final String STARTING_TABLE_PARAM = "STARTING_TABLE";
  public static final String _EXTRA_QUALIFIERS_PREFIX_PARAM = "EXTRA_QUALIFIERS";
  private static final String _FOREIGN_KEY_PREFIX_PARAM = "FOREIGN_KEYS_FILE";
  private static final String _QUALIFIER_PARAM = "QUALIFIER";
  private static final String _DEFAULT_ACTION = "Policy";
  private static final String _LOG_TAG = "DAExtractInbound - ";

  
  private DBExtract _extract;
  private String _qualifier;
  private String _startingTable;
  private String _rootElement;
  private Map<String, String> _results;
  private Long _nextSequenceNumber;
  private ArrayList<String> _workingKeySet;
  
  
  
  @Override
  public void setConfiguration(PropertyHelper properties) throws DAException {
    super.setConfiguration(properties);
    _qualifier = properties.getRequiredProp(_QUALIFIER_PARAM);
    _startingTable = properties.getRequiredProp(STARTING_TABLE_PARAM);
    _rootElement = properties.getProperty(ROOT_ELEMENT_PARAM);
    String foreignKeysPrefix = properties.getProperty(_FOREIGN_KEY_PREFIX_PARAM);
    // parseBoolean yields false when the property is absent or is anything other than "true",
    // ignoring case.
    boolean foreignKeys = Boolean.parseBoolean(properties.getProperty(USE_DB_FOREIGN_KEYS_PARAM));
    String extractSchemaParam = properties.getRequiredProp(EXTRACT_SCHEMA_PARAM);
    String cacheDir = properties.getProperty(METADATA_CACHE_DIR);
    String extraQualifiers = properties.getProperty(_EXTRA_QUALIFIERS_PREFIX_PARAM);
    
    if (LOG.isInfoEnabled()) {
      LOG.info(_LOG_TAG + "setConfiguration qualifier " + _qualifier);
      LOG.info(_LOG_TAG + "setConfiguration starting table " + _startingTable);
      LOG.info(_LOG_TAG + "setConfiguration root element " + _rootElement);
      LOG.info(_LOG_TAG + "setConfiguration use database foreign keys? " + foreignKeys);
      LOG.info(_LOG_TAG + "setConfiguration metadata cache directory [" + cacheDir + "]");
      LOG.info(_LOG_TAG + "setConfiguration extract schema param " + extractSchemaParam);
      LOG.info(_LOG_TAG + "setConfiguration extra qualifiers file prefix [" + extraQualifiers + "]");
    }

    try {
      // Extraction uses the same connection as the base class. Any failure here, including loading
      // the qualifier or foreign key files, is wrapped in one DAException.
      _extract = new DBExtract(getConnection(), getDbType(), extractSchemaParam, foreignKeys);
      _extract.setMetadataCacheDir(cacheDir);
      // An extra qualifiers file is loaded whenever the property is present. The foreign keys file
      // is loaded only when its property is non-empty.
      if (extraQualifiers != null) {
        PropertyHelper ph = new PropertyHelper(extraQualifiers);
        _extract.setExtraQualifiers(ph);
      }
      if (StringUtils.isNotEmpty(foreignKeysPrefix)) {
        _extract.loadForeignKeys(new PropertyHelper(foreignKeysPrefix));
      }
    } catch (Exception e) {
      throw new DAException("unable to configure extraction", e);
    }
  }

  @Override
  public PropertyHelper getOverrideProperties() throws DAException {
    return null;
  }

  @Override
  public Collection<Integer> getBatchIds() throws DAException {
    try {
      
      // Extraction runs only on the first call. Later calls reuse the cached results and working
      // key set.
      if (_results == null) {
        _results = _extract.extractData(_startingTable, _rootElement, _qualifier);
        _workingKeySet = new ArrayList<>(_results.keySet());
      }
    } catch (Exception e) {
      throw new DAException("unable to extract data: " + e.getMessage(), e);
    }

    // Always reports the single batch id 1, even when extraction returned nothing.
    return Arrays.asList(1);
  }

  @Override
  public DATransactionRecord getNextRecord() throws DAException {
    
    // getBatchIds must have run first, because it creates the working key set.
    if (_workingKeySet.isEmpty()) {
      return null;
    }
  
    DATransactionRecord record = new DATransactionRecord();
    record.setBatchId(getBatchId(record));
    record.setPayloadType(getPayloadType(record));
    // Keys are taken from the front and removed, so each extracted entry is returned once, in the
    // map's key set order.
    record.setPayload(_results.get(_workingKeySet.remove(0)));
    // Overrides see only the fields set before them. getPayloadType sees just the batch id, while
    // getNextSequence also sees the payload.
    record.setSequenceNumber(getNextSequence(record));
    record.setPriorTransactionId(getPriorTransactionId(record));
    
    return record;
  }

  /**
   * Get the DBExtract used for extraction
   * @return DBExtract
   */
  public DBExtract getDBExtract() {
    return _extract;
  }
  
  /**
   * Override to provide the batch id for the record
   * @param record
   * @return
   */
  protected int getBatchId(DATransactionRecord record) {
    return this.getBatchId();
  }
  
  /**
   * Override to provide the payload type for a given record
   * @param record
   * @return
   */
  protected String getPayloadType(DATransactionRecord record) {
    return _DEFAULT_ACTION;
  }
  
  /**
   * Override to provide the sequence number for a given record
   * @param record
   * @return
   */
  protected long getNextSequence(DATransactionRecord record) {
    // Starts at the sequence minimum and adds one per record. After the value reaches the maximum,
    // the next call returns the minimum again.
    if (_nextSequenceNumber != null && _nextSequenceNumber < this.getSequenceMax()) {
      _nextSequenceNumber++;
    } else {
      _nextSequenceNumber = this.getSequenceMin();
    }
    return _nextSequenceNumber;
  }
 
  /**
   * Override to provide the prior transaction id for a given record
   * @param record
   * @return
   */
  protected Long getPriorTransactionId(DATransactionRecord record) {
    return null;
  }

}
