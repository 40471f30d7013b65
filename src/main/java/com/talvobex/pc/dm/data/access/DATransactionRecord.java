package com.talvobex.pc.dm.data.access;

/**
 * One work queue record passed between the controllers and the data access classes: its id, batch,
 * sequence number and prior transaction id, with the payload and its type. Unset values stay null.
 */
public class DATransactionRecord {
    private Long _id;
    private Integer _batchId;
    private Long _sequenceNumber;
    private Long _priorTransactionId;
    private String _payloadType;
    private String _payload;

    public DATransactionRecord() {
        super();
    }

    public void setId(Long id) {
        _id = id;
    }

    public Long getId() {
        return _id;
    }

    public void setBatchId(Integer batchId) {
        _batchId = batchId;
    }

    public Integer getBatchId() {
        return _batchId;
    }

    public void setSequenceNumber(Long sequenceNumber) {
        _sequenceNumber = sequenceNumber;
    }

    public Long getSequenceNumber() {
        return _sequenceNumber;
    }

    public void setPriorTransactionId(Long priorTransactionId) {
        _priorTransactionId = priorTransactionId;
    }

    public Long getPriorTransactionId() {
        return _priorTransactionId;
    }

    public void setPayloadType(String payloadType) {
        _payloadType = payloadType;
    }

    public String getPayloadType() {
        return _payloadType;
    }

    public void setPayload(String payload) {
        _payload = payload;
    }

    public String getPayload() {
        return _payload;
    }
}
