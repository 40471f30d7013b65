package com.talvobex.pc.dm.controllers;

import com.talvobex.pc.dm.data.access.DAStatisticsRecord;
import com.talvobex.pc.dm.data.access.DATransactionRecord;

import java.util.Collection;

/**
 * 
 * Holds resulting objects from a single transform(s).
 *
 */
public class ProcessedResult {

    //
    // instance variables
    //

    private DATransactionRecord _record;
    /**
     * May be null; addStatistics then writes nothing for this result.
     */
    private Collection<DAStatisticsRecord> _statisticsRecords;

    //
    // methods
    //

    /**
     * Create a new instance of ProcessedResult with database transaction record for inbound and statistics record objects
     * 
     * @param record
     *            - required database transaction record
     * @param statistics
     *            - optional list of statistics records, or <code>null</code>
     */
    public ProcessedResult(
            DATransactionRecord record,
            Collection<DAStatisticsRecord> statistics) {
        // Both values are stored as given, with no copy. A caller that changes the collection
        // afterwards changes what gets persisted.
        _record = record;
        _statisticsRecords = statistics;
    }    // ProcessedResult

    /**
     * The outbound database transaction record to persist
     * 
     * @return DATransactionRecord
     */
    public DATransactionRecord getRecord() {
        return _record;
    }    // getRecord

    /**
     * Returns the statistics records for this transform, or <code>null</code> if none
     * 
     * @return a possibly <code>null</code> collection of DAStatisticsRecord objects
     */
    public Collection<DAStatisticsRecord> getStatisticsRecords() {
        return _statisticsRecords;
    }    // getStatisticsRecords

} // ProcessedResult
