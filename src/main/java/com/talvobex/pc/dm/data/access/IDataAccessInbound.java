package com.talvobex.pc.dm.data.access;

import com.talvobex.pc.dm.exception.DAException;
import com.talvobex.pc.dm.util.PropertyHelper;

import java.util.Collection;

/**
 *
 * Interface for inbound migrations.
 *
 */
public interface IDataAccessInbound extends IDataAccess {

    /**
     * Provides the starting and ending sequence numbers by which to select data for sending.
     *
     * @param start
     * @param end
     */
    void setSequenceNumbers(long start, long end);


    /**
     * Provides a limit to the number of records to return
     *
     * @param limit
     */
    void setLimit(int limit);

    /**
     *
     * The list of batch IDs.
     *
     * @return
     * @throws DAException
     */
    Collection<Integer> getBatchIds() throws DAException;


    /**
     *
     * Returns the property overrides.
     *
     * @return
     * @throws DAException
     */
    PropertyHelper getOverrideProperties() throws DAException;

    /**
     *
     * Gets the minimum and maximum sequence number from the range of records to be processed.
     *
     * @return
     * @throws DAException
     */
    SequenceRange getSequenceRange() throws DAException;

    /**
     *
     * Get the <b>next</b> record that hasn't been processed.
     *
     * @return
     * @throws DAException
     */
    DATransactionRecord getNextRecord() throws DAException;

    /**
     *
     * Gets the record associated with the sequence id
     *
     * @param sequenceId
     * @return
     * @throws DAException
     */
    DATransactionRecord getRecord(long sequenceId) throws DAException;

    /**
     *
     * Marks the record associated with the sequence id as being processed.
     *
     * @param sequenceId
     * @param txId
     * @param policyNumber
     * @throws DAException
     */
    void markProcessed(long sequenceId, String txId, String policyNumber) throws DAException;

    /**
     *
     * Updates the payload of the record associated with the sequence id.
     *
     * @param sequenceId
     * @param payload
     * @throws DAException
     */
    void updatePayload(long sequenceId, String payload) throws DAException;

    /**
     *
     * Marks the record associated with the sequence id as being errors.
     *
     * @param sequenceId
     * @param errorMessage
     * @param txId
     * @param policyNumber
     * @throws DAException
     */
    void markError(long sequenceId, String errorMessage, String txId, String policyNumber) throws DAException;

    /**
     *
     * Marks the record associated with the sequence id as being delayed.
     *
     * @param sequenceId
     * @throws DAException
     */
    void markDelayed(long sequenceId) throws DAException;

    /**
     *
     * Writes the statistics related to processing the batch.
     *
     *
     * @param batchId
     * @param records
     * @throws DAException
     */
    void addStatistics(long batchId, Collection<DAStatisticsRecord> records) throws DAException;
}
