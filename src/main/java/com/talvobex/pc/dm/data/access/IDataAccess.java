package com.talvobex.pc.dm.data.access;

import com.talvobex.pc.dm.exception.DAException;
import com.talvobex.pc.dm.util.PropertyHelper;

/**
 *
 * General interface to set up (read properties) and tear down data access implementations.
 *
 */
public interface IDataAccess {

    void setConfiguration(PropertyHelper helper) throws DAException;

    /**
     * DataAccessBase treats 0 as the unset batch id and throws for it.
     */
    void setBatchId(int batchId) throws DAException;

    void commit() throws DAException;

    void rollBack() throws DAException;

    void closeConnection();
}
