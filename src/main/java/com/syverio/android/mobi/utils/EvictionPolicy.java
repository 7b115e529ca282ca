package com.syverio.android.mobi.utils;

import com.syverio.android.mobi.utils.ConcurrentLinkedHashMap.Entry;

/**
 * Policy that defines cache eviction and handles basic element manipulation
 * events, such as insertion and access of elements.
 */
public interface EvictionPolicy {

    boolean accessOrder();

    boolean insertionOrder();

    /**
     * Record and evict methods receive the current head entry and return an Entry to the caller.
     */
    Entry<?, ?> recordAccess(Entry<?, ?> entry, Entry<?, ?> head);

    Entry<?, ?> recordInsertion(Entry<?, ?> entry, Entry<?, ?> head);

    Entry<?, ?> evictElement(Entry<?, ?> head);
}
