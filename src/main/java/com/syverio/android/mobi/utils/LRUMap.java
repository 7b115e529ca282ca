package com.syverio.android.mobi.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map in access order that drops its least recently used entry once it holds more than
 * maxEntries.
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	private final int maxEntries;

	public LRUMap(int maxEntries) {
		super(16, 0.75f, true);
		this.maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxEntries;
	}
}
