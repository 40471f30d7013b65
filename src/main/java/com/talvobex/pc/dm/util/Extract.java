/*
 * Maps JDBC column types to XML Schema type names and rewrites date values read from a database
 * into xsd:dateTime form. getDatatype covers a fixed set of java.sql.Types codes and throws
 * DAException for any other. formatData uses it to decide whether a value needs conversion. Dates
 * are parsed with the source database's pattern and formatted as yyyy-MM-dd'T'HH:mm:ss.
 */
package com.talvobex.pc.dm.util;

import com.talvobex.pc.dm.data.access.DADatabaseBase;
import com.talvobex.pc.dm.data.extract.Column;
import com.talvobex.pc.dm.exception.DAException;

import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class Extract {

	public static final String XSD_FLOAT = "xsd:float";
	public static final String XSD_DOUBLE = "xsd:double";
	public static final String XSD_DECIMAL = "xsd:decimal";
	public static final String XSD_DATE_TIME = "xsd:dateTime";
	public static final String XSD_BOOLEAN = "xsd:boolean";
	public static final String XSD_INTEGER = "xsd:integer";
	public static final String XSD_STRING = "xsd:string";
	
	private static final String _OUTGOING_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"; 
	private static final String _SQLSERVER_INCOMING_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";  
	
	/**
	 * H2 values carry only a date, so the reformatted value gets a time of 00:00:00.
	 */
	private static final String _H2_INCOMING_DATE_FORMAT = "yyyy-MM-dd";
	private static final String _ORACLE_INCOMING_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	public static String getDatatype(Column column) throws DAException {
		
		int type = column.getType();
		
		// DATE and TIME map to xsd:dateTime like TIMESTAMP, so formatData reformats them too; BLOB
		// and CLOB map to xsd:string.
		switch(type) {		
    	  case Types.BIGINT :
    		    return XSD_INTEGER;
    	  case Types.BIT :
    		    return XSD_BOOLEAN;
    	  case Types.BLOB :
    	        return XSD_STRING;
    	  case Types.BOOLEAN :
    		    return XSD_BOOLEAN;
    	  case Types.CHAR :
    	        return XSD_STRING;
    	  case Types.CLOB :
    	        return XSD_STRING;
    	  case Types.DATE :
    		    return XSD_DATE_TIME;
    	  case Types.DECIMAL :
    		    return XSD_DECIMAL;
    	  case Types.DOUBLE :
    		    return XSD_DOUBLE;
    	  case Types.FLOAT :
    		    return XSD_FLOAT;
    	  case Types.INTEGER :
    		    return XSD_INTEGER;
    	  case Types.LONGNVARCHAR :
    	        return XSD_STRING;
    	  case Types.LONGVARCHAR :
		        return XSD_STRING;
    	  case Types.NUMERIC:
  		    return XSD_DECIMAL;
    	  case Types.NVARCHAR:
  	        return XSD_STRING;
    	  case Types.REAL:
  		      return XSD_FLOAT;
    	  case Types.SMALLINT:
  		    return XSD_INTEGER;
    	  case Types.TIME:
  		    return XSD_DATE_TIME;
    	  case Types.TIMESTAMP:
  		    return XSD_DATE_TIME;
    	  case Types.TINYINT:
  		    return XSD_INTEGER;
    	  case Types.VARCHAR:
    	    return XSD_STRING;
			
			
		}
		
		// Reached for any type code without a case above, such as ARRAY or OTHER.
		throw new DAException("unknown type " + type + " on " + column.getName());
		
	}
	
	public static String formatData(Column column, String data, DADatabaseBase.DATABASE_TYPE incomingType)
		throws ParseException, DAException {
		
		String type = getDatatype(column);
		
		// A null or empty value, or any non-date type, is returned as it came in.
		if(type.equals(XSD_DATE_TIME) && StringUtils.isNotEmpty(data)) {
			Date parsed = null;
			
			switch(incomingType) {
			case H2:
				
				// parse(String) needs a match only at the start of the text, so trailing text such
				// as fractional seconds is dropped. Text that does not match from the start throws
				// ParseException.
				parsed = new SimpleDateFormat(_H2_INCOMING_DATE_FORMAT).parse(data);
				return new SimpleDateFormat(_OUTGOING_DATE_FORMAT).format(parsed);
				
			case ORACLE:
				
				parsed = new SimpleDateFormat(_ORACLE_INCOMING_DATE_FORMAT).parse(data);
				return new SimpleDateFormat(_OUTGOING_DATE_FORMAT).format(parsed);				
				
			case SQLSERVER:
				
				parsed = new SimpleDateFormat(_SQLSERVER_INCOMING_DATE_FORMAT).parse(data);
				return new SimpleDateFormat(_OUTGOING_DATE_FORMAT).format(parsed);				
				
			// A database type without a case here fails only when a non-empty date value needs
			// formatting.
			default:
				throw new DAException("unsupported database " + incomingType);
			}
			
		
		}
		else {
			return data;
		}
		
		
	}
	
}
