package com.talvobex.pc.dm.util;

import com.talvobex.pc.dm.exception.DAException;
import com.talvobex.pc.dm.exception.TRException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class DeltaReport {
	
	private static JAXBWrapper _wrapper = new JAXBWrapper();

	/**
	 * Supplies the JAXB root class for unmarshalling and turns a parsed object into deltas.
	 */
	public static interface DeltaTransformer {
		Class<?> getJAXBClass();
		List<Delta> processDelta(Object xmlObject);
	}
	
	/**
	 * Only the list returned for the after object is reported and the before object's result is
	 * discarded, so call order matters to a transformer that keeps state between calls.
	 */
	public static String generateReport(DeltaTransformer transformer, Object beforeXmlObject,
		Object afterXmlObject) throws TRException, DAException {
		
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

		// Goes to standard output, not the migration log.
		System.out.println(transformer.getJAXBClass());
		Object before = _wrapper.unmarshal(xmlBefore, transformer.getJAXBClass());
		Object after = _wrapper.unmarshal(xmlAfter, transformer.getJAXBClass());
		return generateReport(transformer, before, after);
	}
	
	public static String generateReport(DeltaTransformer transformer, File xmlBefore,
		File xmlAfter) throws TRException, DAException, IOException {
		
		// FileReader decodes with the platform default charset.
		FileReader before = new FileReader(xmlBefore);
		FileReader after = new FileReader(xmlAfter);
		try {
			String beforeStr = IOUtils.toString(before);
			String afterStr = IOUtils.toString(after);
			return generateReport(transformer, beforeStr, afterStr);
		}
		finally {
			IOUtils.closeQuietly(before);
			IOUtils.closeQuietly(after);
		}
	}
	
}
