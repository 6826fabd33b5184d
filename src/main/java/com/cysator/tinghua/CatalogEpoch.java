/*
 * Ties question ids, cache file names and preference store names to one edition constant, and
 * filters out or deletes anything from other editions.
 */
package com.cysator.tinghua;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;

/** Identifies the current public catalog edition and its local stores. */
final class CatalogEpoch {
  static final String EDITION = "20261002-0d2e578c";
  static final String ID_PREFIX = "q" + EDITION + "-";
  static final String CACHE_NAME = "public-questions-v1-" + EDITION + ".json";
  static final String RECOVERY_STORE = "playback-recovery-" + EDITION;
  static final String REVOKED_STORE = "playback-revoked-" + EDITION;

  private CatalogEpoch() {}

  /**
   * Accepts only the prefix followed by exactly five ASCII digits that are not all zero: the
   * prefix plus "00042" passes, while the prefix plus "00000" or "0004a" fails.
   */
  static boolean currentQuestion(String id) {
    if (id == null || !id.startsWith(ID_PREFIX)
        || id.length() != ID_PREFIX.length() + 5) return false;
    int value = 0;
    for (int i = ID_PREFIX.length(); i < id.length(); i++) {
      char next = id.charAt(i);
      if (next < '0' || next > '9') return false;
      // At most five digits are read, so the value stays within 0 to 99999 and cannot overflow.
      value = value * 10 + next - '0';
    }
    return value > 0;
  }

  /**
   * Keeps the input order, drops duplicates and non-current ids, and returns an empty set for null
   * input.
   */
  static LinkedHashSet<String> currentIds(Collection<String> source) {
    LinkedHashSet<String> result = new LinkedHashSet<>();
    if (source == null) return result;
    for (String id : source) if (currentQuestion(id)) result.add(id);
    return result;
  }

  static boolean legacyPublicCache(String name) {
    // The current cache and its .bak and .new siblings are kept; any other name starting with
    // public-questions- counts as legacy.
    return name != null && name.startsWith("public-questions-") && !name.equals(CACHE_NAME)
        && !name.equals(CACHE_NAME + ".bak") && !name.equals(CACHE_NAME + ".new");
  }

  /** Removes public catalog caches of previous editions. */
  static void purgeLegacyPublicCaches(File dir) throws IOException {
    File[] files = dir.listFiles();
    // listFiles returns null when the path is not a readable directory, and that case is reported
    // as an error instead of being skipped.
    if (files == null) throw new IOException("Public catalog directory unavailable");
    // The exists check lets a file that vanished after listing pass. The first failed delete
    // throws and leaves the remaining files in place.
    for (File file : files) if (legacyPublicCache(file.getName())
        && file.exists() && !file.delete()) {
      throw new IOException("Previous public catalog could not be removed");
    }
  }
}
