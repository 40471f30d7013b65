package com.talvobex.pc.dm.controllers;

import com.talvobex.pc.dm.data.access.DATransactionRecord;
import com.talvobex.pc.dm.exception.DAException;
import com.talvobex.pc.dm.exception.TRException;
import com.talvobex.pc.dm.util.PropertyHelper;
import com.talvobex.pc.dm.util.SequenceMinMax;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of ControllerBase that loads the Extract data from the Extract database for conversion in GW PolicyCenter. This is a pass through
 * for the extract transaction record payload.
 * 
 *
 */
public class ExtractController extends ControllerBase {

    private static final String _LOG_TAG = ExtractController.class.getSimpleName() + " - ";

    /**
     * Wrapped around every payload; main turns a missing property into an empty string.
     */
    private String _footer;
    private String _header;

    //
    // methods
    //

    /**
     * Create a new instance of ExtractController for adding a header and footer to the data from the extract staging database.
     * 
     * @param header
     *            - header to add to each record's payload
     * @param footer
     *            - footer to add to each record's payload
     */
    public ExtractController(
            String header,
            String footer) {
        _header = header;
        _footer = footer;
    }    // ExtractController

    public static void main(String[] args) throws DAException, TRException {
        LOG.info(_LOG_TAG + "Starting main thread of the Application... ");
        ExtractController extractLoader = null;

        // The environment comes from args[1], when at least two arguments are given.
        String environment = args != null && args.length > 1 ? args[1] : null;

        try {

            PropertyHelper helper = new PropertyHelper(ControllerBase.PROPERTY_FILE_NAME, environment);
            String footer = helper.getProperty("extract.inbound.APPEND_FOOTER");

            // Without this, concatenating a null value would add the text "null" to every payload.
            if (footer == null)
                footer = "";

            String header = helper.getProperty("extract.inbound.APPEND_HEADER");

            if (header == null)
                header = "";

            SequenceMinMax minMax = new SequenceMinMax(helper);

            extractLoader = new ExtractController(header, footer);
            // No bulk count is set, so every record commits. The row limit stays 0.
            extractLoader.init(helper, "extract.inbound.", "legacy.outbound.");
            // A single controller covers the whole sequence range on the main thread; this class
            // does not implement Runnable.
            extractLoader.setMinSeq(minMax.getMin());
            extractLoader.setMaxSeq(minMax.getMax());
            extractLoader.doWork();
        }

        catch (DAException e) {
            LOG.error(_LOG_TAG + "do work failed data access exception", e);
            System.exit(-1);
        }

        catch (Throwable t) {
            LOG.error("General Exception", t);
            System.exit(-1);
        }

        finally {

            if (extractLoader != null)
                extractLoader.cleanup();

        }

    }    // main

    @Override
    public List<ProcessedResult> processRecord(
            DATransactionRecord record,
            DATransactionRecord priorRecord) throws TRException, DAException {

        if (LOG.isDebugEnabled())
            LOG.debug(_LOG_TAG + "processRecord(): entry ");

        // Always exactly one result per inbound record.
        ArrayList<ProcessedResult> results = new ArrayList<ProcessedResult>(1);

        // create a new database transaction record
        DATransactionRecord newRecord = new DATransactionRecord();

        // copy over needed values
        newRecord.setBatchId(record.getBatchId());
        // The inbound id is copied as it stands. The prior transaction id is not copied.
        newRecord.setId(record.getId());

        // just add the header and footer, whatever they are
        newRecord.setPayload(_header + record.getPayload() + _footer);
        newRecord.setPayloadType(record.getPayloadType());
        newRecord.setSequenceNumber(record.getSequenceNumber());

        if (LOG.isTraceEnabled())
            LOG.trace(_LOG_TAG + "payload after processing  " + newRecord.getPayload());

        // Null statistics make addStatistics skip this result.
        results.add(new ProcessedResult(newRecord, null));
        return results;

    }    // processRecord

}    // ExtractController
