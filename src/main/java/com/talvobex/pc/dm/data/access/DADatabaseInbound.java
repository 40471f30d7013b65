/*
 * Reads and updates rows of an inbound JDBC table, where a null STATUS means a row is not yet
 * processed. Each SQL statement is built on first use, stored in a field and reused for the life
 * of the instance; the query text depends on whether isOracle, isSQLServer or isH2 is true. Rows
 * are read in pages: getNextRecord pulls them from a cached ResultSet filtered by the current
 * batch id, sequence window and row limit, and re-runs the query when that ResultSet is used up.
 * Rows are marked COMPLETE, ERROR, UPDATED or DELAYED one at a time. For payload and error-message
 * updates, the row update runs first and updateClob then writes the text through a second
 * statement. Statistics rows go to a separate table, each with a key from getNextKey.
 */
package com.talvobex.pc.dm.data.access;

import com.talvobex.pc.dm.exception.DAException;

import java.io.IOException;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * This class is a JDBC base class for any classes that implement the
 * IDataAccessInbound Interface.
 * <p>
 * This class provides generic getBatchIds(), getNextRecord(), markProcessed() and
 * markError() methods working on the inbound table returned by getQualifiedTable().
 * 
 * @see IDataAccessInbound
 * @see StatusCode
 */
public abstract class DADatabaseInbound extends DADatabaseBase implements IDataAccessInbound {

  /**
   * Column name handed to buildClobStatement when the error statement is built, so the error text
   * can be written through a separate clob statement.
   */
  public static final String _ERROR_MESSAGE = "ERROR_MESSAGE";
  /**
   * Column index of BATCH_ID in the batch-id query result; getBatchIds reads each row's id from
   * it.
   */
  protected static final int _ID_SEQ = 1;

  private static final String _LOG_TAG = DADatabaseInbound.class.getSimpleName() + " - ";
  /**
   * Placeholder positions in the batch-id query: the lower sequence bound comes first, then the
   * upper bound.
   */
  private static final int _BATCH_ID_SEQ_MIN_SEQ = 1;
  private static final int _BATCH_ID_SEQ_MAX_SEQ = 2;
  /**
   * Only column of the sequence-range query, which selects SEQUENCE_NUMBER alone.
   */
  private static final int _SEQUENCE_RANGE_SEQ = 1;

  // parameter and select column constants
  private static final int _BATCH_ID_SEQ = 1;
  /**
   * Non-SQL Server select binds batch id 1, minimum 2, maximum 3 and row limit 4.
   */
  private static final int _SEQ_MIN_SEQ = 2;
  private static final int _SEQ_MAX_SEQ = 3;
  private static final int _ROW_LIMIT_SEQ = 4;
  /**
   * SQL Server repeats the where clause outside the derived table, so its second copy takes
   * positions 4 to 6 and the row limit moves to 7.
   */
  private static final int _SQL_SERVER_ROWNUM_BATCH_ID_SEQ = 4;
  private static final int _SQL_SERVER_ROWNUM_SEQ_MIN_SEQ = 5;
  private static final int _SQL_SERVER_ROWNUM_SEQ_MAX_SEQ = 6;
  private static final int _SQL_SERVER_ROWNUM_ROW_LIMIT_SEQ = 7;

  /**
   * The select-list order fixes the column indices _RECORD_ID to _PAYLOAD_SEQ (1 to 5), which
   * createRecord reads by position; changing one means changing the other.
   */
  private static final String _RECORD_QUERY = "select ID, SEQUENCE_NUMBER, PRIOR_TRANSACTION_ID, PAYLOAD_TYPE, PAYLOAD from ";
  /**
   * ROW_NUMBER numbers the filtered rows by SEQUENCE_NUMBER then ID, so the outer query can keep
   * only the first rows with rownum <= ?.
   */
  private static final String _SQL_SERVER_DERIVED_QUERY = "(select ID, BATCH_ID, STATUS, SEQUENCE_NUMBER, PRIOR_TRANSACTION_ID, PAYLOAD_TYPE, PAYLOAD, ROW_NUMBER() over (order by SEQUENCE_NUMBER, ID) AS rownum from ";
  /**
   * Three placeholders in the order batch id, minimum sequence, maximum sequence, matching
   * _BATCH_ID_SEQ to _SEQ_MAX_SEQ.
   */
  private static final String _WHERE_CLAUSE = " where BATCH_ID = ? and STATUS is null and SEQUENCE_NUMBER >= ? and SEQUENCE_NUMBER <= ? ";
  private static final int _RECORD_ID = 1;
  private static final int _SEQ_NUM_SEQ = 2;
  private static final int _PRIOR_TRANSACTION_ID_SEQ = 3;
  private static final int _PAYLOAD_TYPE_SEQ = 4;
  private static final int _PAYLOAD_SEQ = 5;

  /**
   * Error update binds status 1, worker 2 and code 3. Oracle sets the message to EMPTY_CLOB()
   * without a placeholder, so its ID is at 4; other databases bind the message at 4 and the ID at
   * 5.
   */
  private static final int _ERROR_STATUS_SEQ = 1;
  private static final int _ERROR_WORKER_ID_SEQ = 2;
  private static final int _ERROR_CODE_SEQ = 3;
  private static final int _ERROR_MSG_SEQ = 4;
  private static final int _ERROR_ID_ORACLE_SEQ = 4;
  private static final int _ERROR_ID_NON_ORACLE_SEQ = 5;

  /**
   * Positions in the markProcessed update: status, worker id, application id, then the row ID in
   * the where clause.
   */
  private static final int _UPDATE_STATUS_SEQ = 1;
  private static final int _UPDATE_WORKER_ID_SEQ = 2;
  private static final int _UPDATE_APPLICATION_ID_SEQ = 3;
  private static final int _UPDATE_ID_APP_ID_SEQ = 4;

  /**
   * Payload update binds status 1. Non-Oracle binds payload 2 and ID 3; Oracle uses EMPTY_CLOB()
   * for the payload, so the ID moves to 2.
   */
  private static final int _UPDATE_PAYLOAD_STATUS_SEQ = 1;
  private static final int _UPDATE_PAYLOAD_SEQ = 2;
  private static final int _UPDATE_PAYLOAD_ID_SEQ = 3;
  private static final int _UPDATE_PAYLOAD_ID_SEQ_ORACLE = 2;

  /**
   * Delayed update binds the status value at 1 and the value compared with SEQUENCE_NUMBER at 2.
   */
  private static final int _DELAYED_STATUS_SEQ = 1;
  private static final int _DELAYED_SEQUENCE_NUMBER_SEQ = 2;

  /**
   * Positions match the eight columns, in order, of the statistics insert built by
   * buildStatisticsStatement.
   */
  private static final int _STAT_ID_SEQ = 1;
  private static final int _STAT_TRANSACTION_ID_SEQ = 2;
  private static final int _STAT_ENTITY_NAME_SEQ = 3;
  private static final int _STAT_FIELD_NAME_SEQ = 4;
  private static final int _STAT_FIELD_STRING_SEQ = 5;
  private static final int _STAT_FIELD_INT_SEQ = 6;
  private static final int _STAT_FIELD_DECIMAL_SEQ = 7;
  private static final int _STAT_FIELD_BOOLEAN_SEQ = 8;

  /**
   * Floor that setLimit applies to any requested row limit.
   */
  private static final int _MIN_ROW_LIMIT = 10;

  /**
   * Parameter index of the record ID in the record query
   */
  private static final int _PRIOR_RECORD_TRANSACTION_ID_SEQ = _RECORD_ID;

  /**
   * Each statement stays null until its build method first runs, then is reused; parameters are
   * rebound before every execution.
   */
  private PreparedStatement _jdbcBatchIDStatement;
  private PreparedStatement _jdbcSelectStatement;
  private PreparedStatement _jdbcSequenceRangeStatement;
  private PreparedStatement _jdbcUpdateStatement;
  private PreparedStatement _jdbcUpdatePayloadStatement;
  /**
   * These two clob statements are not built on a null check. They are created as a side effect of
   * buildUpdatePayloadStatement and buildErrorStatement, so they exist once the matching main
   * statement has been built.
   */
  private PreparedStatement _jdbcUpdatePayloadClobStatement;
  private PreparedStatement _jdbcUpdateErrorClobStatement;
  private PreparedStatement _jdbcErrorStatement;
  private PreparedStatement _jdbcDelayedStatement;
  private PreparedStatement _jdbcStatStatement;
  private PreparedStatement _jdbcRecordStatement;

  /**
   * Result set of the current page of select results. Null means the next getResultSet call
   * re-binds and re-runs the select.
   */
  private ResultSet _jdbcResultSet;

  /**
   * set Limit overrides the default value for limit to the passed in value,
   * with a minimum limit imposed
   * 
   * @param rowLimit
   */
  @Override
  public void setLimit(int rowLimit) {
    // Requests below the floor are raised to it: 5 becomes 10, while 25 stays 25.
    rowLimit = (rowLimit < _MIN_ROW_LIMIT) ? _MIN_ROW_LIMIT : rowLimit;
    setRowLimit(rowLimit);
  }

  /**
   * setSequenceNumbers overrides the member sequence_min, sequence_max variables
   */
  @Override
  public void setSequenceNumbers(long min, long max) {
    // Logs the bounds as they were before the change; the exit log below shows the new values.
    if (LOG.isDebugEnabled()) {
      String msg = "setSequenceNumbers entry min " + getSequenceMin() + " max "
          + getSequenceMax();
      LOG.debug(_LOG_TAG + msg);
    }
    // The bounds are read when statements are populated. getBatchIds sees them on its next call,
    // but an already open select result set keeps its old window until it is used up and the query
    // runs again.
    setSequenceMin(min);
    setSequenceMax(max);
    if (LOG.isDebugEnabled()) {
      String msg = "setSequenceNumbers exit min " + getSequenceMin() + " max "
          + getSequenceMax();
      LOG.debug(_LOG_TAG + msg);
    }
  }

  /**
   * getBatchIds finds all the the batch ids for all batches with unprocessed records.
   * This doesn't limit the number of batch ids to return.
   */
  @Override
  public Collection<Integer> getBatchIds() throws DAException {
    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG + " getBatchIds enter");
    }

    // Built once. Later calls only rebind the sequence bounds, so changes made by
    // setSequenceNumbers apply.
    if (_jdbcBatchIDStatement == null) {
      _jdbcBatchIDStatement = buildBatchIdsStatement();
    }

    populateBatchIdsStatement(_jdbcBatchIDStatement);

    ArrayList<Integer> idList = new ArrayList<>();
    ResultSet resultSet;
    try {
      resultSet = _jdbcBatchIDStatement.executeQuery();
      if (LOG.isDebugEnabled()) {
        LOG.debug(_LOG_TAG + " getBatchIds Query has been executed _ID_SEQ = " + _ID_SEQ);
      }
      int id;

      // The SQL orders the ids and makes them distinct; if no unprocessed row falls in the window,
      // an empty list is returned.
      while (resultSet.next()) {
        id = resultSet.getInt(_ID_SEQ);
        idList.add(id);
        if (LOG.isDebugEnabled()) {
          LOG.debug(_LOG_TAG + "getBatchIds id " + id);
        }
      }

    } catch (SQLException e) {
      String msg = _LOG_TAG + "getBatchIds() , Statement Execute ";
      msg = msg + "Exception cause " + e.getCause() + " Message: "
          + e.getMessage();
      LOG.error(msg);
      throw new DAException(msg, e);
    }

    return idList;
  }

  @Override
  public SequenceRange getSequenceRange() throws DAException {
    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG + "getSequenceRange enter");
    }

    // The statement has no parameters, so once built it runs as is on every call.
    if (_jdbcSequenceRangeStatement == null) {
      _jdbcSequenceRangeStatement = buildSequenceRangeStatement();
    }

    ResultSet resultSet;
    try {
      resultSet = _jdbcSequenceRangeStatement.executeQuery();

      SequenceRange result = null;
      SequenceRange subsequence = null;
      Long last = null;
      // Walks the ascending sequence numbers and starts a new subsequence at each gap. For
      // 3,4,5,9,10 the result spans 3..10 with subsequences 3..5 and 9..10: at 9, 9-1=8 > 5 closes
      // the first run at 5. A repeated number gives next-1 < last and stays in the current run.
      while (resultSet.next()) {
        Long next = resultSet.getLong(_SEQUENCE_RANGE_SEQ);
        if (last == null) {
          result = new SequenceRange(next);
          subsequence = result.addSubsequence(new SequenceRange(next));
        } else if (next - 1 > last) {
          subsequence.setEnd(last);
          subsequence = result.addSubsequence(new SequenceRange(next));
        }
        last = next;
      }
      // When no unprocessed row exists the loop never sets last, and the method returns null
      // instead of an empty range.
      if (last != null) {
        result.setEnd(last);
        subsequence.setEnd(last);
      }
      return result;
    } catch (SQLException e) {
      String msg = _LOG_TAG + "getRecord Statement Execute ";
      msg = msg + "Exception cause " + e.getCause() + " Message: "
          + e.getMessage();
      LOG.error(msg);
      throw new DAException(msg, e);
    }
  }

  @Override
  public DATransactionRecord getRecord(long transactionId) throws DAException {
    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG + "getRecord enter");
    }

    if (_jdbcRecordStatement == null) {
      _jdbcRecordStatement = buildRecordStatement();
    }

    ResultSet resultSet;
    try {
      // Binds the ID to the only placeholder of the by-ID query.
      _jdbcRecordStatement.setLong(_PRIOR_RECORD_TRANSACTION_ID_SEQ, transactionId);
      resultSet = _jdbcRecordStatement.executeQuery();
      // An unknown ID gives null rather than an exception.
      if (!resultSet.next()) {
        return null;
      }
      // The record's batch id comes from the current getBatchId value, not from the row, because
      // the record query does not select BATCH_ID.
      return createRecord(resultSet);
    } catch (SQLException e) {
      String msg = _LOG_TAG + "getRecord Statement Execute ";
      msg = msg + "Exception cause " + e.getCause() + " Message: "
          + e.getMessage();
      LOG.error(msg);
      throw new DAException(msg, e);
    }
  }

  @Override
  public void markProcessed(long id, String workerId, String applicationId)
      throws DAException {
    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG + "markProcessed entry");
    }

    if (_jdbcUpdateStatement == null) {
      _jdbcUpdateStatement = buildUpdateStatement();
    }

    int sqlReturn;

    try {
      // Binds status COMPLETE together with the worker id, application id and row ID.
      populateUpdateStatement(id, workerId, applicationId);
      sqlReturn = _jdbcUpdateStatement.executeUpdate();

      // Exactly one row must change. Zero (for example, an unknown ID) or more raises DAException;
      // it is not a SQLException, so it passes the catch below unchanged.
      if (sqlReturn != 1) {
        String msg = _LOG_TAG + "markProcessed Statement Execute failed.  sqlReturn="
            + sqlReturn;
        LOG.error(msg);
        throw new DAException(msg);
      }
    } catch (SQLException e) {
      String msg = _LOG_TAG + "markProcessed Statement Execute ";
      msg = msg + "Exception cause " + e.getCause() + " Message: "
          + e.getMessage();
      LOG.error(msg);
      throw new DAException(msg, e);
    }
  }

  @Override
  public void updatePayload(long id, String payload) throws DAException {
    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG + "updatePayload entry");
    }

    int sqlReturn;

    // Building this statement also builds _jdbcUpdatePayloadClobStatement, which is used after the
    // row update below.
    if (_jdbcUpdatePayloadStatement == null) {
      _jdbcUpdatePayloadStatement = buildUpdatePayloadStatement();
    }

    try {
      // On non-Oracle the bound payload is trimmed, with null turned into empty; only the local
      // copy inside the populate method changes, so updateClob still receives the payload as
      // passed in.
      populateUpdatePayloadStatement(id, payload, _jdbcUpdatePayloadStatement);
      sqlReturn = _jdbcUpdatePayloadStatement.executeUpdate();

      if (sqlReturn != 1) {
        String msg = _LOG_TAG + "updatePayload Statement Execute failed. SqlReturn="
            + sqlReturn;
        LOG.error(msg);
        throw new DAException(msg);
      }
      // Runs only after exactly one row was updated, using the same ID and the clob statement
      // built for PAYLOAD_COLUMN.
      updateClob(id, payload, _jdbcUpdatePayloadClobStatement);
    } catch (SQLException e) {
      String msg = _LOG_TAG + "updatePayload Statement Execute ";
      msg = msg + "Exception cause " + e.getCause() + " Message: "
          + e.getMessage();
      LOG.error(msg);
      throw new DAException(msg, e);
    }

  }

  @Override
  public void markError(long id, String workerId, String errorCode, String message)
      throws DAException {
    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG + "markError Entry");
    }

    // The first build also creates _jdbcUpdateErrorClobStatement for the _ERROR_MESSAGE column.
    if (_jdbcErrorStatement == null) {
      _jdbcErrorStatement = buildErrorStatement();
    }

    // Trimming here means both the non-Oracle bound message and the later updateClob call get the
    // trimmed text; a null message stays null.
    if (message != null) {
      message = message.trim();
    }

    int sqlReturn;
    try {
      populateErrorStatement(id, workerId, errorCode, message);
      sqlReturn = _jdbcErrorStatement.executeUpdate();

      // As in markProcessed, anything other than one updated row is an error, and the clob write
      // is then skipped.
      if (sqlReturn != 1) {
        String msg = _LOG_TAG + "markError Statement Execute failed.  sqlReturn="
            + sqlReturn;
        LOG.error(msg);
        throw new DAException(msg);
      }
      // On Oracle the row update set ERROR_MESSAGE to EMPTY_CLOB(), and this call is where the
      // message text is passed on.
      updateClob(id, message, _jdbcUpdateErrorClobStatement);
    } catch (SQLException e) {
      String msg = _LOG_TAG + "markError Statement Execute ";
      msg = msg + "Exception cause " + e.getCause() + " Message: "
          + e.getMessage();
      LOG.error(msg);
      throw new DAException(msg, e);
    }
  }

  @Override
  public void markDelayed(long transactionId) throws DAException {
    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG + "markDelayed Entry");
    }

    if (_jdbcDelayedStatement == null) {
      _jdbcDelayedStatement = buildDelayedStatement();
    }

    try {
      // The passed value is bound to the SEQUENCE_NUMBER placeholder, so every unprocessed row
      // with that sequence number is matched.
      populateDelayedStatement(transactionId);
      // The update count is not checked; zero or many matching rows are both accepted.
      _jdbcDelayedStatement.executeUpdate();

    } catch (SQLException e) {
      String msg = _LOG_TAG + ".markDelayed Statement Execute";
      msg = msg + "Exception cause " + e.getCause() + " Message: "
          + e.getMessage();
      LOG.error(msg);
      throw new DAException(msg, e);
    }

  }

  @Override
  public void addStatistics(long transactionId, Collection<DAStatisticsRecord> records) throws DAException {
    // Built before the null check on records, so a missing statistics table raises DAException
    // even when records is null or empty.
    if (_jdbcStatStatement == null) {
      _jdbcStatStatement = buildStatisticsStatement();
    }

    try {
      // A null collection writes nothing; otherwise each record is inserted as its own row.
      if (records != null) {
        for (DAStatisticsRecord record : records) {
          // Each record gets a fresh key from getNextKey and the shared transaction id.
          populateStatisticsStatement(transactionId, record);
          int sqlReturn = _jdbcStatStatement.executeUpdate();

          // Each insert must report exactly one row, or the loop stops with DAException; rows
          // inserted earlier in the loop are not undone here.
          if (sqlReturn != 1) {
            String msg = _LOG_TAG + "addStatistics Statement Execute ";
            msg = msg + "failed.  sqlReturn=" + sqlReturn;
            LOG.error(msg);
            throw new DAException(msg);
          }
        }
      }
    } catch (SQLException e) {
      String msg = _LOG_TAG + "addStatistics Statement Execute ";
      msg = msg + "Exception cause " + e.getCause() + " Message: "
          + e.getMessage();
      LOG.error(msg);
      throw new DAException(msg, e);
    }

  }

  @Override
  public DATransactionRecord getNextRecord() throws DAException {

    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG + " getNextRecord()  Entry ");
    }

    // getNext can itself close the result set and re-query once, so these two calls allow up to
    // four query passes before null is returned.
    DATransactionRecord record = getNext();

    if (record == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(_LOG_TAG + " getNextRecord() no more results trying for new batch");
      }
      record = getNext();
    }

    if (record == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(_LOG_TAG + " getNextRecord() no more results");
      }
    }
    return record;
  }

  /*
   * Private Methods Section
   */

  /**
   * buildBatchIdsStatement
   * 
   * @return a PreparedStatement for use in getting the batch ids
   * @throws DAException
   */
  private PreparedStatement buildBatchIdsStatement() throws DAException {
    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG + "buildBatchIdStatement Entry");
    }
    try {
      StringBuilder sb = new StringBuilder();
      // Lists each batch that still has rows with a null STATUS inside the sequence window.
      sb.append("select distinct(BATCH_ID) from ");
      sb.append(getQualifiedTable());
      // The two placeholders are bound by populateBatchIdsStatement at _BATCH_ID_SEQ_MIN_SEQ and
      // _BATCH_ID_SEQ_MAX_SEQ.
      sb.append(" where STATUS is null and SEQUENCE_NUMBER >= ? and SEQUENCE_NUMBER <= ?  "); // trailing
                                                                                              // space
      sb.append(" order by BATCH_ID");

      if (LOG.isDebugEnabled()) {
        LOG.debug(_LOG_TAG + "buildBatchIdStatement SQL " + sb.toString());
      }

      return getConnection().prepareStatement(sb.toString());
    } catch (SQLException e) {
      String msg = _LOG_TAG + "buildBatchIdStatement() could not build";
      msg = msg + "select statement due to SQL error. ErrorCode="
          + e.getErrorCode();
      LOG.error(msg);
      throw new DAException(msg, e);
    }
  }

  /**
   * @param statement
   * @throws DAException
   */
  private void populateBatchIdsStatement(PreparedStatement statement) throws DAException {
    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG + " populateBatchIdsStatement() sequence min : " + getSequenceMin());
      LOG.debug(_LOG_TAG + " populateBatchIdsStatement() sequence max : " + getSequenceMax());
    }

    try {
      // Rebound on every getBatchIds call because the bounds can change between calls.
      statement.setLong(_BATCH_ID_SEQ_MIN_SEQ, getSequenceMin());
      statement.setLong(_BATCH_ID_SEQ_MAX_SEQ, getSequenceMax());

    } catch (SQLException e) {
      String msg = _LOG_TAG + "getBatchIds() could not populate Select ";
      msg = msg + "Batch Ids statement due to SQL error. ErrorCode="
          + e.getErrorCode();
      LOG.error(msg);
      throw new DAException(msg, e);
    }
  }

  /*
   * buildSelectStatement
   */
  private PreparedStatement buildSelectStatement() throws DAException {
    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG + " buildSelectStatement() entry");
    }
    try {

      // SQL Server: the row limit is applied through ROW_NUMBER() in a derived table
      StringBuilder sb = new StringBuilder();
      // SQL Server selects the record columns from a derived table named after the table plus
      // _derived. The where clause is applied inside it and again outside, next to the rownum
      // limit.
      if (isSQLServer()) {
        sb.append(_RECORD_QUERY)
            .append(_SQL_SERVER_DERIVED_QUERY).append(getQualifiedTable());

        sb.append(_WHERE_CLAUSE).append(") AS ").append(getQualifiedTable())
            .append("_derived ");

        // Repeating _WHERE_CLAUSE outside the derived table is why SQL Server needs seven
        // parameters instead of four.
        sb.append(_WHERE_CLAUSE).append(" and rownum <= ? ")
            .append("order by SEQUENCE_NUMBER, ID");

      } else {
        // Other databases order the filtered rows in a subquery first, so the outer rownum <= ?
        // keeps the rows with the lowest SEQUENCE_NUMBER and ID.
        sb.append("select * from (").append(_RECORD_QUERY).append(getQualifiedTable());
        sb.append(_WHERE_CLAUSE);
        sb.append("order by SEQUENCE_NUMBER, ID)").append(" where rownum <= ? ");

      }

      if (LOG.isDebugEnabled()) {
        LOG.debug(_LOG_TAG + " buildSelectStatement() SQL\n" + sb.toString());
      }

      return getConnection().prepareStatement(sb.toString());
    } catch (SQLException e) {
      String msg = _LOG_TAG + "buildSelectStatement() could not build ";
      msg = msg + "Select statement due to SQL error. ErrorCode="
          + e.getErrorCode();
      LOG.error(msg);
      throw new DAException(msg, e);
    }
  }

  /**
   * @param statement
   * @throws DAException populates the passed in statement involved in the select of the iterator
   */
  private void populateSelectStatement(PreparedStatement statement) throws DAException {
    try {
      if (LOG.isDebugEnabled()) {
        String message = "populateSelectStatement() batch id = " + getBatchId();
        message = message + " sequence min = " + getSequenceMin();
        message = message + " sequence max = " + getSequenceMax();
        message = message + " row limit = " + getRowLimit();
        LOG.debug(_LOG_TAG + message);
      }
      // These three bindings are shared by both query forms, at positions 1 to 3.
      statement.setInt(_BATCH_ID_SEQ, getBatchId());
      statement.setLong(_SEQ_MIN_SEQ, getSequenceMin());
      statement.setLong(_SEQ_MAX_SEQ, getSequenceMax());

      // SQL Server binds the same batch id and bounds a second time for the outer where clause,
      // then the limit at 7; other databases bind only the limit at 4.
      if (isSQLServer()) {

        statement.setInt(_SQL_SERVER_ROWNUM_BATCH_ID_SEQ, getBatchId());
        statement.setLong(_SQL_SERVER_ROWNUM_SEQ_MIN_SEQ, getSequenceMin());
        statement.setLong(_SQL_SERVER_ROWNUM_SEQ_MAX_SEQ, getSequenceMax());
        statement.setInt(_SQL_SERVER_ROWNUM_ROW_LIMIT_SEQ, getRowLimit());
      } else {
        statement.setInt(_ROW_LIMIT_SEQ, getRowLimit());
      }
    } catch (SQLException e) {
      String msg = _LOG_TAG + "populateSelectStatement() could not ";
      msg = msg + "populate Select statement due to SQL error. ErrorCode="
          + e.getErrorCode();
      LOG.error(msg);
      throw new DAException(msg, e);
    }
  }

  private PreparedStatement buildUpdatePayloadStatement() throws DAException {
    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG + " buildUpdatePayloadStatement Entry");
    }

    PreparedStatement statement;
    try {
      StringBuilder sb = new StringBuilder();
      sb.append("update ");
      sb.append(getQualifiedTable());
      // Oracle sets PAYLOAD to EMPTY_CLOB() with no placeholder. SQL Server and H2 take the
      // payload as a parameter and differ only in the timestamp function.
      sb.append(" set STATUS = ?, PAYLOAD = ");
      if (isOracle()) {
        sb.append(" EMPTY_CLOB(), UPDATE_TIME = SYSDATE");
      } else if (isSQLServer()) {
        sb.append(" ?, UPDATE_TIME = GETDATE()");
      } else if (isH2()) {
        sb.append(" ?, UPDATE_TIME = SYSDATE");
      }

      sb.append(" WHERE ID = ?");

      statement = getConnection().prepareStatement(sb.toString());
      if (LOG.isDebugEnabled()) {
        LOG.debug(_LOG_TAG + " buildUpdatePayloadStatement SQL "
            + sb.toString());
      }

    } catch (SQLException e) {
      String msg = _LOG_TAG + "buildUpdatePayloadStatement could not build ";
      msg = msg + "insert statement due to SQL error. ErrorCode="
          + e.getErrorCode();
      LOG.error(msg);
      throw new DAException(msg, e);
    }
    // Built outside the try, after the main statement succeeds; a failure here propagates from
    // buildClobStatement, and the main statement is then not stored by the caller.
    _jdbcUpdatePayloadClobStatement = buildClobStatement(PAYLOAD_COLUMN);
    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG + " buildUpdatePayloadStatement exit");
    }
    return statement;
  }

  private void populateUpdatePayloadStatement(long id, String payload, PreparedStatement statement)
      throws DAException {
    try {
      // Status is always UPDATED at position 1, whichever database is used.
      statement.setString(_UPDATE_PAYLOAD_STATUS_SEQ, StatusCode.UPDATED.name());

      // Non-Oracle turns null into an empty string and trims the rest, so "  abc \n" is stored as
      // "abc". Oracle binds only the ID, at position 2.
      if (!isOracle()) {
        payload = (payload == null) ? "" : payload.trim();
        statement.setString(_UPDATE_PAYLOAD_SEQ, payload);
        statement.setLong(_UPDATE_PAYLOAD_ID_SEQ, id);
      } else {
        statement.setLong(_UPDATE_PAYLOAD_ID_SEQ_ORACLE, id);
      }

    } catch (SQLException e) {
      String msg = _LOG_TAG + "populateInsertStatement could not ";
      msg = msg + "populate insert statement due to SQL error. ErrorCode="
          + e.getErrorCode();
      LOG.error(msg);
      throw new DAException(msg, e);
    }
  }

  /**
   * @param rs result set to be used to create a transaction record
   * @return created transaction record
   * @throws DAException
   * @throws SQLException
   */
  private DATransactionRecord createRecord(ResultSet rs) throws DAException, SQLException {
    DATransactionRecord record = new DATransactionRecord();

    // The batch id is taken from the accessor rather than the row, so callers must have set it to
    // match the query that produced rs.
    record.setBatchId(getBatchId());
    record.setId(rs.getLong(_RECORD_ID));
    record.setSequenceNumber(rs.getLong(_SEQ_NUM_SEQ));
    record.setPriorTransactionId(rs.getLong(_PRIOR_TRANSACTION_ID_SEQ));
    record.setPayloadType(rs.getString(_PAYLOAD_TYPE_SEQ));
    // handle converting NULL CLOB data, rather than throwing exception
    Clob clob = rs.getClob(_PAYLOAD_SEQ);
    record.setPayload(convertClob(clob));
    return record;
  }

  private PreparedStatement buildRecordStatement() throws DAException {
    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG + "buildRecordStatement entry");
    }

    try {
      // Looks a row up by ID only, with no STATUS or batch filter, so processed rows are returned
      // too.
      StringBuilder sb = new StringBuilder(_RECORD_QUERY);
      sb.append(getQualifiedTable()).append(" where ID = ?");

      if (LOG.isDebugEnabled()) {
        LOG.debug(_LOG_TAG + "buildRecordStatement SQL " + sb.toString());
      }

      return getConnection().prepareStatement(sb.toString());
    } catch (SQLException e) {
      String msg = _LOG_TAG + "buildRecordStatement could not build ";
      msg = msg + "Select statement due to SQL error. ErrorCode="
          + e.getErrorCode();
      LOG.error(msg);
      throw new DAException(msg, e);
    }
  }

  /**
   * buildSequenceRangeStatement should only be called once and will save the constructed statement
   * in _jdbcSequenceRangeStatement for re-use.
   * 
   * @return a PreparedStatement selecting the sequence numbers of unprocessed records
   * @throws DAException
   */
  private PreparedStatement buildSequenceRangeStatement() throws DAException {
    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG + "buildSequenceRangeStatement enter");
    }

    try {
      StringBuilder sb = new StringBuilder();
      // Covers all unprocessed rows in every batch, with no sequence window; the ascending order
      // is what lets getSequenceRange find gaps in one pass.
      sb.append("select SEQUENCE_NUMBER from ").append(getQualifiedTable());
      sb.append(" where STATUS is null");
      sb.append(" order by SEQUENCE_NUMBER");

      if (LOG.isDebugEnabled()) {
        LOG.debug(_LOG_TAG + "buildSequenceRangeStatement SQL " + sb.toString());
      }

      return getConnection().prepareStatement(sb.toString());
    } catch (SQLException e) {
      String msg = _LOG_TAG + "buildSequenceRangeStatement could not build select statement. ErrorCode="
          + e.getErrorCode();
      LOG.error(msg);
      throw new DAException(msg, e);
    }
  }

  /**
   * buildUpdateStatement
   * 
   * @return PreparedStatement
   * @throws DAException
   */
  private PreparedStatement buildUpdateStatement() throws DAException {
    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG + " buildUpdateStatement()  Entry ");
    }

    try {
      StringBuilder sb = new StringBuilder();
      sb.append("update ");
      sb.append(getQualifiedTable());

      // SQL Server uses GETDATE(); every other database gets SYSDATE.
      if (isSQLServer()) {
        sb.append(" set STATUS = ?, UPDATE_TIME = GETDATE()");
      } else {
        sb.append(" set STATUS = ?, UPDATE_TIME = SYSDATE");
      }
      // With the status placeholder above, the update has four placeholders: status, worker id,
      // application id and ID.
      sb.append(", WORKER_ID = ?, APPLICATION_ID = ? where ID = ?");

      if (LOG.isDebugEnabled()) {
        LOG.debug(_LOG_TAG + "buildUpdateStatement SQL " + sb.toString());
      }

      return getConnection().prepareStatement(sb.toString());
    } catch (SQLException e) {
      String msg = _LOG_TAG + "buildUpdateStatement could not build Select statement. ErrorCode="
          + e.getErrorCode();
      LOG.error(msg);
      throw new DAException(msg, e);
    }
  }

  /**
   * populateUpdateStatement
   * 
   * @throws DAException
   */
  private void populateUpdateStatement(long id, String workerId, String applicationId)
      throws DAException {
    try {
      // Parameters are bound by index, so the order of these setter calls does not matter.
      _jdbcUpdateStatement.setString(_UPDATE_WORKER_ID_SEQ, workerId);
      _jdbcUpdateStatement.setString(_UPDATE_STATUS_SEQ, StatusCode.COMPLETE.name());
      _jdbcUpdateStatement.setString(_UPDATE_APPLICATION_ID_SEQ, applicationId);
      _jdbcUpdateStatement.setLong(_UPDATE_ID_APP_ID_SEQ, id);
    } catch (SQLException e) {
      String msg = _LOG_TAG + ".populateUpdateStatement() could not ";
      msg = msg + "populate Select statement due to SQL error. ErrorCode="
          + e.getErrorCode();
      LOG.error(msg);
      throw new DAException(msg, e);
    }
  }

  /**
   * buildErrorStatement
   * 
   * @return a PreparedStatement for marking a record as in error
   * @throws DAException
   */
  private PreparedStatement buildErrorStatement() throws DAException {

    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG + " buildErrorStatement()  Entry ");
    }

    PreparedStatement statement;

    try {
      StringBuilder sb = new StringBuilder();

      // For non-Oracle we will use ? as a place holder for the error message param
      sb.append("update ").append(getQualifiedTable())
          .append(" set STATUS = ?, WORKER_ID = ?, ERROR_CODE = ?, ");
      // Oracle writes an EMPTY_CLOB() and leaves the message to updateClob. The other branches
      // bind the message directly and differ only in the timestamp function.
      if (isOracle()) {
        sb.append("ERROR_MESSAGE = EMPTY_CLOB(), UPDATE_TIME = SYSDATE where ID = ?");
      } else if (isSQLServer()) {
        sb.append("ERROR_MESSAGE = ?, UPDATE_TIME = GETDATE() where ID = ?");
      } else {
        sb.append("ERROR_MESSAGE = ?, UPDATE_TIME = SYSDATE where ID = ?");
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug(_LOG_TAG + " buildErrorStatement SQL " + sb.toString());
      }

      statement = getConnection().prepareStatement(sb.toString());
    } catch (SQLException e) {
      String msg = _LOG_TAG + "buildErrorStatement could not build ";
      msg = msg + "Error statement due to SQL error. ErrorCode="
          + e.getErrorCode();
      LOG.error(msg);
      throw new DAException(msg, e);
    }
    // Rebuilt each time buildErrorStatement runs; markError calls it only while
    // _jdbcErrorStatement is null.
    _jdbcUpdateErrorClobStatement = buildClobStatement(_ERROR_MESSAGE);
    return statement;
  }

  /**
   * populateErrorStatement
   * 
   * @throws DAException
   */
  private void populateErrorStatement(long id, String workerId, String errorCode, String message)
      throws DAException {
    try {
      // Where the ID is bound depends on whether a message placeholder exists: 4 on Oracle, 5
      // elsewhere.
      if (isOracle()) {
        _jdbcErrorStatement.setLong(_ERROR_ID_ORACLE_SEQ, id);
      } else {
        _jdbcErrorStatement.setLong(_ERROR_ID_NON_ORACLE_SEQ, id);
      }
      _jdbcErrorStatement.setString(_ERROR_WORKER_ID_SEQ, workerId);
      _jdbcErrorStatement.setString(_ERROR_CODE_SEQ, errorCode);
      // Only non-Oracle statements have a message placeholder; on Oracle the message reaches the
      // row through updateClob.
      if (!isOracle()) {
        _jdbcErrorStatement.setString(_ERROR_MSG_SEQ, message);
      }
      _jdbcErrorStatement.setString(_ERROR_STATUS_SEQ, StatusCode.ERROR.name());
    } catch (SQLException e) {
      String msg = _LOG_TAG + "populateErrorStatement could not ";
      msg = msg + "populate Error statement due to SQL error. ErrorCode="
          + e.getErrorCode();
      LOG.error(msg);
      throw new DAException(msg, e);
    }
  }

  /**
   * @return a prepared statement for marking transactions as delayed, if transactions for sequence
   *         number are waiting
   * @throws DAException
   */
  private PreparedStatement buildDelayedStatement() throws DAException {

    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG + "buildDelayedStatement Entry");
    }

    try {
      StringBuilder sb = new StringBuilder();

      sb.append("update ").append(getQualifiedTable());
      if (isSQLServer()) {
        sb.append(" set STATUS = ?, UPDATE_TIME = GETDATE()");
      } else {
        sb.append(" set STATUS = ?, UPDATE_TIME = SYSDATE");
      }
      // The STATUS IS NULL filter leaves rows already marked COMPLETE, ERROR or UPDATED unchanged.
      sb.append(" where SEQUENCE_NUMBER = ? and STATUS IS NULL");
      if (LOG.isDebugEnabled()) {
        LOG.debug(_LOG_TAG + "buildDelayedStatement SQL " + sb.toString());
      }

      return getConnection().prepareStatement(sb.toString());
    } catch (SQLException e) {
      String msg = _LOG_TAG + "buildDelayedStatement could not build ";
      msg = msg + "Error statement due to SQL error. ErrorCode="
          + e.getErrorCode();
      LOG.error(msg);
      throw new DAException(msg, e);
    }
  }

  /**
   * populate a statement to be used for marking delayed transactions as delayed
   * 
   * @param transactionID
   * @throws DAException
   */
  private void populateDelayedStatement(long transactionID) throws DAException {
    try {
      // Status DELAYED at position 1 and the caller's value at position 2.
      _jdbcDelayedStatement.setString(_DELAYED_STATUS_SEQ, StatusCode.DELAYED.name());
      _jdbcDelayedStatement.setLong(_DELAYED_SEQUENCE_NUMBER_SEQ, transactionID);
    } catch (SQLException e) {
      String msg = _LOG_TAG + ".populateDelayedStatement() could not ";
      msg = msg + "populate Select statement due to SQL error. ErrorCode="
          + e.getErrorCode();
      LOG.error(msg);
      throw new DAException(msg, e);
    }
  }

  /**
   * @return a prepared statement for ading statistics records
   * @throws DAException
   */
  private PreparedStatement buildStatisticsStatement() throws DAException {

    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG + " buildStatisticsStatement()  Entry ");
    }

    // A null statistics table name stops the build before any SQL is prepared.
    if (getQualifiedStatisticsTable() == null) {
      throw new DAException("statistics table undefined");
    }

    try {
      StringBuilder sb = new StringBuilder();

      sb.append("insert into ").append(getQualifiedStatisticsTable());
      // The eight columns are listed in the same order as the _STAT_ parameter positions 1 to 8.
      sb.append(" (ID, TRANSACTION_ID, ENTITY_NAME, FIELD_NAME, FIELD_STRING_VALUE, FIELD_INTEGER_VALUE, FIELD_DECIMAL_VALUE, FIELD_BOOLEAN_VALUE) values");
      sb.append(" (?,?,?,?,?,?,?,?)");

      if (LOG.isDebugEnabled()) {
        LOG.debug(_LOG_TAG + " buildStatisticsStatement() SQL " + sb.toString());
      }

      return getConnection().prepareStatement(sb.toString());
    } catch (SQLException e) {
      String msg = _LOG_TAG + ".buildStatisticsStatement() could not build ";
      msg = msg + "Error statement due to SQL error. ErrorCode="
          + e.getErrorCode();
      LOG.error(msg);
      throw new DAException(msg, e);
    }
  }

  private void populateStatisticsStatement(long transactionId, DAStatisticsRecord record)
      throws DAException {
    try {
      // A separate key is drawn for every row, keyed by the statistics table name.
      _jdbcStatStatement.setLong(_STAT_ID_SEQ, getNextKey(getStatisticsTableName()));
      _jdbcStatStatement.setLong(_STAT_TRANSACTION_ID_SEQ, transactionId);
      _jdbcStatStatement.setString(_STAT_ENTITY_NAME_SEQ, record.getEntityName());
      _jdbcStatStatement.setString(_STAT_FIELD_NAME_SEQ, record.getFieldName());
      _jdbcStatStatement.setString(_STAT_FIELD_STRING_SEQ, record.getFieldStrValue());
      // setObject lets a null integer value bind as SQL NULL; the decimal is passed straight to
      // setBigDecimal.
      _jdbcStatStatement.setObject(_STAT_FIELD_INT_SEQ, record.getFieldIntValue());
      _jdbcStatStatement.setBigDecimal(_STAT_FIELD_DECIMAL_SEQ, record.getFieldDecimalValue());
      // The boolean is stored as "Y" or "N", and null stays NULL.
      if (record.getFieldBooleanValue() != null) {
        if (record.getFieldBooleanValue()) {
          _jdbcStatStatement.setString(_STAT_FIELD_BOOLEAN_SEQ, "Y");
        } else {
          _jdbcStatStatement.setString(_STAT_FIELD_BOOLEAN_SEQ, "N");
        }
      } else {
        _jdbcStatStatement.setString(_STAT_FIELD_BOOLEAN_SEQ, null);
      }
    } catch (SQLException e) {
      String msg = _LOG_TAG + ".populateStatisticsStatement() could not ";
      msg = msg + "populate Error statement due to SQL error. ErrorCode="
          + e.getErrorCode();
      LOG.error(msg);
      throw new DAException(msg, e);
    }
  }

  private ResultSet createResultSet() throws DAException {

    if (LOG.isDebugEnabled()) {
      LOG.debug(_LOG_TAG + "getResultSet Connection established");
    }

    // Built once, but populateSelectStatement runs on each new result set, so the current batch
    // id, bounds and limit apply to each page.
    if (_jdbcSelectStatement == null) {
      _jdbcSelectStatement = buildSelectStatement();
    }

    try {
      populateSelectStatement(_jdbcSelectStatement);
      return _jdbcSelectStatement.executeQuery();
    } catch (SQLException e) {
      String msg = _LOG_TAG + "getResultSet Statement Execute Exception cause ";
      msg = msg + e.getCause() + " Message: " + e.getMessage();
      LOG.error(msg);
      throw new DAException(msg, e);
    }
  }

  /**
   * getResultSet returns the current ResultSet, creating it from the select statement if there is
   * none.
   * 
   * @return JDBC ResultSet
   * @throws DAException
   */
  private ResultSet getResultSet() throws DAException {

    // Holds one result set across calls, so successive getNext calls step through the same page.
    if (_jdbcResultSet == null) {
      _jdbcResultSet = createResultSet();
    }

    return _jdbcResultSet;
  }

  /**
   * Moves to the next row of the current page. When the page is used up, it closes the page and
   * runs the query once more. Rows whose STATUS was set meanwhile drop out of the filter, so the
   * re-run returns the following rows, or the same ones if none were marked. Null means the re-run
   * also gave nothing.
   */
  private DATransactionRecord getNext() throws DAException {
    try {
      if (getResultSet().next()) {
        return createRecord(getResultSet());
      } else {
        // Closing before the re-query means getResultSet below builds a new result set rather than
        // returning the used-up one.
        resetResultSet();
        if (getResultSet().next()) {
          return createRecord(getResultSet());
        } else {
          // no more records
          return null;
        }
      }

    } catch (SQLException sqle) {
      // SQL errors from next() or createRecord are wrapped without logging, unlike the other
      // methods.
      throw new DAException("Unable to retrieve record", sqle);
    }

  }

  private void resetResultSet() {
    // Stores whatever closeResultSet returns; getResultSet runs a new query only when that value
    // is null.
    _jdbcResultSet = closeResultSet(_jdbcResultSet);
  }

  /**
   * Convert a Clob to a string, taking care of closing resources when done.
   * 
   * @param clob to be converted
   * @return conveted clob as String
   * @throws DAException in case of an error
   */
  private String convertClob(Clob clob) throws DAException {

    // A NULL column gives a null clob here, which becomes a null payload instead of an exception.
    if (clob == null) {
      return null;
    }

    try {
      // Reads the whole character stream into memory as one String.
      String result = IOUtils.toString(clob.getCharacterStream());

      // Empty content is also returned as null, so callers cannot tell an empty CLOB from a NULL
      // one.
      if (StringUtils.isEmpty(result)) {
        return null;
      }

      return result;

    } catch (IOException e) {
      String msg = _LOG_TAG + ".convertClob(), IO Exception ";
      msg = msg + e.getCause() + " Message: " + e.getMessage();
      LOG.error(msg);
      throw new DAException(msg, e);
    } catch (SQLException e) {
      String msg = _LOG_TAG + ".convertClob(), Statement Execute ";
      msg = msg + "Exception cause " + e.getCause() + " Message: "
          + e.getMessage();
      LOG.error(msg);
      throw new DAException(msg, e);
    } finally {
      // The clob is always non-null here, because the null case returns before the try; an error
      // while freeing it is ignored, so it cannot replace the result or the exception already in
      // flight.
      try {
        clob.free();
      } catch (SQLException e) {
      }
    }
  }
}
