package com.talvobex.pc.dm.controllers;

import com.talvobex.pc.dm.data.access.DAStatisticsRecord;
import com.talvobex.pc.dm.data.access.DATransactionRecord;
import com.talvobex.pc.dm.data.access.IDataAccess;
import com.talvobex.pc.dm.data.access.IDataAccessInbound;
import com.talvobex.pc.dm.data.access.IDataAccessOutbound;
import com.talvobex.pc.dm.exception.DAException;
import com.talvobex.pc.dm.exception.TRException;
import com.talvobex.pc.dm.util.MigrationLog;
import com.talvobex.pc.dm.util.PropertyHelper;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * A base class for a controller used to manage a single thread from starting workers, to reading and processing data, and ultimately writing data
 * out to a target.
 *
 */
public abstract class ControllerBase {

    //
    // properties key information
    //

    public static final String PROPERTY_FILE_NAME = "datamigration";

    //
    // constants
    //

    protected static final Logger LOG = MigrationLog.CONTROLLER;

    //
    // internal static final
    //

    private static final String _LOG_TAG = ControllerBase.class.getSimpleName() + " - ";
    /**
     * System property read on every record; when it is non-empty, its value is put in front of the
     * thread name recorded with each processed or error mark.
     */
    private static final String _TRANSFORMER_NAME = "gw.transformer.name";

    //
    // internal name variables
    //

    private static volatile boolean _shouldStop = false;

    //
    // instance variables
    //

    private Integer _bulkCount;
    private IDataAccessInbound _dataAccessInbound;
    private IDataAccessOutbound _dataAccessOutbound;
    private PropertyHelper _helper;

    private long _maxSeqNum;
    private long _minSeqNum;
    private int _rowLimit;

    //
    // methods
    //

    /**
     * Stop processing soon.
     */
    public static synchronized void stop() {
        // Static, so one call stops every controller in the JVM. doWork checks the flag before
        // each batch and each record, so the record in progress still finishes.
        _shouldStop = true;
    }    // stop

    /**
     * Initialize this thread.
     * 
     * @param helper
     *            - property helper
     * @param inboundPrefix
     *            - inbound prefix to property list entries required to load inbound data access plugin
     * @param outboundPrefix
     *            - outbound prefix to property list entries required to load outbound data access plugin
     * 
     * @throws DAException
     *             - on data access exception
     * 
     */
    protected void init(
            PropertyHelper helper,
            String inboundPrefix,
            String outboundPrefix) throws DAException {

        _helper = helper;
        // The helper must be set first, because loadAccessPlugins reads it and changes its prefix.
        loadAccessPlugins(inboundPrefix, outboundPrefix);

    }    // init

    /**
     * Subclasses must implement this method to process a single record - that is, read from 0 or more tables to create the resulting objects to
     * write to the database.
     * 
     * @param record
     *            - record that holds a payload to process
     * @param priorRecord
     *            - if there is a prior transaction, not null, record that's been processed - this is used for retrieving prior transaction if
     *            exists
     * @return objects to persist to a target data store
     * @throws TRException
     *             - on transformer exception
     * @throws DAException
     *             - on data access exception
     */
    protected abstract List<ProcessedResult> processRecord(DATransactionRecord record, DATransactionRecord priorRecord)
            throws TRException, DAException;

    /**
     * Set the # of records between commit. If <code>null</code> the controller will commit every new records.
     * 
     * @param bulkCount
     *            - optional bulk size
     */
    public void setBulkCount(Integer bulkCount) {
        // Null means every record commits. Otherwise a commit happens when the inbound or outbound
        // count is an exact multiple of this value.
        _bulkCount = bulkCount;
    }    // setBulkCount

    /**
     * Set a maximum data access monitoring sequence number record to work with.
     * 
     * @param max
     *            - the max sequence number
     */
    public void setMaxSeq(long max) {
        _maxSeqNum = max;
    }    // setMaxSeq

    /**
     * Set the minimum data access monitoring sequence number record to work with.
     * 
     * @param min
     *            - the min sequence number
     */
    public void setMinSeq(long min) {
        _minSeqNum = min;
    }    // setMinSeq

    /**
     * Set a limit of the number of records to process for this controller.
     * 
     * @param rowLimit
     *            - the number of records to process
     */
    public void setRowLimit(int rowLimit) {
        _rowLimit = rowLimit;
    }    // setRowLimit

    /**
     * Performs the work as documented in the {@link Runnable#run()} operation but without the exception handling.
     * 
     * @throws DAException
     *             - on data access exception
     */
    protected void doWork() throws DAException {

        // Reads the configured sequence range batch by batch. Each record is transformed, its
        // results are inserted, and it is marked on the inbound side. Both sides are committed by
        // bulk count.
        if (LOG.isInfoEnabled())
            LOG.info(_LOG_TAG + "doWork sequence min " + _minSeqNum + ", max " + _maxSeqNum);

        long inboundRecordCount = 0;
        long outboundRecordCount = 0;

        // The range and the limit must reach the inbound plugin before getBatchIds, because both
        // shape the batches it returns.
        _dataAccessInbound.setSequenceNumbers(_minSeqNum, _maxSeqNum);
        _dataAccessInbound.setLimit(_rowLimit);

        Collection<Integer> batchIds = _dataAccessInbound.getBatchIds();
        if (batchIds == null || batchIds.size() < 1) {
            LOG.info(_LOG_TAG + "doWork no batches to process");
        }

        else {

            if (LOG.isDebugEnabled())
                LOG.debug(_LOG_TAG + "doWork process batches " + batchIds);

            for (Integer batchId : batchIds) {
                long timing = System.currentTimeMillis();
                LOG.info(_LOG_TAG + "doWork processing batch id " + batchId);

                // Checked before the batch ids are switched, so a stop leaves the remaining
                // batches untouched.
                if (_shouldStop) {
                    LOG.info(_LOG_TAG + "doWork STOPPING batch id " + batchId);
                    break;
                }

                _dataAccessInbound.setBatchId(batchId);
                _dataAccessOutbound.setBatchId(batchId);

                DATransactionRecord record = _dataAccessInbound.getNextRecord();
                DATransactionRecord priorRecord = null;

                while (record != null) {

                    if (_shouldStop) {
                        LOG.info(_LOG_TAG + "doWork STOPPING");
                        break;
                    }

                    // A null prior transaction id clears priorRecord. A prior record is fetched by
                    // id only when its id differs from the one priorRecord already holds.
                    Long priorTransactionId = record.getPriorTransactionId();
                    Long priorRecordId = priorRecord != null ? priorRecord.getId() : null;

                    if (priorTransactionId == null)
                        priorRecord = null;

                    else if (!priorTransactionId.equals(priorRecordId))
                        priorRecord = _dataAccessInbound.getRecord(priorTransactionId);

                    try {

                        int inserts = processNextRecord(record, priorRecord);

                        if (LOG.isDebugEnabled())
                            LOG.debug(_LOG_TAG + "doWork created " + inserts + " new records");

                        // Also counts records whose transformation failed, because
                        // processNextRecord returns 0 for those.
                        inboundRecordCount++;

                        if (inserts > 0)
                            outboundRecordCount += inserts;

                        // A count fires a commit only when it lands exactly on a multiple. With a
                        // bulk of 100, an outbound count going from 98 to 101 fires nothing.
                        // Outbound commits before inbound, also after a record with no inserts, so
                        // processed marks never commit ahead of their inserted records.
                        if (shouldCommit(inboundRecordCount) || shouldCommit(outboundRecordCount)) {
                            _dataAccessOutbound.commit();
                            _dataAccessInbound.commit();
                        }

                        if (LOG.isDebugEnabled())
                            LOG.debug(_LOG_TAG + "doWork record count is " + inboundRecordCount);
                    }

                    catch (DAException dae) {
                        // Discards everything since the last commit on both sides, then rethrows.
                        // In run() that stops all controllers.
                        _dataAccessOutbound.rollBack();
                        _dataAccessInbound.rollBack();
                        throw dae;
                    }

                    record = _dataAccessInbound.getNextRecord();

                    // Flushes the partial bulk left at the end of a batch. With a null bulk count
                    // every record was already committed.
                    if (record == null && _bulkCount != null) {
                        _dataAccessOutbound.commit();
                        _dataAccessInbound.commit();
                    }
                    priorRecord = record;
                }
                // The counts are never reset between batches, so this log line shows running
                // totals and not per-batch figures.
                timing = System.currentTimeMillis() - timing;
                if (LOG.isInfoEnabled()) {
                    String msg = ", processed " + inboundRecordCount + " inbound, ";
                    msg += outboundRecordCount + " outbound records, " + timing + " milliseconds";
                    LOG.info(_LOG_TAG + "doWork finished batch id " + batchId + msg);

                }
            }

            LOG.info(_LOG_TAG + "doWork done");

        }

    }    // doWork

    /**
     * Add the list of the statistics records to the database for the given inbound transaction record id.
     * 
     * @param recordId
     *            - inbound transaction record id
     * @param records
     *            - statistics records to add to the database
     * @throws DAException
     *             - on data access exception
     */
    protected void addStatistics(long recordId, Collection<DAStatisticsRecord> records) throws DAException {

        // Null statistics are skipped, so results may omit them.
        if (records != null) {

            _dataAccessInbound.addStatistics(recordId, records);

        }    // if ( records != null )

    }    // addStatistics

    //
    // internal helper methods
    //

    /**
     * Load the inbound and outbound data access plugins.
     * 
     * @param inboundPrefix
     *            - inbound prefix to property list entries required to load inbound data access plugin
     * @param outboundPrefix
     *            - outbound prefix to property list entries required to load outbound data access plugin
     * 
     * @throws DAException
     *             - on a data access failure
     * 
     */
    private void loadAccessPlugins(
            String inboundPrefix,
            String outboundPrefix) throws DAException {

        if (LOG.isDebugEnabled())
            LOG.debug(_LOG_TAG + "loadAccessPlugins(): entry");

        // load & configure inbound plugin

        _helper.setPrefix(inboundPrefix);
        // Both plugins share one helper. The prefix switch selects which property set supplies
        // PLUGIN_NAME and the configuration. The helper is left on the outbound prefix.
        _dataAccessInbound = (IDataAccessInbound) loadDataAccess(_helper);
        _dataAccessInbound.setConfiguration(_helper);
        // Starting value only; doWork sets the real batch id before reading each batch.
        _dataAccessInbound.setBatchId(1);

        // load & configure outbound plugin

        _helper.setPrefix(outboundPrefix);
        _dataAccessOutbound = (IDataAccessOutbound) loadDataAccess(_helper);
        _dataAccessOutbound.setConfiguration(_helper);
        _dataAccessOutbound.setBatchId(1);

    }    // loadAccessPlugins

    /**
     * Method that finds the custom data access plugin and returns it to the controller to do its job
     * 
     * @param helper
     *            - the database configuration helper instance
     * @return IDataAccess - the plugin
     * @throws DAException
     *             - on a data access failure
     */
    private IDataAccess loadDataAccess(PropertyHelper helper) throws DAException {

        if (LOG.isDebugEnabled())
            LOG.debug(_LOG_TAG + "loadDataAccessInbound(): entry");

        // Read under whatever prefix the caller set on the helper.
        String pluginName = helper.getRequiredProp("PLUGIN_NAME");

        ClassLoader classLoader = getClass().getClassLoader();

        try {
            // instantiate the plugin generically by its class name
            Class<?> pluginClass = classLoader.loadClass(pluginName);
            // The plugin needs an accessible no-arg constructor. Any failure, including a class
            // that is not an IDataAccess, surfaces as DAException.
            return (IDataAccess) pluginClass.newInstance();
        }

        catch (Exception e) {
            throw new DAException(_LOG_TAG + "loadDataAccessInbound data access class load failed for" + pluginName, e);
        }

    }    // loadDataAccess

    /**
     * Process the given record, write the resulting records and their statistics to the outbound data store, and mark the inbound record as
     * processed (or as in error on a transformer exception). Note the caller must commit any database transaction created.
     * 
     * @param record
     *            - the database record to process
     * @param priorRecord
     *            - optional - prior record for a transaction, or <code>null</code> if none
     * @return int - the number of records inserted
     * @throws DAException
     *             - if thrown from data access layer
     */
    private int processNextRecord(DATransactionRecord record, DATransactionRecord priorRecord) throws DAException {

        if (LOG.isDebugEnabled())
            LOG.debug(_LOG_TAG + "processNextRecord enter");

        Long id = record.getId();
        String transformerName = System.getProperty(_TRANSFORMER_NAME);
        String threadName = Thread.currentThread().getName();

        // check for transformer and prefix thread name if we have one.
        if (StringUtils.isNotEmpty(transformerName)) {
            threadName = transformerName + " - " + threadName;
        }

        try {

            int inserts = 0;

            // A TRException thrown here happens before any insert, so a failed record writes
            // nothing to the outbound side.
            List<ProcessedResult> processedRecords = processRecord(record, priorRecord);
            // A null or empty result only logs a warning. The inbound record is still marked
            // processed.
            if (processedRecords != null && processedRecords.size() > 0) {
                // write each resulting record to the outbound table along with its statistics
                for (ProcessedResult processedRecord : processedRecords) {

                    long newRecordId = _dataAccessOutbound.insertRecord(processedRecord.getRecord());
                    addStatistics(newRecordId, processedRecord.getStatisticsRecords());
                    inserts++;

                }
            }

            else {
                // no result is probably an error; warn so the user can investigate
                String msg = _LOG_TAG + "processNextRecord Record processing result is null for record with id " + id;
                msg += ". This may indicate an error.";
                LOG.warn(msg);
            }

            // Mark inbound record as PROCESSED in the caller's transaction
            if (id != null)
                _dataAccessInbound.markProcessed(id, threadName, null);

            // The inbound mark is left uncommitted; doWork commits it with the outbound inserts.
            return inserts;
        }

        catch (TRException tre) {

            // check if there's an id - only record if there is
            if (id != null)
                _dataAccessInbound.markError(id, threadName, tre.getCode().name(), tre.getMessage());
            // Returning 0 keeps doWork going with the next record. The error mark commits with the
            // inbound side. A DAException is not caught here and propagates.
            return 0;
        }

    }    // processNextRecord

    /**
     * Either plugin may be null if init failed part way, so each is checked. Outbound is closed
     * before inbound.
     */
    protected void cleanup() {

        if (_dataAccessOutbound != null)
            _dataAccessOutbound.closeConnection();

        if (_dataAccessInbound != null)
            _dataAccessInbound.closeConnection();

    }    // cleanup

    /**
     * Tells if data should be committed for the given number of processed inbound or outbound records.
     * 
     * @param recordCount
     *            - number of processed records
     * @return boolean - <code>true</code> if data should be committed, <code>false</code> otherwise.
     */
    private boolean shouldCommit(long recordCount) {
        // With a bulk of 50, counts 50, 100 and 150 commit. The bulk count must not be 0, because
        // the modulo would throw ArithmeticException.
        return _bulkCount == null || (recordCount % _bulkCount == 0);
    }

}    // ControllerBase
