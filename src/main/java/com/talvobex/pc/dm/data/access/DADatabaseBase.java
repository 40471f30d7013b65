/*
 * Base for the database-backed work queue accessors. It reads connection, table and key settings
 * in setConfiguration and keeps one lazily opened connection per instance with auto-commit off, so
 * callers must commit or roll back. It also builds schema-qualified table names, writes CLOB
 * columns on Oracle, and hands out unique row keys. Keys come in blocks reserved in the max keys
 * table through an optimistic-lock update. setConfiguration must run before getConnection or any
 * method that uses it.
 */
package com.talvobex.pc.dm.data.access;

import com.talvobex.pc.dm.exception.DAException;
import com.talvobex.pc.dm.util.PropertyHelper;

import java.io.IOException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Base data accessors to read and write workqueue and statistics information.
 */
public abstract class DADatabaseBase extends DataAccessBase {

	protected static final String PAYLOAD_COLUMN = "PAYLOAD";
	/**
	 * getNextKey checks the counter before incrementing it, so up to 102 calls to retrieveNextKey
	 * are made before it gives up.
	 */
	private static final int _NEXT_SEQUENCE_RETRY_MAX = 100;
	private static final String _LOG_TAG = DADatabaseBase.class.getSimpleName() + " - ";
	private static final String _JDBC_DRIVER_PARAM = "JDBC_DRIVER";
	private static final String _JDBC_CONNECTION_URL_PARAM = "JDBC_URL";
	private static final String _JDBC_USER_ID_PARAM = "JDBC_USER_ID";
	private static final String _JDBC_PASSWORD_PARAM = "JDBC_PASSWORD";
	private static final String _JNDI_DATA_SOURCE = "JNDI_DATA_SOURCE";
	private static final String _SCHEMA_NAME_PARAM = "SCHEMA_NAME";
	private static final String _TABLE_NAME_PARAM = "TABLE_NAME";
	private static final String _MAX_KEYS_TABLE_NAME_PARAM = "MAX_KEYS_TABLE_NAME";
	private static final String _STAT_TABLE_NAME_PARAM = "STATISTICS_TABLE_NAME";
	private static final String _DATABASE_PARAM = "DATABASE";
	private static final String _KEY_CACHE_PARAM = "KEY_CACHE";
	/**
	 * JDBC indexes, all 1-based: the new next_id and the prior id in the key update, next_id in
	 * the key select, the ID parameter in the CLOB select, and the CLOB column in its result.
	 */
	private static final int _NEXT_ID_SEQ = 1;
	private static final int _PRIOR_ID_SEQ = 2;
	private static final int _ID_SEQ = 1;
	private static final int _ID_CLOB = 1;
	private static final int _CLOB_SEQ = 1;


	public static enum DATABASE_TYPE {ORACLE, H2, SQLSERVER}
	private String _jdbcDriver;
	private String _jdbcUrl;
	private String _jdbcUserId;
	private String _jdbcPasswd;
	private String _jndiDataSource;
	private Connection _jdbcConnection;
	private String _schemaName;
	private String _tableName;
	/**
	 * Used unless MAX_KEYS_TABLE_NAME is non-empty; that value is taken untrimmed.
	 */
	private String _maxKeysTable = "max_keys";
	private String _statTableName;
	private String _qualifiedTableName;
	private String _qualifiedStatTableName;
	private String _qualifiedMaxKeysTableName;
	private DATABASE_TYPE _db;
	/**
	 * Size of each reserved key block. With 100 and a stored next_id of 500, this instance hands
	 * out 500 through 599.
	 */
	private int _keyCache = 100;
	/**
	 * Row limit and sequence bounds are only stored and returned by the accessors below; no method
	 * in this class reads them.
	 */
	private int _rowLimit = 1000;
	private long _sequenceMin = 1;
	private long _sequenceMax = Long.MAX_VALUE;
	/**
	 * _nextKey is the next key to hand out and _maxKey is the exclusive end of the reserved block.
	 * Both start at 0, so the first getNextKey call fetches a block.
	 */
	private long _nextKey = 0;
	private long _maxKey = 0;

	@Override
	public void setConfiguration(PropertyHelper properties) throws DAException {

		if (LOG.isDebugEnabled()) {
			LOG.debug(_LOG_TAG + " setParameters() Entry");
		}

		if (properties == null)
		{
			String msg = _LOG_TAG + " setParameters() null input";
			LOG.error(msg);
			throw new DAException(msg);
		}

		// A JNDI data source, when present, takes precedence, and the JDBC URL, driver, user and
		// password are not read at all.
		_jndiDataSource = properties.getProperty(_JNDI_DATA_SOURCE);
		if (_jndiDataSource != null) {
			_jndiDataSource = _jndiDataSource.trim();
		} else {
			_jdbcUrl = properties.getRequiredProp(_JDBC_CONNECTION_URL_PARAM).trim();
			if (LOG.isDebugEnabled()) {
				LOG.debug(_LOG_TAG + " setConfiguration() JDBC URL " + _jdbcUrl);
			}

			_jdbcDriver = properties.getRequiredProp(_JDBC_DRIVER_PARAM).trim();
			// User and password are optional; when absent, null is passed on to DriverManager.
			_jdbcUserId = properties.getProperty(_JDBC_USER_ID_PARAM);
			if (_jdbcUserId != null) {
				_jdbcUserId = _jdbcUserId.trim();
			}
			_jdbcPasswd = properties.getProperty(_JDBC_PASSWORD_PARAM);
			if (_jdbcPasswd != null) {
				_jdbcPasswd = _jdbcPasswd.trim();
			}
		}

		_tableName = properties.getRequiredProp(_TABLE_NAME_PARAM).trim();
		
		String maxKeys = properties.getProperty(_MAX_KEYS_TABLE_NAME_PARAM);
		if (StringUtils.isNotEmpty(maxKeys)) {
			_maxKeysTable = maxKeys;
		}

		_statTableName = properties.getProperty(_STAT_TABLE_NAME_PARAM);
		_schemaName = properties.getProperty(_SCHEMA_NAME_PARAM);
		// An empty schema, or "none" in any case, becomes empty so qualifyTable leaves names bare.
		// This must run before the qualifyTable calls below, which read _schemaName.
		if (StringUtils.isEmpty(_schemaName) || "none".equalsIgnoreCase(_schemaName)) {
			_schemaName = "";
		} 
		_qualifiedTableName = qualifyTable(_tableName);
		// The statistics table is optional; for a null name qualifyTable returns null, so the
		// qualified name is null too.
		_qualifiedStatTableName = qualifyTable(_statTableName);
		_qualifiedMaxKeysTableName = qualifyTable(_maxKeysTable);

		String database = properties.getRequiredProp(_DATABASE_PARAM).trim();
		// valueOf needs an exact match with a constant: "ORACLE" works, while "oracle" throws
		// IllegalArgumentException.
		_db = DATABASE_TYPE.valueOf(database);
		
		String keyCacheStr = properties.getProperty(_KEY_CACHE_PARAM);
		if (StringUtils.isNotEmpty(keyCacheStr)) {
			// A non-numeric value throws NumberFormatException. A value of zero or less makes
			// retrieveNextKey fail its range check.
			_keyCache = new Integer(keyCacheStr.trim());
			if (LOG.isDebugEnabled()) {
				LOG.debug(_LOG_TAG + " setConfiguration() keyCache " + _keyCache);
			}
		}
	}

	public String getSchemaName() {
		return _schemaName;
	}

	/**
	 * Getter of the table name
	 */
	public String getTableName() {
		return _tableName;
	}

	/**
	 * Getter of the statistics table name
	 */
	public String getStatisticsTableName() {
		return _statTableName;
	}

	public String getQualifiedTable() {
		return _qualifiedTableName;
	}

	public String getQualifiedStatisticsTable() {
		return _qualifiedStatTableName;
	}

	public String qualifyTable(String table) {
		// With schema APP and table work_queue this returns APP.work_queue; an empty or null table
		// comes back unchanged.
		if (StringUtils.isEmpty(_schemaName) || StringUtils.isEmpty(table)) {
			return table;
		}
		return _schemaName + "." + table;
	}
	
	/**
	 * Getter of the database type
	 */
	public DATABASE_TYPE getDbType() {
		return _db;
	}

	/***
	 * Are we running on oracle?
	 */
	public boolean isOracle() {
		return _db == DATABASE_TYPE.ORACLE;
	}

	/***
	 * Are we running on H2?
	 */
	public boolean isH2() {
		return _db == DATABASE_TYPE.H2;
	}

	/***
	 * Are we running on SQL Server?
	 */
	public boolean isSQLServer() {
		return _db == DATABASE_TYPE.SQLSERVER;
	}

	/**
	 * Get the number of keys reserved each time a key block is retrieved
	 */
	public int getKeyCache() {
		return _keyCache;
	}

	/**
	 * Getter of the row limit
	 * @return the row limit
	 */
	public int getRowLimit() {
		return this._rowLimit;
	}

	public void setRowLimit(int rowLimit) {
		this._rowLimit = rowLimit;
	}

	public long getSequenceMin() {
		return _sequenceMin;
	}
	
	public void setSequenceMin(long min) {
		_sequenceMin = min;
	}
	
	public long getSequenceMax() {
		return _sequenceMax;
	}
	
	public void setSequenceMax(long max) {
		_sequenceMax = max;
	}
	
	/**
	 * Returns connection to persist with.  Only one connection is maintained per instance.
	 */
	public Connection getConnection() throws DAException {
		try {
			// Opens on first use and reopens once the connection has been closed, so later calls
			// share the same connection and its open transaction.
			if (_jdbcConnection == null || _jdbcConnection.isClosed())  {
				establishConnection();
			}
		} catch (SQLException e) {
			String msg =  _LOG_TAG + "getConnection() error check closed connection";
			LOG.error(msg);
			throw new DAException(msg, e);
		}
		return _jdbcConnection;
	}

	/**
	 * Commits the current transaction on the connection.
	 */
	@Override
	public void commit() throws DAException {
		try {
			// Auto-commit is off, so nothing written on this connection lasts until this call
			// succeeds.
			if (_jdbcConnection == null) {
				String msg = _LOG_TAG + "commit() failed due to null connection.";
				LOG.error(msg);
				throw new DAException(msg);
			}
			_jdbcConnection.commit();
		} catch (SQLException e) {
			String msg = _LOG_TAG + "commit() failed due to SQL error. ErrorCode=" + e.getErrorCode();
			LOG.error(msg);
			throw new DAException(msg, e);
		}
	}
	
	/**
	 * If something goes wrong this method will rollback any un-committed changes
	 */
	@Override
	public void rollBack() throws DAException {
		try {
			// With no open connection there is nothing to undo, and the call does nothing.
			if (_jdbcConnection != null) {
				_jdbcConnection.rollback();
			}
		} catch (SQLException e) {
			String msg = _LOG_TAG + "rollBack() failed due SQL error. ErrorCode=" + e.getErrorCode();
			LOG.error(msg);
			throw new DAException(msg, e);
		}
	}

	/**
	 * Method to close data base connection, typically called once work is finished.
	 */
	@Override
	public void closeConnection() {
		try {
			if (_jdbcConnection != null) {
				if (LOG.isDebugEnabled()) {
					String msg =  _LOG_TAG + "closeConnection() close connection";
					LOG.debug(msg);
				}

				_jdbcConnection.close();
				_jdbcConnection = null;
			}
		} catch (SQLException e) {
			// Nothing to do.
		} finally {
			// Cleared in every case, including when close throws, so the next getConnection opens
			// a fresh connection.
			_jdbcConnection = null;
		}
	}

	/**
	 * Closes the passed statement object. If an error occurs while attempting 
	 * to close the statement this method will not throw an exception.
	 * 
	 * @param statement PreparedStatement object representing 
	 * SQL prepared statement object to be closed.
	 * @return always null
	 */
	public PreparedStatement closeStatement(PreparedStatement statement) {
		// Gracefully cleanup
		try{
			if (statement != null) {
				statement.close();
			}
		}catch(SQLException sqle){}

		// Returning null lets callers close and clear a variable in one assignment, as
		// retrieveNextKey does.
		return null;
	}

	/**
	 * Closes the passed result set object. If an error occurs while attempting
	 * to close the ResultSet object, ignore the error.
	 * 
	 * @param resultSet ResultSet object to be closed.
	 * @return always null
	 */
	public ResultSet closeResultSet(ResultSet resultSet) {
		// Gracefully cleanup
		try{
			if (resultSet != null) {
				resultSet.close();
			}
		}catch(SQLException sqle){}

		return null;
	}

	/**
	 * get a next key for specified table
	 * @param table
	 * @throws DAException
	 */
	protected long getNextKey(String table) throws DAException {

		// Only when the reserved block is used up is a new one fetched. For example, after keys
		// 500 to 599 have been handed out, _nextKey equals _maxKey at 600 and another block is
		// fetched.
		if (_nextKey >= _maxKey) {
			int tries = 0;
			while (!retrieveNextKey(table)) {
				if (tries > _NEXT_SEQUENCE_RETRY_MAX) {
					throw new DAException("Unable to retrieve next key");
				}
				tries++;
			}
		}

		long key = _nextKey;
		// The key is returned before the increment, so the block's start value is the first key
		// used.
		_nextKey++;
		return key;
	}

	/**
	 * Builds a statement selecting the given clob column for update; only used on Oracle.
	 * @param column
	 * @throws DAException
	 */
	protected PreparedStatement buildClobStatement(String column) throws DAException {

		// On other databases this returns null, and updateClob treats a null statement as nothing
		// to do, so callers can use the pair without checking the database type.
		if (!isOracle()) {
			return null;
		}

		PreparedStatement statement;

		try {
			// FOR UPDATE locks the row until the transaction ends. The column name is placed in
			// the SQL text, while the ID is bound by updateClob.
			String stmt = "select " + column + " from " + getQualifiedTable() + " where ID = ? for UPDATE ";
			statement = getConnection().prepareStatement(stmt);
		} catch (SQLException e) {
			String msg = _LOG_TAG + "buildUpdateClobStatement could not ";
			msg += "build Update Clob statement due to SQL error. ErrorCode=" + e.getErrorCode();
			LOG.error(msg);
			throw new DAException(msg, e);
		}
		return statement;
	}

	/**
	 * Writes the value into the clob selected by the given statement for the given id.
	 * @param id
	 * @param clobValue
	 * @param clobStatement
	 * @throws DAException
	 */
	protected void updateClob(long id, String clobValue, PreparedStatement clobStatement) throws DAException {

		if (clobStatement == null) {
			return;
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(_LOG_TAG + "updateClob Entry");
		}

		ResultSet jdbcResultSet = null;
		Writer writer = null;

		// Surrounding whitespace is trimmed, and a null value is written as an empty string
		// through defaultString.
		if (clobValue != null) {
			clobValue = clobValue.trim();
		}

		try {
			clobStatement.setLong(_ID_CLOB, id);

			jdbcResultSet = clobStatement.executeQuery();
			// The row for the given id must already exist; if it is missing, a DAException is
			// thrown.
			if (jdbcResultSet.next())
			{
				Clob clob = jdbcResultSet.getClob(_CLOB_SEQ);
				// Writing through the CLOB's character stream starting at position 1 changes the
				// locked row's column in place.
				writer = clob.setCharacterStream(1);
				writer.write(StringUtils.defaultString(clobValue).toCharArray());
				writer.flush();
				clob.free();
			}
			else
			{
				String msg = _LOG_TAG + "updateClob Statement Execute failed.";
				LOG.error(msg);
				throw new DAException(msg);
			}
		} catch (SQLException e) {
			String msg = _LOG_TAG + "updateClobs Statement Execute ";
			msg += "Exception cause " + e.getCause() + " Message: " + e.getMessage();
			LOG.error(msg);
			throw new DAException(msg, e);
		} catch (IOException e) {
			String msg = _LOG_TAG + "updateClobs IO Exception cause ";
			msg += e.getCause() + " Message: " + e.getMessage();
			LOG.error(msg);
			throw new DAException(msg, e);
		} finally {
			// The writer and result set are closed here, but the statement is left open for the
			// caller to reuse or close.
			IOUtils.closeQuietly(writer);
			closeResultSet(jdbcResultSet);
		}
	}

	/**
	 * Opens a new connection, either from the JNDI data source or via the JDBC driver.
	 * @throws DAException
	 */
	private void  establishConnection() throws DAException {

		if (LOG.isDebugEnabled()) {
			LOG.debug(_LOG_TAG + "establishConnection() Entry");
		}

		// Neither a URL nor a data source means setConfiguration has not run.
		if (StringUtils.isEmpty(_jdbcUrl) && StringUtils.isEmpty(_jndiDataSource))
		{
			throw new DAException("please set configuration before attempting to establish connection");
		}

		// Releases any old connection handle before a new one replaces it.
		closeConnection();

		if (StringUtils.isNotEmpty(_jndiDataSource)) {
			if (LOG.isInfoEnabled()) {
				LOG.info(_LOG_TAG + "establishConnection() use datasource [" + _jndiDataSource + "]");
			}
			try { 
				DataSource datasource;
				Context initialContext = new InitialContext();
				datasource = (DataSource)initialContext.lookup(_jndiDataSource);
				_jdbcConnection = datasource.getConnection();
				// Auto-commit is turned off so that work stays in one transaction until commit or
				// rollBack.
				_jdbcConnection.setAutoCommit(false);
			} catch (NamingException e) {
				throw new DAException("establishConnection() unable to load data source", e);
			} catch (SQLException e) {
				String msg = _LOG_TAG + "establishConnection() datasource: " + _jndiDataSource +
						"ErrorCode=" + e.getErrorCode();
				LOG.error(msg);
				throw new DAException(msg, e);
			}

		} else {	
			if (LOG.isDebugEnabled()) {
				LOG.debug(_LOG_TAG + "establishConnection() found _jdbcDriver " + _jdbcDriver);
			}
			try {	
				DADatabaseBase.class.getClassLoader().loadClass(_jdbcDriver);
				// Loading the driver class by name lets it register with DriverManager before the
				// connection is requested.
				Class.forName(_jdbcDriver);
				_jdbcConnection = DriverManager.getConnection(_jdbcUrl, _jdbcUserId, _jdbcPasswd);
				_jdbcConnection.setAutoCommit(false);
			} catch (ClassNotFoundException e) {
				String msg = _LOG_TAG + "establishConnection() could not connect due to missing class: " + _jdbcDriver; 
				LOG.error(msg);
				throw new DAException(msg, e);
			} catch (SQLException e) {
				String msg = _LOG_TAG + "establishConnection() url: " + _jdbcUrl + " id: " + _jdbcUserId +
						" could not connect due to SQL error. " +
						"ErrorCode=" + e.getErrorCode();
				LOG.error(msg);
				throw new DAException(msg, e);
			}
		}
	}

	/**
	 * execute the next key insert statement
	 * @param table
	 */
	private int executeNextKeyInsertStatement(String table) throws DAException {
		if (LOG.isDebugEnabled()) {
			LOG.debug(_LOG_TAG + " buildNextKeyInsertStatement entry");
		}
		
		PreparedStatement stmt = null;
		
		StringBuilder sb = new StringBuilder();
		try {
			sb.append("insert into ").append(_qualifiedMaxKeysTableName);
			// Inserts the lowercased table name with next_id 1 only when no row exists for it.
			// Oracle needs "from dual" to select constants, while the other databases accept a
			// select without a from clause.
			sb.append(" select distinct('").append(table.toLowerCase()).append("'), 1");
			if (isOracle()) sb.append(" from dual");
			sb.append(" where not exists (select * from ").append(_qualifiedMaxKeysTableName);
			sb.append(" where table_name = '").append(table.toLowerCase()).append("')");
			if (LOG.isDebugEnabled()) {
				LOG.debug(_LOG_TAG + "buildNextKeyInsertStatement SQL " + sb.toString());
			}
			stmt = getConnection().prepareStatement(sb.toString());
			// Returns 1 when a row was inserted, or 0 when one already existed.
			return stmt.executeUpdate();
		} catch (SQLException e) {
			String msg = _LOG_TAG + "buildNextKeyInsertStatement could not ";
			msg += "build Select statement due to SQL error. ErrorCode=" + e.getErrorCode();
			msg += " SQL [" + sb.toString() + "]";
			// A failure is logged at info and reported as 0 rather than thrown. retrieveNextKey
			// ignores this count, and its optimistic update then decides the outcome.
			LOG.info(msg);
			return 0;
		} finally {
			closeStatement(stmt);
		}
	}

	/**
	 * get the next key select statement
	 * @param table
	 */
	private PreparedStatement buildNextKeySelectStatement(String table) throws DAException {

		if (LOG.isDebugEnabled()) {
			LOG.debug(_LOG_TAG + " buildNextKeySelectStatement entry");
		}

		PreparedStatement statement;

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select next_id from ");
			sb.append(_qualifiedMaxKeysTableName);
			sb.append(" where table_name = '");
			// The name is lowercased to match the form the insert stores.
			sb.append(table.toLowerCase());
			sb.append("'");

			if (LOG.isDebugEnabled()) {
				LOG.debug(_LOG_TAG + "buildNextKeySelectStatement SQL " + sb.toString());
			}

			statement = getConnection().prepareStatement(sb.toString());
		} catch (SQLException e) {
			String msg = _LOG_TAG + "buildNextKeySelectStatement could not ";
			msg += "build Select statement due to SQL error. ErrorCode=" + e.getErrorCode();
			throw new DAException(msg, e);
		}

		return statement;
	}

	/**
	 * build the statement to update the highest key in use for optimistic locking
	 * @param table
	 * @throws DAException
	 */
	private PreparedStatement buildNextKeyUpdateStatement(String table) throws DAException {

		if (LOG.isDebugEnabled()) {
			LOG.debug(_LOG_TAG + " buildNextKeyUpdateStatement entry");
		}
		PreparedStatement statement;

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("update ");
			sb.append(_qualifiedMaxKeysTableName);
			sb.append(" set next_id = ? where table_name = '");
			sb.append(table.toLowerCase());
			// The update only matches while next_id still holds the value read, so two servers
			// cannot claim the same block.
			sb.append("' and next_id = ?");

			if (LOG.isDebugEnabled()) {
				LOG.debug(_LOG_TAG + " buildNextKeyUpdateStatement SQL " + sb.toString());
			}

			statement = getConnection().prepareStatement(sb.toString());
		} catch (SQLException e) {
			String msg = _LOG_TAG + "buildNextKeyUpdateStatement could not ";
			msg += "build update statement due to SQL error. ErrorCode=" + e.getErrorCode();
			throw new DAException(msg, e);
		}

		return statement;
	}

	/**
	 * populate the statement to update the highest key in use for optimistic locking
	 * @param statement
	 * @param priorId
	 * @throws DAException
	 */
	private void populateNextKeyUpdateStatement(PreparedStatement statement, int priorId) throws DAException {

		if (LOG.isDebugEnabled()) {
			LOG.debug(_LOG_TAG + " populateNextKeyUpdateStatement()  Entry ");
		}

		try {
			// The new next_id is the end of the block just reserved; the prior id is the value the
			// select returned.
			statement.setLong(_NEXT_ID_SEQ, _maxKey);
			statement.setInt(_PRIOR_ID_SEQ, priorId);

		} catch (SQLException e) {
			String msg = _LOG_TAG + "populateNextKeyUpdateStatement() could ";
			msg += "not populate update statement due to SQL error. ErrorCode=" + e.getErrorCode();
			LOG.error(msg);
			throw new DAException(msg, e);
		}
	}

	/**
	 * Retrieve the next key to use for a table and increment the
	 * sequence by key cache amount.  Optimistic locking is used to ensure no duplicates are issued between
	 * servers connecting to the same database.
	 * @param table
	 * @return true if the optimistic lock update succeeded
	 * @throws DAException
	 */
	private boolean retrieveNextKey(String table) throws DAException {

		PreparedStatement jdbcNextKeySelectStatement = buildNextKeySelectStatement(table);
		PreparedStatement jdbcNextKeyUpdateStatement = buildNextKeyUpdateStatement(table);
		ResultSet jdbcResultSet = null;
		boolean success = false;
		// The default of 1 matches the seed value the insert writes, so a newly added table starts
		// its keys at 1.
		int id = 1;

		try {
			jdbcResultSet = jdbcNextKeySelectStatement.executeQuery();
			if (jdbcResultSet.next())
			{
				id = jdbcResultSet.getInt(_ID_SEQ);
				if (LOG.isDebugEnabled()) {
					LOG.debug(_LOG_TAG + " retrieveNextKey() next key " + id);
				}
			} else {
				// table not in the max keys table yet so add it.
				executeNextKeyInsertStatement(table);
			}
		} catch (SQLException e) {
			String msg = _LOG_TAG + "retrieveNextKey(), Statement Execute ";
			msg += "Exception cause " + e.getCause() + " Message: " + e.getMessage();
			LOG.error(msg);
			throw new DAException(msg, e);
		} finally {

			jdbcResultSet = closeResultSet(jdbcResultSet);
			jdbcNextKeySelectStatement = closeStatement(jdbcNextKeySelectStatement);
		}

		// Reserves id through id + keyCache - 1. With id 500 and keyCache 100, _nextKey becomes
		// 500 and _maxKey 600, and 600 is written back. The addition is done in int.
		_nextKey = id;
		_maxKey = id + getKeyCache();
		// Fails when keyCache is zero or negative, or when the int sum wraps below id.
		if (_maxKey <= _nextKey) {
			String msg = _LOG_TAG + "retrieveNextKey(), max key not greater than next key";
			LOG.error(msg);
			throw new DAException(msg);
		}
		
		if (LOG.isDebugEnabled()) {
			LOG.debug(_LOG_TAG + " retrieveNextKey() set next key " + _maxKey);
		}

		populateNextKeyUpdateStatement(jdbcNextKeyUpdateStatement, id);

		try {
			// Success means exactly one row matched, so no other server moved next_id in between.
			// The commit covers all pending work on this shared connection, not only the key
			// update.
			success = jdbcNextKeyUpdateStatement.executeUpdate() == 1;
			commit();
			if (!success) {
				String msg = "optimistic lock failed for table " + table + ", retrying retrieve";
				LOG.info(_LOG_TAG + "retrieveNextKey " + msg);
			}

		} catch (SQLException e) {
			String msg = _LOG_TAG + "retrieveNextKey(), update of max key did ";
			msg += "not succeed " + e.getCause() + " Message: " + e.getMessage();
			LOG.error(msg);
			throw new DAException(msg, e);
		} finally {

			jdbcResultSet = closeResultSet(jdbcResultSet);
			jdbcNextKeySelectStatement = closeStatement(jdbcNextKeyUpdateStatement);
		}

		return success;
	}

}
