package com.talvobex.pc.dm.data.access;

import com.talvobex.pc.dm.exception.DAException;

import java.sql.Timestamp;

/**
 *
 * Interface for outbound migrations.
 *
 */
public interface IDataAccessOutbound extends IDataAccess {

    /**
     *
     * Insert the record into the outbound migration table.
     *
     *
     * @param transactionRecord
     * @return migrationId
     * @throws DAException
     */
    long insertRecord(DATransactionRecord transactionRecord) throws DAException;

    /**
     * Resets records in the batch updated before the given time and returns the number
     * of records that were updated
     *
     *
     * @param updatedBefore
     * @return count
     * @throws DAException
     */
    int resetBatch(Timestamp updatedBefore) throws DAException;
}
