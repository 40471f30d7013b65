package com.talvobex.pc.dm.util;

import com.gwinteg.utils.codetranslate.CodeTranslate;
import com.gwinteg.utils.codetranslate.CodeTranslateFactory;
import com.gwinteg.utils.codetranslate.FieldValue;
import com.gwinteg.utils.codetranslate.exceptions.CodeTranslateException;
import com.gwinteg.utils.codetranslate.exceptions.CodeTranslateNoMatchException;
import com.talvobex.pc.dm.data.access.DAStatisticsRecord;
import com.talvobex.pc.dm.exception.DAException;
import com.talvobex.pc.dm.exception.TRCode;
import com.talvobex.pc.dm.exception.TRException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jvnet.jaxb2_commons.lang.Equals;
import org.jvnet.jaxb2_commons.lang.JAXBEqualsStrategy;
import org.jvnet.jaxb2_commons.locator.DefaultRootObjectLocator;
import org.jvnet.jaxb2_commons.locator.ObjectLocator;
import org.jvnet.jaxb2_commons.locator.PropertyObjectLocator;

/**
 * Base class for transformers that track a working set of JAXB objects so deltas between runs can be generated.
 */
public abstract class TransformerBase
{
    /**
     * Appended to the entity id so count records are named like "Foo.EntityCount", separate from
     * records made by addStatistic.
     */
    public static final String ENTITY_COUNT_SUFFIX = ".EntityCount";
    
    
    // --------------------- STATIC INNER CLASSES ---------------------
    
    /**
     * Equals strategy that treats the configured child fields as equal when both sides refer to the same property.
     */
    public static class DeltaEqualsStrategy extends JAXBEqualsStrategy
    {
        // --------------------------- FIELDS ---------------------------
        
        private List<String> _comparableFields;
        
        
        // ----------------------- PUBLIC METHODS -----------------------
        
        public DeltaEqualsStrategy(List<String> comparableFields)
        {
            this._comparableFields = comparableFields;
        }
        
        
        /** {@inheritDoc} */
        @Override
        public boolean equals(ObjectLocator leftLocator, ObjectLocator rightLocator, Object lhs, Object rhs)
        {
            // If both locators point at the same comparable child field, skip the full object comparison
            String leftText = childNameMatch(leftLocator);
            String rightText = childNameMatch(rightLocator);
            // Both sides must name the same listed property. When they do, the values are treated
            // as equal whatever they hold, so a change inside such a child never produces a CHANGE
            // delta by itself.
            if (leftText != null && leftText.equals(rightText))
            {
                // same comparable child on both sides, so call them equal and leave them out of the delta
                return true;
            }
            return super.equals(leftLocator, rightLocator, lhs, rhs);
        }
        
        
        /**
         * If the locator points at a property listed in {@link #_comparableFields}, we return its name
         */
        private String childNameMatch(ObjectLocator child)
        {
            String response = null;
            if (child instanceof PropertyObjectLocator)
            {
                String fieldName = ((PropertyObjectLocator)child).getPropertyName();
                
                if (_comparableFields.contains(fieldName))
                {
                    response = fieldName;
                }
            }
            return response;
        }
    }
    
    
    /**
     * Matched as a substring of lineage keys in generateDeltas, not as an exact key.
     */
    private static final String                                    ALWAYS_GENERATE_KEY = "Always Generate";
    
    // --------------------- STATIC FIELDS ---------------------
    private static final String                                    _TRANSLATE_CONFIG   = "codetranslate";
    private static final String                                    _TRANSLATE_PROP     = "RootDirectory";
    /**
     * The translator is shared by every transformer on the same thread and is built once per
     * thread. It uses the environment of whichever transformer first calls translate there, and
     * later calls to setEnvironment do not affect it.
     */
    private static final ThreadLocal<CodeTranslate>                _translator         = new ThreadLocal<>();
                                                                                       
    // --------------------- FIELDS ---------------------
    private Map<String, JAXBObject>                                _priorWorkingSet;
    private Map<String, JAXBObject>                                _workingSet;
    private List<String>                                           _keyList;
    private String                                                 _environment;
    private ParentHierachy                                         _parentRef;
    private List<DAStatisticsRecord>                               _statistics;
    private ParentHierachy                                         _workingRef;

    /** TRUE when calling {@link #setCurrentKey()} AND there IS a key defined on the transformer. Later calls rely on
     * this flag that is driven from {@link #setCurrentKey()}. **/
    private boolean                                                _keySet             = false;
    
    
    // --------------------- GETTER / SETTER METHODS ---------------------
    public void setEnvironment(String env)
    {
        this._environment = env;
    }
    

    /**
     * Returns the key defined for a specific {@link ComplexType}, or NULL if key isn't needed.
     * 
     * @return
     */
    public abstract String getKey();
    
    
    /**
     * Returns the list of child field names whose values should not cause a delta on their own. Used by
     * {@link DeltaEqualsStrategy}.
     * 
     * @return
     */
    public abstract List<String> getComplexChildren();
    
    
    /**
     * Optionally nillify (null, etc) empty values that are overwritting existing values in the DM. This is here because
     * certain transformations need to wipe values that have zero length, etc for XML validation. Different objects will
     * need to define custom logic.
     * 
     * @param existingValue : Object from {@link #_priorWorkingSet}
     * @param newValue : Object from {@link #_workingSet}
     * @return
     */
    public abstract Object nillifyEmpty(Object existingValue, Object newValue);
    
    
    /**
     * Translate a value for the target field based on the given source field values
     * 
     * Note: source fields are given in pairs of name then value, e.g. "SourceName", "SourceValue",
     * "AnotherSourceName", "AnotherSourceValue"
     * 
     * @param targetField
     * @param sourceFields
     * @return
     */
    public String translate(String targetField, String... sourceFields)
    {
        initTranslator();
        
        // Make sure we were given pairs to translate
        if (sourceFields.length % 2 != 0)
        {
            throw new TRException(TRCode.INVALID_CODE_TRANSLATE_FIELD_COUNT);
        }
        
        // init all real fields 
        FieldValue[] fields = new FieldValue[sourceFields.length / 2];
        
        // set incrementer for positioning and set fields with name and value
        int inc = 0;
        for (int x = 0; x < (sourceFields.length / 2); x++)
        {
            // Arguments come in pairs, so for example 4 arguments give 2 fields: (args[0],
            // args[1]) and (args[2], args[3]).
            fields[x] = new FieldValue(sourceFields[inc], sourceFields[inc + 1]);
            inc += 2;
        }
        try
        {
            return _translator.get().convert(targetField, fields);
        }
        catch (CodeTranslateException cte)
        {
            throw new TRException(TRCode.CODE_TRANSLATE_GENERAL_EXCEPTION, cte);
        }
        catch (CodeTranslateNoMatchException ctnme)
        {
            throw new TRException(TRCode.CODE_TRANSLATE_NO_MATCH_EXCEPTION, ctnme);
        }
    }
    
    
    /** Creates and assigns a new list to {@link #_statistics} **/
    public List<DAStatisticsRecord> initStatistics()
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(_LOG_PREFIX + "initStatistics - initializing statistics list");
        }
        // This replaces any list given through setStatistics. Records held by the old list stay
        // there.
        _statistics = new LinkedList<DAStatisticsRecord>();
        return _statistics;
    }
    
    
    protected List<DAStatisticsRecord> getStatistics()
    {
        return _statistics;
    }


    public void setStatistics(List<DAStatisticsRecord> statistics)
    {
        this._statistics = statistics;
    }


    protected void addStatistic(String entityId, String fieldName, String value)
    {
        DAStatisticsRecord record = initStatRecord(entityId, fieldName);
        if (record != null)
        {
            record.setFieldStrValue(value);
        }
    }
    
    
    protected void addStatistic(String entityId, String fieldName, int value)
    {
        DAStatisticsRecord record = initStatRecord(entityId, fieldName);
        if (record != null)
        {
            record.setFieldIntValue(value);
        }
    }


    protected void addStatistic(String entityId, String fieldName, boolean value)
    {
        DAStatisticsRecord record = initStatRecord(entityId, fieldName);
        if (record != null)
        {
            record.setFieldBooleanValue(value);
        }
    }


    protected void addStatistic(String entityId, String fieldName, BigDecimal value)
    {
        DAStatisticsRecord record = initStatRecord(entityId, fieldName);
        if (record != null)
        {
            record.setFieldDecimalValue(value);
        }
    }
    
    
    /**
     * Increments the entity count. Initializes the count if it is not currently existing.
     * 
     * @param entityId
     */
    protected void incrementEntityCount(String entityId)
    {
        // Without a statistics list, counting is silently skipped.
        if (_statistics != null)
        {
            // Use syntax for grouping names
            entityId += ENTITY_COUNT_SUFFIX;
            
            DAStatisticsRecord record = null;
            // init
            for (DAStatisticsRecord next : _statistics)
            {
                // The scan does not stop at a match, so if several records share the name, the
                // last one is incremented.
                if (entityId.equals(next.getEntityName()))
                {
                    record = next;
                }
            }
            if (record == null)
            {
                record = new DAStatisticsRecord();
                record.setEntityName(entityId);
                record.setFieldName("EntityCount");
                // A new record starts at 0 and is incremented just below, so the first call for an
                // entity records 1.
                record.setFieldIntValue(0);
                _statistics.add(record);
            }
            
            // now do the increment
            record.setFieldIntValue(record.getFieldIntValue() + 1);
        }
    }


    
	/**
	 * Initializes the working set where 'Binding' entities are tracking the underlying value. This is used as part of a
	 * delta comparison between the prior and current working sets. Operations that are capable of doing a delta will
	 * call this to reset the working set to an empty state. Leaf nodes that should be tracked should call the
	 * addWorkingItem method.
	 */
	public void initWorkingSet()
	{
        if (LOG.isDebugEnabled())
        {
            LOG.debug(_LOG_PREFIX + "initWorkingSet - initializing working set");
        }

        // clear the older prior set before it is replaced
        if (_priorWorkingSet != null)
        {
            // Clearing must happen before the old working set is moved into the prior slot. Done
            // afterwards, it would empty the set just captured and every item would come out as an
            // ADD.
            _priorWorkingSet.clear();
        }

        // was already set, so we need to capture it to determine delta later.
        if (_workingSet != null)
        {
            // When there is no current working set (the first call), the prior set is left as it
            // was, so it stays null or is the map just cleared.
            _priorWorkingSet = _workingSet;
        }

        // set the working set
		_workingSet = new HashMap<String, JAXBObject>();
		_keyList = new LinkedList<String>();
	}
	
	
	/**
	 * Adds the full key of this transformer to {@link #_keyList} if a key is defined via {@link #getKey()} and the
	 * key list exists, and records the result in {@link #_keySet}.
	 */
    public void setCurrentKey()
	{
	    String key = getFullKey();
	    // if "self" doesn't declare a key, then we don't care (it could have children that do though!)
	    _keySet = (StringUtils.isNotEmpty(key) && _keyList != null);
	    if (_keySet)
	    {
	        _keyList.add(key);
	    }
	}
	
	
	public List<String> getKeyList()
	{
		return _keyList;
	}
	

	public void setKeyList(List<String> keyList)
	{
		this._keyList = keyList;
	}
	

	public Map<String, JAXBObject> getWorkingSet()
	{
		return _workingSet;
	}
	

	public void setWorkingSet(Map<String, JAXBObject> workingSet)
	{
		this._workingSet = workingSet;
	}
	

	/**
	 * Add any leaf JAXB binding objects into the working set so we can monitor and detect changes
	 * 
	 * @param object
	 */
	public void addWorkingItem(Object object)
	{
	    // if key wasn't needed as governed by subclass, we just need to return
        if (_workingSet == null || !_keySet || StringUtils.isEmpty(getFullKey()))
	    {
	        return;
	    }
		
		// First, key all working keys together
		String lineageKey = _keyList.toString();

		// Next, wrap that key with a JAXB Binding object to track the instance
		JAXBObject jaxbObject = new JAXBObject(this, lineageKey, _parentRef, object);
		// Items added while the key list is unchanged share one lineage key, so a later put
		// replaces an earlier one. Only the last object per lineage is tracked.
		_workingSet.put(lineageKey, jaxbObject);
	}
	
	
	/**
	 * Unrolls the stack from the current condition. This places the object in a state so it can be re-used as a
	 * singleton. If the key wasn't defined in {@link #getKey()} for this class, this is ignored. Subclasses do not need
	 * to do more error checking casually.
	 */
	public void popKey()
	{
	    if (!_keySet)
	    {
	        // if "self" doesn't declare a key, then we don't care (it could have children that do though!)
	        return;
	    }
		// The full key is recomputed here. getKey() must return the same value it returned at
		// setCurrentKey, or a different entry (or none) is removed. LinkedList.remove drops only
		// the first equal entry, so duplicate keys are removed oldest first.
		String key = getFullKey();
 		if (StringUtils.isNotEmpty(key))
		{
			_keyList.remove(key);
		}
	}
	

    
    /**
     * Do a difference using the two {@link #_priorWorkingSet} and {@link #_workingSet} maps. Return value will return a
     * list of {@link Delta} objects that signify either an addition, a deletion or a change.
     * 
     * @return the list of deltas to be processed
     */
	public List<Delta> generateDeltas()
	{
		LinkedList<Delta> results = new LinkedList<Delta>();
		// if no working set, we have nothing and should return empty defaults
		if (_workingSet == null)
		{
			return results;
		}
		
		// if no prior working set, return only the new working set items (and prevent NPE)
		if (_priorWorkingSet == null)
		{
		    // The empty map is kept in the field, so a later initWorkingSet clears it instead of
		    // leaving the prior set null.
		    _priorWorkingSet = new HashMap<String, JAXBObject>();
		}
		
		HashSet<String> allKeys = new HashSet<String>(_workingSet.keySet());
		allKeys.addAll(_priorWorkingSet.keySet());
		
		for (String key : allKeys) 
		{
			JAXBObject existing = _priorWorkingSet.get(key);
			JAXBObject newval = _workingSet.get(key);
			
			// only part of new, we add
			if (existing == null)
			{
                // When the prior set lacks the key, the key came from the new set, so newval is
                // non-null here. The same reasoning holds for existing in the DELETE branch.
                results.add(new Delta(Delta.OPERATION.ADD, newval.getKey(), newval.getParentHierarchy(), newval.getValue()));
			}
			// only part from old, we delete
			else if (newval == null)
			{
                results.add(new Delta(Delta.OPERATION.DELETE, existing.getKey(), existing.getParentHierarchy(), existing.getValue()));
			}
			// in old, and new version
			else
			{
			    // we always generate the item
				if (key.contains(ALWAYS_GENERATE_KEY))
				{
					// nillifyEmpty is called on the transformer that recorded the prior item, not
					// the current one.
					Object value = existing.getTransformer().nillifyEmpty(existing.getValue(), newval.getValue());
                    // The key comes from the prior item, but the parent hierarchy and the value
                    // come from the new run.
                    results.add(new Delta(Delta.OPERATION.CHANGE, existing.getKey(), newval.getParentHierarchy(), value));
				}
				else
				{
                    // we generate only when change detected
					Equals equals = (Equals)existing.getValue();
					ObjectLocator existingLocator = new DefaultRootObjectLocator(existing.getValue());
					ObjectLocator newValLocator = new DefaultRootObjectLocator(newval.getValue());

					TransformerBase transformer = existing.getTransformer();
					// getComplexChildren() must not return null, because childNameMatch calls
					// contains() on it for every property locator.
					DeltaEqualsStrategy strategy = new DeltaEqualsStrategy(transformer.getComplexChildren());
					final boolean equal = equals.equals(existingLocator, newValLocator, newval.getValue(), strategy);

                    // If unequal/changed, generate the delta
					if (!equal)
					{
						Object value = transformer.nillifyEmpty(existing.getValue(), newval.getValue());
                        results.add(new Delta(Delta.OPERATION.CHANGE, existing.getKey(), newval.getParentHierarchy(), value));
					}
				}
			}
		}
		
		return results;
	}
	
	
    // ------------------------ CANONICAL METHODS ------------------------
	
	
	// @ ParentHierachy
	
	protected ParentHierachy getParentRef()
    {
        return _parentRef;
    }
    

    public void setParentRef(ParentHierachy parent)
    {
        _parentRef = parent;
    }


	// @ _workingRef

    protected ParentHierachy getWorkingRef()
    {
        return _workingRef;
    }


	public void setWorkingRef(ParentHierachy workingRef)
	{
		this._workingRef = workingRef;
	}

	
	// ---------------------- HELPER METHODS -----------------------
	
	protected String safeString(BigInteger bi)
    {
        return bi != null ? bi.toString() : null;
    }
    

    private void initTranslator()
    {
        // don't need to do anything if already had been set for this thread
        if (_translator.get() == null)
        {
            PropertyHelper helper;
            // get the environment properties, use property helper for consistency sake
            try
            {
                helper = new PropertyHelper(_TRANSLATE_CONFIG, _environment);
            }
            catch (DAException dae)
            {
                // use TR Exception as DA doesn't directly interact with this method (it is expected that a TR operation
                // is calling it)
                throw new TRException(TRCode.CODE_TRANSLATE_GENERAL_EXCEPTION, dae);
            }

            String rootDir = helper.getProperty(_TRANSLATE_PROP);
            // final installation of CodeTranslate
            CodeTranslate ct = CodeTranslateFactory.getTranslator(rootDir, helper.getAllProperties(),
                    MigrationLog.CODE_TRANSLATE);
            _translator.set(ct);
        }
    }


    private DAStatisticsRecord initStatRecord(String entityId, String fieldName)
    {
        DAStatisticsRecord record = null;
        // Returns null when no statistics list is set, and each addStatistic overload then records
        // nothing.
        if (_statistics != null)
        {
            // Every call appends a new record, even for a repeated entity and field. Nothing is
            // replaced or merged.
            record = new DAStatisticsRecord();
            record.setEntityName(entityId);
            record.setFieldName(fieldName);
            _statistics.add(record);
        }
        return record;
    }


    /** Prepends class with {@link #getKey()} if it is not null **/
    private String getFullKey()
    {
        String key = getKey();
        // For example, a subclass Foo whose getKey() returns "7" yields "Foo:7". A null key yields
        // null, meaning this transformer contributes nothing to the lineage.
        return key != null ? getClass().getSimpleName() + ":" + key : null;
    }
	
	
    // --------------------- CLASS FIELDS ---------------------
    protected static final Logger LOG = MigrationLog.CODE_TRANSFORM;
    private static final String _LOG_PREFIX = TransformerBase.class.getSimpleName() + " - ";
    
}
