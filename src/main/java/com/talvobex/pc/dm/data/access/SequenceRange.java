/*
 * Models a sequence number range with a start, an end and an optional list of nested subranges.
 * The start comes from the constructor, and the end is set later.
 */
package com.talvobex.pc.dm.data.access;

import java.util.LinkedList;
import java.util.List;

public class SequenceRange {
    private Long _start;
    private Long _end;

    /**
     * Stays null until the first addSubsequence call, so getSubsequences returns null rather than
     * an empty list for a range with no children.
     */
    private List<SequenceRange> _subsequences;

    public SequenceRange(Long start)  {
        super();
        _start = start;
    }

    public Long getStart() {
        return _start;
    }

    public void setStart(Long start) {
        _start = start;
    }

    public Long getEnd() {
        return _end;
    }

    public void setEnd(Long end) {
        _end = end;
    }

    /**
     * Returns its argument so the caller can configure the new child in the same expression.
     */
    public SequenceRange addSubsequence(SequenceRange subsequence) {
        if (_subsequences == null) {
            _subsequences = new LinkedList<SequenceRange>();
        }
        _subsequences.add(subsequence);
        return subsequence;
    }

    public List<SequenceRange> getSubsequences() {
        return _subsequences;
    }

    /**
     * Unboxes both bounds, so it throws NullPointerException while the end is unset. For example,
     * start 100 and end 250 give 150.
     */
    public Long getRange() {
        return _end - _start;
    }
}
