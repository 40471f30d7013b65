package com.talvobex.pc.dm.data.access;

/** 
 * This class provides methods to access stores
 * in a database for use with an outbound DataManager.
 * @see DataMgrOutbound
 * @see DataAccessBase
 * 
 */ 
public class DALegacyOutbound extends DADatabaseOutbound {
    
}
