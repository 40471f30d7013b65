package com.talvobex.pc.dm.data.access;

/**
 * Data accessor for the conversion database based outbound work queue.
 */
public class DAConversionOutbound extends DADatabaseOutbound {
	// Nothing needed here to read and write work queue records. Runtime override properties are read
	// by the inbound accessor.
}
