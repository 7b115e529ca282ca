/*
 * Eviction policy that always picks the entry linked right after the given head, keeps no
 * ordering, and records nothing on insertion or access.
 */
package com.syverio.android.mobi.utils;

import com.syverio.android.mobi.utils.ConcurrentLinkedHashMap.Entry;

public class FIFOPolicy implements EvictionPolicy
{
 public boolean accessOrder()
 { return false; }
 public boolean insertionOrder()
 { return false; }
 /**
  * Does no null check, so the head must not be null.
  */
 public Entry<?, ?> evictElement(Entry<?, ?> head)
 { return head.getAfter(); }
 public Entry<?, ?> recordInsertion(Entry<?, ?> head, Entry<?, ?> insertedEntry) { return null; }
 public Entry<?, ?> recordAccess(Entry<?, ?> head, Entry<?, ?> accessedEntry) { return null; }
}
