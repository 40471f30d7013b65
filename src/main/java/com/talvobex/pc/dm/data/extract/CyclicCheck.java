/*
 * Tracks which table and column pairs have already been followed during a recursive walk over
 * foreign keys. It reports a loop so the caller can stop before expanding a reference a second
 * time.
 */
package com.talvobex.pc.dm.data.extract;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Detects foreign key references that would recurse back into an already
 * visited table or column.
 * 
 */
public class CyclicCheck {
	/**
	 * Maps a table name to the columns already followed into it. It lives as long as the instance,
	 * so one checker covers an entire walk.
	 */
	private Map<String, List<String>> _executedReferences = new HashMap<String, List<String>>();

	public boolean isLoop(String table, ForeignKey fk, String parentTable) {
		if (fk == null) {
			return false;
		}
		// A key that points straight back to the caller's table always counts as a loop.
		if (fk.getTable().equals(parentTable)) {
			return true;
		}
		// For IN keys the other table and its key column are recorded, and for OUT keys the
		// current table and the reference column. For example, table POLICY with IN key
		// CLAIM/POLICY_ID records CLAIM → POLICY_ID.
		String targetTable = fk.getDirection() == ForeignKey.DIRECTION.IN ? fk.getTable() : table;
		String referringColumn = fk.getDirection() == ForeignKey.DIRECTION.IN ? fk.getKeyColumn() : fk.getReferenceColumn();

		List<String> references = _executedReferences.get(targetTable);
		if (references == null) {
			references = new LinkedList<String>();
			_executedReferences.put(targetTable, references);
		} 

		// A pair that has been seen before is a loop. Otherwise the pair is recorded below, so the
		// same pair returns true on its next check.
		if (references.contains(referringColumn)) {
			return true;
		}

		references.add(referringColumn);

		return false;
	}
}
