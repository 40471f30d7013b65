/*
 * Ant task that logs a delta report for two files. The transformerClass attribute names a
 * DeltaTransformer created by reflection through its no-argument constructor. execute wraps any
 * failure in a BuildException so the build stops.
 */
package com.talvobex.pc.dm.util;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class DeltaReportTask extends Task {

	private DeltaReport.DeltaTransformer _transformer;
	private File _firstFile;
	private File _secondFile;
	
	public void setTransformerClass(String transformerClassStr) throws InstantiationException,
		IllegalAccessException, ClassNotFoundException {
		
		Class<?> transformerClass = Class.forName(transformerClassStr);
		_transformer = (DeltaReport.DeltaTransformer)transformerClass.newInstance();
	}
	
	public void setFirstFile(File firstFile) {
		_firstFile = firstFile;
	}
	
	public void setSecondFile(File secondFile) {
		_secondFile = secondFile;
	}
	
	public void execute() throws BuildException {
		
		try {
			log(DeltaReport.generateReport(_transformer, _firstFile, _secondFile));
		}
		catch(Exception e) {
			throw new BuildException(e);
		}
	}
	
}
