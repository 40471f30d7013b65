/*
 * Tags a transferred object as added, changed or deleted, so delta reports can print the
 * operation.
 */
package com.talvobex.pc.dm.util;

public class Delta extends ObjectTransfer {
	
	public enum OPERATION { ADD, CHANGE, DELETE }

	private OPERATION _operation;

	public Delta(OPERATION operation, String key, ParentHierachy parent, Object object) {
		super(key, parent, object);
		_operation = operation;
	}

	public OPERATION getOperation() { return _operation; }
}
