/*
 * Keeps an ordered list of entries with a cursor. Appending drops everything after the cursor,
 * adds the new entry at the end, then evicts the oldest entries until both the count limit and the
 * total-size limit hold. Each mutator returns the entries it removed so the caller can release
 * them, and every method synchronizes on the instance.
 */
package com.cysator.tinghua;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToLongFunction;

/** Cursor-based history bounded by entry count and total size. */
final class ListeningHistory<E> {
  private final ArrayList<E> entries = new ArrayList<>();
  private final int maximumEntries;
  private final long maximumBytes;
  private final ToLongFunction<E> sizeOf;
  /**
   * -1 means empty; otherwise it is an index into entries.
   */
  private int cursor = -1;

  ListeningHistory(int maximumEntries, long maximumBytes, ToLongFunction<E> sizeOf) {
    this.maximumEntries = maximumEntries;
    this.maximumBytes = maximumBytes;
    this.sizeOf = sizeOf;
  }

  synchronized int size() { return entries.size(); }
  synchronized int cursor() { return cursor; }
  synchronized E get(int index) { return entries.get(index); }
  synchronized void moveTo(int index) {
    if (index < 0 || index >= entries.size()) throw new IllegalArgumentException("历史位置无效");
    cursor = index;
  }
  /**
   * Recomputed on every call, so the eviction loop in append sums all entries on each pass.
   */
  synchronized long bytes() {
    long value = 0;
    for (E entry : entries) value += sizeOf.applyAsLong(entry);
    return value;
  }

  synchronized List<E> append(E entry) {
    long added = sizeOf.applyAsLong(entry);
    // An entry larger than the whole budget would evict everything, so it is rejected before
    // anything changes.
    if (added < 0 || added > maximumBytes) throw new IllegalArgumentException("声音文件超出缓存范围");
    ArrayList<E> removed = new ArrayList<>();
    while (entries.size() > cursor + 1) removed.add(entries.remove(entries.size() - 1));
    entries.add(entry);
    cursor = entries.size() - 1;
    // With maximumEntries of at least 1, the new entry fits maximumBytes alone, so eviction stops
    // before removing it.
    while (entries.size() > maximumEntries || bytes() > maximumBytes) {
      removed.add(entries.remove(0));
      // Removing index 0 shifts every entry down, so the cursor is decremented to stay on the new
      // entry.
      cursor--;
    }
    return removed;
  }

  synchronized List<E> clear() {
    // The entries are copied before the list is cleared, so the caller still receives everything
    // that was removed.
    ArrayList<E> removed = new ArrayList<>(entries);
    entries.clear();
    cursor = -1;
    return removed;
  }
}
