package com.talvobex.pc.dm.controllers;

import com.talvobex.pc.dm.exception.DAException;
import com.talvobex.pc.dm.util.MigrationLog;
import com.talvobex.pc.dm.util.PropertyHelper;
import com.talvobex.pc.dm.util.SequenceMinMax;

import java.util.ArrayList;

import org.apache.log4j.Logger;

//@formatter:off
/**
 * This class uses MULTITHREADING during conversion. Each execution thread uses its own conversion controller.
 * Sharing conversion controllers is not allowed as they keep data members between records processing sessions 
 * (i.e. they are "stateful") which could lead to unexpected and undefined behavior in a MULTITHREADED environment. 
 * 
 * This class runs a number of threads with a conversion controller running in each thread.
 * To configure - look at the range constants below
 *
 */
//@formatter:on
public class ControllerThread {
    private static final Logger _LOG = MigrationLog.CONTROLLER;
    private static final String _LOG_TAG = ControllerThread.class.getSimpleName() + " - ";
    // publicly used properties
    private static final String _BULK_COMMIT_COUNT_PARAM = "BULK_COMMIT_COUNT";
    private static final String _CONTROLLER_CLASS_PARAM = "CONTROLLER_CLASS";
    private static final String _NUMBER_OF_THREADS_PARAM = "NUMBER_OF_THREADS";
    private static final String _ROW_LIMIT_PARAM = "ROW_LIMIT";
    // user configurable ranges
    private static final Integer _DEFAULT_ROW_LIMIT = 1000;
    /**
     * Bounds and defaults handed to getIntMinMaxProp for ROW_LIMIT and NUMBER_OF_THREADS.
     */
    private static final Integer _DEFAULT_THREADS = 20;
    private static final Integer _MAX_ROW_LIMIT = 1000000;
    private static final Integer _MAX_THREADS = 1000;
    private static final Integer _MIN_ROW_LIMIT = 10;
    private static final Integer _MIN_THREADS = 1;
    private PropertyHelper _helper;

    public ControllerThread(PropertyHelper helper) {
        _helper = helper;

        _LOG.info(_LOG_TAG + "controller prefix [" + helper.getPrefix() + "]");

        if (_LOG.isDebugEnabled())
            _LOG.debug(_LOG_TAG + "all properties [" + helper.getAllProperties() + "]");

    }

    public static void main(String[] args) {

        try {

            _LOG.info(_LOG_TAG + "Starting main thread of the Application... ");

            // The environment comes from args[1], when at least two arguments are given.
            String environment = args != null && args.length > 1 ? args[1] : null;
            String propertyFileName = ControllerBase.PROPERTY_FILE_NAME;
            PropertyHelper helper = new PropertyHelper(propertyFileName, environment);
            ControllerThread ct = new ControllerThread(helper);
            ct.runApplication();
        }

        catch (DAException e) {
            _LOG.error("Data Access Exception", e);
            // Any failure ends the JVM with exit status -1.
            System.exit(-1);
        }

        catch (Throwable t) {
            _LOG.error("Generic Exception", t);
            System.exit(-1);
        }

    } // main

    public void runApplication() throws DAException, InterruptedException {
        Integer rowLimit = _helper.getIntMinMaxProp(_ROW_LIMIT_PARAM, _MIN_ROW_LIMIT, _MAX_ROW_LIMIT, _DEFAULT_ROW_LIMIT);
        Integer threadCount = _helper.getIntMinMaxProp(_NUMBER_OF_THREADS_PARAM, _MIN_THREADS, _MAX_THREADS, _DEFAULT_THREADS);

        SequenceMinMax minMax = new SequenceMinMax(_helper);
        Integer bulkCount = _helper.getIntProperty(_BULK_COMMIT_COUNT_PARAM);

        // logic to make an adjustment so that the controller threads
        // encompass the range of the sequence numbers
        Long interval = (minMax.getMax() - (minMax.getMin() - 1)) / threadCount;

        // ensure that the interval is not zero
        if (interval == 0)
            interval = 1L;

        // With min 1, max 10 and 3 threads, interval = 10 / 3 = 3. Then 9 < 10 adds a fourth
        // thread, giving ranges 1-3, 4-6, 7-9 and 10-12. The last range may reach past max.
        if (interval * threadCount < minMax.getMax() - minMax.getMin() + 1) {
            _LOG.warn(_LOG_TAG + "runApplication adding thread to cover remaining seqences");
            threadCount++;
        }

        if (_LOG.isInfoEnabled()) {
            _LOG.info(_LOG_TAG + "runApplication row limit " + rowLimit);
            _LOG.info(_LOG_TAG + "runApplication thread count " + threadCount);
            _LOG.info(_LOG_TAG + "runApplication sequence max " + minMax.getMax());
            _LOG.info(_LOG_TAG + "runApplication sequence min " + minMax.getMin());
            _LOG.info(_LOG_TAG + "runApplication interval " + interval + " threads " + threadCount);
        }

        ArrayList<Thread> threads = new ArrayList<Thread>(threadCount);

        // enclose and start our threads...
        boolean done = false;
        // The loop ends on the first range that reaches max, so fewer threads than threadCount can
        // start. For example, min 1, max 2 and 5 threads give interval 1 and two threads.
        for (int threadNumber = 0; !done; threadNumber++) {

            long min = (interval * threadNumber) + minMax.getMin();
            long max = min + interval - 1;

            if (max >= minMax.getMax())
                done = true;

            // A long overflow in min or max wraps to a negative value, so a negative bound signals
            // that the range passed the long maximum.
            if (min < 0 || max < 0)
                throw new DAException("address space overflow, please use values less than long maximum");

            if (_LOG.isDebugEnabled()) {
                String msg = _LOG_TAG + " runApplication sequence min " + min;
                msg += " max " + max + " done? " + done;
                _LOG.debug(msg);
            }

            // creates a controller
            ConversionController cont = getConversionController();

            // Each thread gets its own controller instance, because controllers keep per-record
            // state. init runs here on the main thread, one controller at a time, against the
            // shared helper.
            cont.init(_helper, "legacy.inbound.", "conversion.outbound.");
            cont.setBulkCount(bulkCount);
            cont.setMaxSeq(max);
            cont.setMinSeq(min);
            cont.setRowLimit(rowLimit);

            String name = "Controller Thread " + threadNumber;
            Thread thread = new Thread(cont, name);

            threads.add(thread);

            if (_LOG.isDebugEnabled())
                _LOG.debug(_LOG_TAG + "runApplication() Starting a thread");

            thread.start();
        }

        // wait for helper threads to complete...
        for (Thread thread : threads) {
            // Joined in start order; this method returns only after every controller thread ends.
            thread.join();
            _LOG.info(_LOG_TAG + "runApplication() Exit Thread " + thread.getName());
        }

        _LOG.info(_LOG_TAG + "runApplication() Exit");

    } // runApplication

    // This method instatiates conversion controller dynamically
    private ConversionController getConversionController() throws DAException {

        ConversionController controller = null;

        // This property has no prefix
        _helper.setPrefix(null);

        // This property is required. Do not provide a default
        String className = _helper.getRequiredProp(_CONTROLLER_CLASS_PARAM);

        try {

            // The class needs an accessible no-arg constructor. A class that is not a
            // ConversionController fails the cast and is wrapped in DAException.
            Class<?> controllerClass = Class.forName(className);
            controller = (ConversionController) controllerClass.newInstance();
        }

        catch (Exception e) {
            String msg = "unable to instatiate conversion controller";
            throw new DAException(msg, e);
        }

        return controller;

    } // getConversionController

}
