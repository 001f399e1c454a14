/*
 * Holds an ordered list of start/end predicates and reports whether a range passes all of them.
 * Any exception thrown by a predicate counts as a failure.
 */
package com.renlario.stickman.widgets.rangeops;

import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class Conditions {
	private List<Condition> mConditions = new LinkedList<>();

	public Conditions(@NonNull Condition... conditions) {
		add(conditions);
	}

	public void add(@NonNull Condition... conditions) {
		mConditions.addAll(Arrays.asList(conditions));
	}

	/**
	 * Checks the conditions in the order they were added and stops at the first one that fails.
	 * With no conditions it returns true.
	 */
	public boolean satisfy(int start, int end) {
		try {
			for (Condition condition : mConditions) {
				if (!condition.ok(start, end)) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public interface Condition {
		boolean ok(int start, int end);
	}
}
