/*
 * Shared base for data access classes that holds the batch id and a logger. The batch id is 0
 * until setBatchId is called with a non-zero value.
 */
package com.talvobex.pc.dm.data.access;

import com.talvobex.pc.dm.exception.DAException;
import com.talvobex.pc.dm.util.MigrationLog;

import org.apache.log4j.Logger;

/**
 *
 * Base class for all data access objects.
 *
 */
public abstract class DataAccessBase implements IDataAccess {
    protected static final Logger LOG = MigrationLog.DATA_ACCESS;
    private static final String _LOG_TAG = DataAccessBase.class.getSimpleName() + " - ";

    /**
     * The value 0 means no batch has been assigned yet, because setBatchId refuses to store it.
     */
    private int _batchId = 0;

    public int getBatchId() {
        return _batchId;
    }

    /**
     * Only 0 is rejected; it is logged at error level and then thrown as a DAException. Negative
     * ids are stored as given.
     */
    public void setBatchId(int batchId) throws DAException {
        if (batchId == 0) {
            String msg = _LOG_TAG + "setBatchId() - batchId is invalid (0)";
            LOG.error(msg);
            throw new DAException(msg);
        }
        _batchId = batchId;
    }
}
