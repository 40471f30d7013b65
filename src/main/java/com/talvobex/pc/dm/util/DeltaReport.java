/*
 * Produces a text report of the deltas between two XML documents through a pluggable
 * DeltaTransformer. The File overload reads both files into strings, the String overload
 * unmarshals them with the transformer's JAXB class, and the object overload passes before and
 * then after to processDelta. It appends the operation and marshalled payload of each Delta from
 * the second call.
 */
package com.talvobex.pc.dm.util;

import com.talvobex.pc.dm.exception.DAException;
import com.talvobex.pc.dm.exception.TRException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class DeltaReport {
	
	private static JAXBWrapper _wrapper = new JAXBWrapper();

	/**
	 * Implementations supply the JAXB class used to unmarshal both documents and turn one
	 * unmarshalled object into a list of deltas.
	 */
	public static interface DeltaTransformer {
		Class<?> getJAXBClass();
		List<Delta> processDelta(Object xmlObject);
	}
	
	public static String generateReport(DeltaTransformer transformer, Object beforeXmlObject,
		Object afterXmlObject) throws TRException, DAException {
		
		// Its returned list is discarded; only the list from the after call is reported, so any
		// comparison depends on what the transformer keeps between the two calls.
		transformer.processDelta(beforeXmlObject);
		List<Delta> deltas = transformer.processDelta(afterXmlObject);
		StringBuilder result = new StringBuilder("Delta Report");
		for(Delta delta : deltas) {
			result.append("\n===============");
			result.append("\noperation: ").append(delta.getOperation());
			result.append("\npayload:\n").append(_wrapper.marshal(delta.getValue()));
		}
		return result.toString();
	}
	
	public static String generateReport(DeltaTransformer transformer, String xmlBefore,
		String xmlAfter) throws TRException, DAException {

		System.out.println(transformer.getJAXBClass());
		Object before = _wrapper.unmarshal(xmlBefore, transformer.getJAXBClass());
		Object after = _wrapper.unmarshal(xmlAfter, transformer.getJAXBClass());
		return generateReport(transformer, before, after);
	}
	
	public static String generateReport(DeltaTransformer transformer, File xmlBefore,
		File xmlAfter) throws TRException, DAException, IOException {
		
		// The files are decoded as UTF-8, the default encoding of XML.
		Reader before = null;
		Reader after = null;
		try {
			before = new InputStreamReader(new FileInputStream(xmlBefore), StandardCharsets.UTF_8);
			after = new InputStreamReader(new FileInputStream(xmlAfter), StandardCharsets.UTF_8);
			String beforeStr = IOUtils.toString(before);
			String afterStr = IOUtils.toString(after);
			return generateReport(transformer, beforeStr, afterStr);
		}
		finally {
			// Runs even if opening, reading or reporting throws; closeQuietly ignores a reader
			// still null because its file failed to open.
			IOUtils.closeQuietly(before);
			IOUtils.closeQuietly(after);
		}
	}
	
}
