package com.dravodex.tool;

import java.util.LinkedHashMap;

/**
 * One result row: column label to value, in the order of the columns.
 */
public class ResultMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;
}
