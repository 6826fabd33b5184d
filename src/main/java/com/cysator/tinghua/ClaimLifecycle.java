/*
 * Volatile flags for one playback claim, shared across threads: attempting needs armed,
 * actualStart needs armed and attempted, and release is allowed only before either has happened.
 */
package com.cysator.tinghua;

/** Cross-thread claim state. */
class ClaimLifecycle {
  volatile boolean armed;
  volatile boolean armUnknown;
  volatile boolean attempted;
  volatile boolean started;
  volatile boolean committed;

  void attempting() {
    if (!armed) throw new IllegalStateException("播放尚未准备");
    attempted = true;
  }

  void actualStart() {
    if (!armed || !attempted) throw new IllegalStateException("播放凭证尚未准备");
    started = true;
  }

  boolean mayRelease() {
    return !started && !attempted;
  }
}
