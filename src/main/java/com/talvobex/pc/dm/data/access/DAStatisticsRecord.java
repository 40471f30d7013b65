/*
 * Holds one statistics entry: the entity and field it describes plus a value in one of four typed
 * slots (string, boolean, decimal or integer). Collections of these records are what
 * IDataAccessInbound.addStatistics receives for a batch. Every slot starts as null, and nothing
 * here stops more than one value slot being filled, so readers must know which getter applies to
 * each field.
 */
package com.talvobex.pc.dm.data.access;

import java.math.BigDecimal;

public class DAStatisticsRecord {
    /**
     * Each field is a wrapper type, so an unset value reads back as null rather than a default
     * such as 0 or false.
     */
    private String _entityName;
    private String _fieldName;
    private String _fieldStrValue;
    private Boolean _fieldBooleanValue;
    private BigDecimal _fieldDecimalValue;
    private Integer _fieldIntValue;

    public DAStatisticsRecord() {
        super();
    }

    public void setEntityName(String entityName) {
        _entityName = entityName;
    }

    public String getEntityName() {
        return _entityName;
    }

    public void setFieldName(String fieldName) {
        _fieldName = fieldName;
    }

    public String getFieldName() {
        return _fieldName;
    }

    public void setFieldStrValue(String fieldStrValue) {
        _fieldStrValue = fieldStrValue;
    }

    public String getFieldStrValue() {
        return _fieldStrValue;
    }

    public void setFieldBooleanValue(Boolean fieldBooleanValue) {
        _fieldBooleanValue = fieldBooleanValue;
    }

    public Boolean getFieldBooleanValue() {
        return _fieldBooleanValue;
    }

    public void setFieldDecimalValue(BigDecimal fieldDecimalValue) {
        _fieldDecimalValue = fieldDecimalValue;
    }

    public BigDecimal getFieldDecimalValue() {
        return _fieldDecimalValue;
    }

    public void setFieldIntValue(Integer fieldIntValue) {
        _fieldIntValue = fieldIntValue;
    }

    public Integer getFieldIntValue() {
        return _fieldIntValue;
    }
}
