package com.talvobex.pc.dm.util;

/**
  * Class: SequenceMinMax
 * <p/>
 * Purpose: data holder class for the sequence min and max
 *
 */
public class SequenceMinMax {
  private static final String _SEQUENCE_MAX_PARAM = "SEQUENCE_MAX";
  private static final String _SEQUENCE_MIN_PARAM = "SEQUENCE_MIN";

  private long _sequenceMin = 1L;
  private long _sequenceMax = 1000000L;

  /**
   * Method: SequenceMinMax
   * <p/>
   * Purpose: create the min max sequence holder object
   *
   * @param helper the min max sequence data
   */
  public SequenceMinMax(PropertyHelper helper) {
    // The minimum is limited to 1..1000000 and defaults to 1.
    _sequenceMin = helper.getLongMinMaxProp(_SEQUENCE_MIN_PARAM, _sequenceMin, _sequenceMax, _sequenceMin);
    // Uses the minimum just read as its lower bound, so max is never below min. Example: MIN 500
    // and MAX 100 leaves max at 1000000.
    _sequenceMax = helper.getLongMinMaxProp(_SEQUENCE_MAX_PARAM, _sequenceMin, _sequenceMax, _sequenceMax);
  }

  public long getMin() {
    return _sequenceMin;
  }

  public long getMax() {
    return _sequenceMax;
  }
}
