/*
 * Holds one sample record for the loader: payload text read from a file, its type, and a sequence
 * setting that is either a literal number or a marker telling how to draw from a counter file.
 */
package com.talvobex.pc.dm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 *
 * Class: SampleEntry
 *
 * Purpose: holds data for a sample entry
 *
 */
public class SampleEntry {

  private static final String _GET_NEXT_NUMBER = "+";

  private String _sequenceNumber = _GET_NEXT_NUMBER;
  private static final String _GET_SAME_NUMBER = "=";
  private static final String _NULL = "null";
  private static final String _SEQUENCE_NUMBER_FILE = "SequenceNumber.txt";

  private String _payload;
  private String _payloadType;

  public String getPayloadType() {
    return _payloadType;
  }

  public void setPayloadType(String payloadType) {
    _payloadType = payloadType;
  }

  public Long getSequenceNumber(File rootDir) throws IOException {
    String sequenceNumber = _sequenceNumber;
    // "+" bumps the counter in files/SequenceNumber.txt and uses the new value, and "=" reuses the
    // stored value. Any other setting must parse as a long, so "42" gives 42L.
    if (_sequenceNumber.equals(_GET_NEXT_NUMBER)) {
      sequenceNumber = NumberGenerator.getNumberFromFile(rootDir, _SEQUENCE_NUMBER_FILE, "", true);
    } else if (_sequenceNumber.equals(_GET_SAME_NUMBER)) {
      sequenceNumber = NumberGenerator.getNumberFromFile(rootDir, _SEQUENCE_NUMBER_FILE, "", false);
    }
    return (Long.parseLong(sequenceNumber));
  }

  public void setSequenceNumber(String sequenceNumber) {
    _sequenceNumber = sequenceNumber;
  }

  public String getPayload() {
    return _payload;
  }

  public void setPayload(File payload) throws IOException {
    FileInputStream fis = new FileInputStream(payload);
    try {
      // A file named "null", in any letter case, gives an empty payload. It is still opened first,
      // so it must exist.
      if (payload.getName().equalsIgnoreCase(_NULL)) {
        _payload = "";
      } else {
        _payload = IOUtils.toString(fis);
      }
    } finally{
      IOUtils.closeQuietly(fis);
    }
  }
}
