package com.talvobex.pc.dm.data.access;

import com.talvobex.pc.dm.exception.DAException;
import com.talvobex.pc.dm.exception.TRCode;
import com.talvobex.pc.dm.exception.TRException;
import com.talvobex.pc.dm.util.PropertyHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Implementation of {@link IDataAccessInbound} for use with
 * an inbound DataManager which reads records from files.
 * <p> 
 * @see DataMgrInbound
 * @see DataAccessBase
 * 
 */
public class DAFileInbound extends DataAccessBase implements IDataAccessInbound {
  
  private static final String _BATCH_FILE_LOCATION = "BATCH_FILE_LOCATION";
  private static final String _BATCH_REGEX = "BATCH_REGEX";
  private static final String _LOG_TAG = "DAFileInBound - ";
  private static final String _PAYLOAD_TYPE_REGEX = "PAYLOAD_TYPE_REGEX";
  private static final int _READ_BUFFER_SIZE = 1024;
  private static final String _RECORD_END = "BATCH_RECORD_END";
  private static final String _RECORD_START = "BATCH_RECORD_START";
  private static final String _SEQUENCE_REGEX = "SEQUENCE_REGEX";
  
  private Pattern _batchRegex;
  /**
   * Holds characters read but not yet returned as a record. It is replaced whenever a new file is
   * opened.
   */
  private StringBuilder _buffer = new StringBuilder();
  private File _currentFile;
  /**
   * This snapshot is taken once, at configuration. Files picked for reading are removed from it,
   * so each file is read at most once per instance.
   */
  private List<File> _files = new ArrayList<File>();
  private Pattern _payloadTypeRegex;
  private File _processed;
  private BufferedReader _reader;
  private String _recordEnd;
  private String _recordStart;
  private Pattern _sequenceRegex;
  
  

  /**
   * Lists the files of the batch file location and stores them for future usage,
   * and reads the regular expressions and record delimiters.
   */
  @Override
  public void setConfiguration(PropertyHelper props) throws DAException {
    String batchFileName = props.getRequiredProp(_BATCH_FILE_LOCATION);
    File batchFileLocation = new File(batchFileName.trim());
    
    // listFiles also returns subdirectories, including "processed" itself. Later steps skip these.
    if (batchFileLocation.exists() && batchFileLocation.isDirectory()) {
      
      File [] files = batchFileLocation.listFiles();
      // listFiles returns null on an I/O error, and that case is treated as an empty directory.
      if (files == null) {
        files = new File[0];
      }
      if (LOG.isDebugEnabled()) {
        int len = files.length;
        LOG.debug(_LOG_TAG+"setConfiguration found "+len+" files and/or directories");
      }
      for (File file : files) {
        _files.add(file);
      }
      _processed = new File(batchFileLocation, "processed");
      // Pattern.compile throws PatternSyntaxException for invalid syntax. payloadType, sequence
      // and batch patterns each need capturing group 1.
      _batchRegex = Pattern.compile(props.getRequiredProp(_BATCH_REGEX));
      _payloadTypeRegex = Pattern.compile(props.getRequiredProp(_PAYLOAD_TYPE_REGEX));
      _recordEnd = props.getRequiredProp(_RECORD_END);
      _recordStart = props.getRequiredProp(_RECORD_START);
      _sequenceRegex = Pattern.compile(props.getRequiredProp(_SEQUENCE_REGEX));
      
    } else {
      throw new DAException(_LOG_TAG+" batch file location ["+batchFileLocation+"] is invalid");
    }

  }

  /**
   * Loads all input files and constructs an array of all batch ids found in the files
   */
  @Override
  public Collection<Integer> getBatchIds() throws DAException  {
    // TreeSet sorts ids ascending and collapses the same id found in several files into one entry.
    TreeSet<Integer> batchIds = new TreeSet<Integer>(); 

    for (File file : _files) {
      Integer id = parseBatchId(file);
      if (id != null) {
        batchIds.add(id);
      } else if (LOG.isDebugEnabled() && !file.isDirectory()) {
        LOG.debug(_LOG_TAG+"getBatchIds() no batch id on file "+file);
      }
    }
    return batchIds;
  }

  /**
   * Load the next record from the batch file
   */
  @Override
  public DATransactionRecord getNextRecord() throws DAException {
    DATransactionRecord result = null;

    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG+"getNextRecord Entry");
    }
    
    // A batch id of 0 means no batch has been selected, and reading requires one.
    if (this.getBatchId() == 0) {
      String msg = _LOG_TAG+"getNextRecord null batch id ";
      LOG.error(msg);
      throw new DAException(msg);
    }
    
    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG+"getNextRecord Got Reader");
    }
    
    String payload = this.getRecord();
    while (payload == null) {
      
      // Closes the exhausted file, moves it to "processed" and tries the next file of the batch,
      // until a file yields a record or no file of the batch is left.
      this.cleanup();
      payload = this.getRecord();
      
      if (payload == null && _reader == null) {
        return result;
      }
    }
    
    result = new DATransactionRecord();
    result.setPayload(payload);
    result.setPayloadType(regexFind(_payloadTypeRegex, payload));
    
    String seqNum = regexFind(_sequenceRegex, payload);
    // Long.parseLong throws NumberFormatException if the captured text is not a number. The
    // exception is not wrapped.
    result.setSequenceNumber(Long.parseLong(seqNum));
    
    return result;
  }

  /**
   * Read the start of the file to determine its batch id
   * @param file to be read
   * @return the batch id, or null if the file has none
   * @throws DAException 
   */
  private Integer parseBatchId(File file) throws DAException {

    if (file.isDirectory() || !file.exists()) {
      // Not valid, so skip
      return null;
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG+"parseBatchId parse "+file);
    }
    
    BufferedReader reader  = null;
    String fileId = null;

    try {
      StringBuilder buffer = new StringBuilder();
      reader = new BufferedReader(new FileReader(file));

      // Read up to five lines, matching the batch regex against the trimmed lines read so far
      String result;
      // Trimmed lines are concatenated with no separator, and the whole concatenation must match
      // the regex. For example, lines " A" and "B " are tested as "A", then as "AB".
      for (int x = 0; x < 5 && fileId == null; x++) {
        result = reader.readLine();
        
        if (result != null) {
          
          buffer.append(result.trim());
          
          Matcher matcher = _batchRegex.matcher(buffer.toString());

          if (matcher.matches()) {
            fileId = matcher.group(1);
          }
        }
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug(_LOG_TAG+"parseBatchId found batch id "+fileId);
      }
      
      // If the captured id is not an integer, the NumberFormatException is converted to
      // DAException below.
      return fileId != null ? Integer.parseInt(fileId) : null;
      
    } catch (IOException ioe) {
      String msg = _LOG_TAG+"parseBatchId unable to parse ["+file+"]";
      LOG.error(msg);
      throw new DAException(msg, ioe);
    } catch (NumberFormatException e) {
      String msg = _LOG_TAG+"parseBatchId invalid batch id ["+fileId+"]";
      LOG.error(msg);
      throw new DAException(msg, e);
    } finally {
      // Closes the reader on every path, including the exception paths.
      IOUtils.closeQuietly(reader);
    }
  }

  /**
   * Parses the file and checks if it matches the current batch id
   * @param file
   * @return true if the file is part of the current batch
   */
  private boolean fileIsPartOfBatch(File file) {
    try {
      Integer batchId = this.parseBatchId(file);
      if (LOG.isDebugEnabled()) {
        // The null check must come first, because batchId is unboxed for this comparison, which is
        // by value.
        if (batchId == null || batchId != this.getBatchId()) {
          LOG.debug(_LOG_TAG+"fileIsPartOfBatch() not part of batch ["+file+"]");
        }
      }
      return batchId != null && batchId == this.getBatchId();
    } catch (DAException e) {
      return false;
    }
  }

  /**
   * Find the next unprocessed file of the current batch and make it the current file
   *  
   * @return the next file, or null if there is none
   */
  private File getNextFile() {
    File nextFile;

    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG+"getFiles Entry");
    }
    
    _currentFile = null;
    Iterator<File> filesIt = _files.iterator();

    while (filesIt.hasNext()) {
      nextFile = filesIt.next();

      // Takes the first matching file in listFiles order.
      if (nextFile.isFile() && this.fileIsPartOfBatch(nextFile)) {
        LOG.debug(_LOG_TAG+"getNextFile processing ["+nextFile+"]");
        _currentFile  = nextFile;
        break;
      }
    }//End while loop

    if (_currentFile != null) {
      // Current file will not change until cleanup is called
      _files.remove(_currentFile); 
    }

    return _currentFile;
  }

  /**
   * Opens a buffered reader on the next file of the batch, unless a reader is already open
   *  
   * @throws DAException 
   */
  private void getReader() throws DAException {
    
    // An open reader means the current file is not yet exhausted, so reading continues in it.
    if (_reader != null) {
      return;
    }
    
    File file;

    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG+"getReader Entry ");
    }
    
    file = this.getNextFile();
    
    if (file == null) {
      return;
    }

    try {
      // A fresh buffer discards any partial record left over from the previous file.
      _buffer = new StringBuilder();
      _reader = new BufferedReader(new FileReader(file));
      
    } catch (FileNotFoundException notFound) {
      
      String msg = _LOG_TAG+"getReader file not found = "+file.getName() ;
      LOG.error(msg);
      throw new DAException(msg,notFound);
      
    }

  }  

  /**
   * Returns the current record, if the buffer contains a complete record.
   * There may or may not be excess characters remaining in the buffer after
   * the record offsets. A buffered record is always deleted from the buffer.
   */
  private String checkBuffer() {
    
    String res = null;
    // Both markers are searched from the start of the buffer. Text before the start marker stays
    // in the buffer.
    int start = _buffer.indexOf(_recordStart);
    int end = _buffer.indexOf(_recordEnd);
    
    if (start > -1 && end > -1) {
      
      res = _buffer.substring(start, end + _recordEnd.length());
      _buffer.delete(start, end + _recordEnd.length());
    }
    return res;
  }

  /**
   * Iterates over the current stream, and appends the contents to the buffer.
   * The buffer is searched for the start and end of the record and the value inside are
   * extracted. Returns null if no complete record is found prior 
   * to the end of the input stream.
   *  
   * @return The next record following the one specified by the record offset 
   * @throws DAException 
   */
  private String getRecord() throws DAException {
    String result;
    char[] cbuf = new char[_READ_BUFFER_SIZE];

    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG+"getRecord Entry");
    }
    
    result = this.checkBuffer();
    if (result != null) {
      return result;
    }
    
    this.getReader();
    if (_reader == null) {
      return null;
    }
    
    try {
      int read = 0;
      // Each 1024-char chunk is checked right away, so a record returns as soon as its end marker
      // arrives. Surplus text waits for the next call.
      while ((read = _reader.read(cbuf, 0, _READ_BUFFER_SIZE)) > -1) {
        _buffer.append(new String(cbuf, 0, read));
        if ((result = this.checkBuffer()) != null) {
          return result;
        }
      }
    } catch (IOException e) {
      throw new DAException(_LOG_TAG+"getRecord unable to read stream", e);
    }

    // Stream wrapped up: check final time if there are any records left in the buffer
    return this.checkBuffer();
  }

  /**
   * After this call getReader opens the next file of the batch.
   */
  private void cleanup() {
    
    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG+"cleanup Entry");
    }
    
    IOUtils.closeQuietly(_reader);
    _reader = null;
    if (_currentFile != null) {
      this.moveInputFile();
    }
  }

  /**
   * Move newly processed files to a clean location.
   */
  private void moveInputFile() {

    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG+"moveInputFile moving "+_currentFile.getName());
    }
    
    if (!_processed.exists()) {
      // If the rename fails, the file stays in place and is only logged. It is not re-read,
      // because it was already removed from the list.
      _processed.mkdirs();
    }
    
    String name = _currentFile.getName();
    boolean result = _currentFile.renameTo(new File(_processed, name));
    if (!result) {
      String msg = _LOG_TAG+" moveInputFile failed for file name ="+name;
      LOG.error(msg);
    }
  }
  
  /**
   * Find the first instance of a regex and return the group
   * @param regex
   * @param string
   * @return
   */
  private String regexFind(Pattern regex, String string) {
    String res = null;
    Matcher matcher = regex.matcher(string);
    // find takes the first match anywhere in the payload, not a whole-string match. Without a
    // match the record is rejected with TRException.
    if (!matcher.find()) {
      throw new TRException(TRCode.MISSING_REGEX, "pattern ["+regex.pattern()+"], string ["+string+"]");
    }
    res = matcher.group(1);
    return res;
  }
    
  // Database methods not supported

  @Override
  public PropertyHelper getOverrideProperties() throws DAException {
    return null;
  }

  @Override
  public SequenceRange getSequenceRange() throws DAException {
    return null;
  }

  @Override
  public void setSequenceNumbers(long min, long max) {
    // Do nothing
  }

  @Override
  public void setLimit(int limit) {
    // Do nothing
  }
  
  @Override
  public DATransactionRecord getRecord(long transactionId) throws DAException {
    return null;
  }

  @Override
  public void markProcessed(long id, String workerId, String applicationId) throws DAException {
    // Do nothing
  }

  @Override
  public void updatePayload(long id, String payload) throws DAException {
    // Do nothing
  }

  @Override
  public void markError(long id, String workerId, String errorCode, String message) throws DAException {
    // Do nothing
  }

  @Override
  public void markDelayed(long transactionId) throws DAException {
    // Do nothing
  }

  @Override
  public void addStatistics(long transactionId, Collection<DAStatisticsRecord> records) throws DAException {
    // Do nothing
  }

  @Override
  public void commit() throws DAException {
    // Do nothing
  }

  @Override
  public void rollBack() throws DAException {
    // Do nothing
  }

  @Override
  public void closeConnection() {
    // Closes a file left open by an aborted batch. The file stays in place, so its unread records
    // are read by a later run.
    IOUtils.closeQuietly(_reader);
  }
  
}
