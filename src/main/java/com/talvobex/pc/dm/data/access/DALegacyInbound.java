package com.talvobex.pc.dm.data.access;

import com.talvobex.pc.dm.exception.DAException;
import com.talvobex.pc.dm.util.PropertyHelper;

/** 
 * This class provides methods to access stores
 * in a database for use with an inbound DataManager.
 * @see DataMgrInbound
 * @see DataAccessBase
 * 
 */ 
public class DALegacyInbound extends DADatabaseInbound {
  
  /**
   * Legacy stores provide no override properties
   */
  @Override
  public PropertyHelper getOverrideProperties() throws DAException  {
    // Callers receive null here, not an empty PropertyHelper.
    return null;
  }
  
}
