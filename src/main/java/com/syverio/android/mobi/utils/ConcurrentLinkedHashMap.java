package com.syverio.android.mobi.utils;

/**
 * Linked-entry types used by the EvictionPolicy implementations. The map used for caching is the
 * com.googlecode.concurrentlinkedhashmap one (see ImageLoader); it is final and has no pluggable
 * policy, so the entry link lives here.
 */
public class ConcurrentLinkedHashMap<K, V> {

	/**
	 * An entry in eviction order; after is the next one towards the tail.
	 */
	public static class Entry<K, V> {
		Entry<K, V> after;

		public Entry<?, ?> getAfter() {
			return after;
		}
	}
}
