/*
 * Pairs a TransformerBase reference with the key, parent and object that ObjectTransfer receives.
 */
package com.talvobex.pc.dm.util;

public class JAXBObject extends ObjectTransfer {
	
	private TransformerBase _transformer;
	
	public JAXBObject(TransformerBase transformer, String key, ParentHierachy parent, Object object) {
		super(key, parent, object);
		_transformer = transformer;
	}
	
	public TransformerBase getTransformer() { return _transformer;}
}
