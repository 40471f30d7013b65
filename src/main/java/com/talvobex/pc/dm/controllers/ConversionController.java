package com.talvobex.pc.dm.controllers;

import com.talvobex.pc.dm.data.access.DATransactionRecord;
import com.talvobex.pc.dm.exception.DAException;
import com.talvobex.pc.dm.exception.TRCode;
import com.talvobex.pc.dm.exception.TRException;

import java.util.List;

/**
 * Extension of ControllerBase that processes data in a staging table and writes the processed data out to an outbound table.
 * 
 *
 */
// @formatter:off
public abstract class ConversionController extends ControllerBase implements Runnable {

    /**
     * An enumeration of PAYLOAD types.
     */
    public enum PAYLOAD_TYPE {
        Account, Submission, PolicyChange, NewPolicyRenewal, StandardRenewal, InProgressRenewal, ConversionOnRenewal, StandardCancellation, InProgressCancellation, RescindCancellation, Reinstatement, FullTermRewrite, RemainderOfTermRewrite, NewTermRewrite
    }

    //
    // internal static final
    //

    private static final String _LOG_TAG = ConversionController.class.getSimpleName() + " - ";

    /**
     * Subclasses must implement this method to create the outbound records from data in the source database
     * 
     * @param record
     *            - record to process
     * @param priorRecord
     *            - optional - prior transaction record, or <code>null</code> if none
     * @return the records to processed created for the inbound record
     * @throws TRException
     *             - on any transformer exception
     * @throws DAException
     *             - on any data access exception
     */
    // @formatter:off
    protected abstract List<ProcessedResult> createTargetRecords(
            DATransactionRecord record,
            DATransactionRecord priorRecord) throws TRException, DAException;

    /**
     * Performs the work as documented in the {@link Runnable#run()} operation.
     */
    // @formatter:off
    @Override
    public void run() {
        // A DAException in one controller calls the static stop, so every other controller halts
        // after its current record. Connections close in every case.
        try {

            doWork();
        }

        catch (DAException e) {
            String msg = _LOG_TAG + "run STOPPING";
            LOG.error(msg, e);
            stop();
        }

        finally {
            cleanup();
        }

    }    // run

    //
    // internal helper methods
    //

    /**
     * Calls createTargetRecords(...) to create the list of outbound transaction records to process. Update all propertes that are equal to null
     * with values from the input transaction record.
     * 
     * @param record
     *            - the database transaction record to create output records for
     * @param priorRecord
     *            - optional - prior record for transaction, if any, else <code>null</code>
     * @return the processed results, or <code>null</code> if none were created
     * 
     * @throws TRException
     *             - if thrown from table transformers
     * @throws DAException
     *             - if thrown from data access layer
     */
    @Override
    protected List<ProcessedResult> processRecord(
            DATransactionRecord record,
            DATransactionRecord priorRecord) throws TRException, DAException {

        if (LOG.isDebugEnabled())
            LOG.debug(_LOG_TAG + "processRecord entry");

        // A null record is rejected as a TRException with code EMPTY_RECORD.
        if (record == null)
            throw new TRException(TRCode.EMPTY_RECORD);

        if (LOG.isDebugEnabled())
            LOG.debug(_LOG_TAG + "processRecord have record to process");

        List<ProcessedResult> processedResults = createTargetRecords(
                record,
                priorRecord); // polymorphic call

        // Null passes through unchanged; the base class warns and still marks the inbound record
        // processed.
        if (processedResults == null)
            return null;

        for (ProcessedResult processedResult : processedResults) {

            // Each result must carry a non-null record. Only null fields are filled in, so values
            // set by the subclass are kept.
            DATransactionRecord newRecord = processedResult.getRecord();

            // ensure transaction record has required fields set
            if (newRecord.getBatchId() == null)
                newRecord.setBatchId(record.getBatchId());
            if (newRecord.getSequenceNumber() == null)
                newRecord.setSequenceNumber(record.getSequenceNumber());
            // A prior transaction id is filled in only when a prior record was supplied.
            if (priorRecord != null && newRecord.getPriorTransactionId() == null)
                newRecord.setPriorTransactionId(priorRecord.getId());
        }

        if (LOG.isDebugEnabled())
            LOG.debug(_LOG_TAG + "processRecord exit");

        return processedResults;

    }    // processRecord

}    // ConversionController
