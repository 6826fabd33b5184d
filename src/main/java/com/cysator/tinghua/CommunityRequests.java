/*
 * Admits at most one open request per owner, epoch and action by handing out a Ticket that is
 * later passed back to finish. It also holds static helpers for item states and text length.
 */
package com.cysator.tinghua;

import java.util.HashMap;
import java.util.Map;

/** Owner- and epoch-scoped admission of community actions. */
final class CommunityRequests {
  static final class Ticket {
    final String owner;
    final long epoch;
    final String key;

    Ticket(String owner, long epoch, String key) {
      this.owner = owner;
      this.epoch = epoch;
      this.key = key;
    }

    boolean matches(String currentOwner, long currentEpoch) {
      // Lets a caller discard a result once the owner or epoch has changed while the request was
      // running.
      return epoch == currentEpoch && owner.equals(currentOwner);
    }
  }

  private final Map<String, Ticket> active = new HashMap<>();

  synchronized Ticket begin(String owner, long epoch, String action) {
    if (owner == null || owner.isEmpty()) return null;
    // Owner "a", epoch 3 and action "x" give the key "a:3:x"; the same action under a new epoch
    // gets its own key.
    String key = owner + ":" + epoch + ":" + action;
    // A repeated request while one is open returns null, as does a null or empty owner.
    if (active.containsKey(key)) return null;
    Ticket ticket = new Ticket(owner, epoch, key);
    active.put(key, ticket);
    return ticket;
  }

  synchronized void finish(Ticket ticket) {
    // Compares by identity, so an old ticket finished after reset and a new begin cannot remove
    // the newer ticket under the same key.
    if (active.get(ticket.key) == ticket) active.remove(ticket.key);
  }

  synchronized void reset() {
    active.clear();
  }

  /** Only approved items accept reactions. */
  static boolean canReact(String state) {
    return "approved".equals(state);
  }

  static String statusLabel(String state) {
    if ("pending".equals(state)) return "待审核";
    if ("approved".equals(state)) return "已公开";
    if ("rejected".equals(state)) return "未通过审核";
    if ("removed".equals(state)) return "已下架";
    // Null and any unknown state get this fallback label.
    return "状态待确认";
  }

  static boolean textLength(String value, int minimum, int maximum) {
    if (value == null) return false;
    String trimmed = value.trim();
    // Counts code points after trimming, so a character outside the Basic Multilingual Plane
    // counts once and surrounding whitespace does not count.
    int count = trimmed.codePointCount(0, trimmed.length());
    return count >= minimum && count <= maximum;
  }
}
