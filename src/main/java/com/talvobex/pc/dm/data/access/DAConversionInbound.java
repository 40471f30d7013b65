/*
 * Reads runtime override properties from the runtime_properties table and returns them in a
 * PropertyHelper with upper-cased keys. It runs on the connection and schema that the inherited
 * database accessor holds, so setConfiguration must already have run. The statement is built
 * first, then executed and read row by row, and the result set and statement are closed in every
 * case. SQL errors in either step are logged and rethrown as DAException.
 */
package com.talvobex.pc.dm.data.access;

import com.talvobex.pc.dm.exception.DAException;
import com.talvobex.pc.dm.util.PropertyHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Data accessor for the conversion database based inbound work queue.
 */
public class DAConversionInbound extends DADatabaseInbound {

	private static final String _LOG_TAG = DAConversionInbound.class.getSimpleName() + " - ";

	/**
	 * 1-based column positions in the select list: prop_key is first and prop_value is second.
	 */
	private static final int _PROP_KEY_SEQ = 1;
	private static final int _PROP_VALUE_SEQ = 2;
	
	/**
	 * Method to return override property settings when configured
	 */
	@Override
	public PropertyHelper getOverrideProperties() throws DAException {
		if (LOG.isDebugEnabled()) {
			LOG.debug(_LOG_TAG + "getOverrideProperties entry");
		}

		PreparedStatement statement;

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select prop_key, prop_value from ")
				.append(qualifyTable("runtime_properties"));
			statement = getConnection().prepareStatement(sb.toString());
			if (LOG.isDebugEnabled()) {
				LOG.debug(_LOG_TAG + "getOverrideProperties SQL " + sb.toString());
			}
		} catch (SQLException e) {
			String msg = _LOG_TAG + "getOverrideProperties could not build ";
			msg += "Select statement due to SQL error. ErrorCode=" + e.getErrorCode();
			LOG.error(msg);
			throw new DAException(msg, e);
		}

		ResultSet resultSet = null;
		PropertyHelper result = new PropertyHelper();
		
		try {
			resultSet = statement.executeQuery();

		    if (LOG.isDebugEnabled()) {
		    	LOG.debug(_LOG_TAG + "getOverrideProperties query has been executed");
		    }

		    while (resultSet.next())
			{
		    	// Keys are upper-cased, so a row keyed batch_size is stored as BATCH_SIZE, and
		    	// keys that differ only in case land on the same name.
		    	result.setProperty(resultSet.getString(_PROP_KEY_SEQ).toUpperCase(),
		    		resultSet.getString(_PROP_VALUE_SEQ ));
		        // At debug level the whole set gathered so far is logged after each row, so
		        // earlier entries are repeated.
		        if (LOG.isDebugEnabled()) {
		        	Properties props = result.getAllProperties();
		        	for(Object key : props.keySet()){
		        		LOG.debug(_LOG_TAG + "getOverrideProperties  " + key + " = " + props.getProperty(key.toString()));
		        	}
		        }
			}
		} catch (SQLException e) {
			String msg = _LOG_TAG + "getOverrideProperties Statement Execute ";
			msg += "Exception cause " + e.getCause() + " Message: " + e.getMessage();
			LOG.error(msg);
			throw new DAException(msg, e);
		} finally {
			closeResultSet(resultSet);
			closeStatement(statement);
		}

		// An empty table yields an empty helper, never null.
		return result;
	}
}
