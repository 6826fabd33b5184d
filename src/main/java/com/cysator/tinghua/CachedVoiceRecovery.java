/*
 * Pure rules that decide whether a cached voice can be reused, must be refreshed or is
 * unavailable, and which server replies allow a single refresh attempt.
 */
package com.cysator.tinghua;

final class CachedVoiceRecovery {
  enum Decision { REUSE, REFRESH, UNAVAILABLE }

  static Decision decide(String requested, String cached, boolean review,
      boolean familyVisible, String requestedOwner, String cachedOwner,
      String requestedBinding, String cachedBinding) {
    // A different id always refreshes; the later binding and owner checks run only when review is
    // set.
    if (!requested.equals(cached)) return Decision.REFRESH;
    if (!review) return Decision.REUSE;
    boolean family = requested.startsWith("family:");
    if (family && !familyVisible) return Decision.UNAVAILABLE;
    if (!ReadingTarget.valid(requestedBinding)
        || !ReadingTarget.valid(cachedBinding)
        || !requestedBinding.equals(cachedBinding)) return Decision.REFRESH;
    // Owners are compared only for family ids; other ids with a matching binding are reused.
    return family && !requestedOwner.equals(cachedOwner) ? Decision.REFRESH : Decision.REUSE;
  }

  static boolean revoked(int status, String error) {
    return status == 403 && "VOICE_FORBIDDEN".equals(error)
        || status == 409 && "VOICE_GRANT_EXPIRED".equals(error);
  }

  static boolean targetChanged(int status, String error) {
    return status == 409 && "VOICE_TARGET_CHANGED".equals(error);
  }

  static boolean mayRefresh(boolean aborted, int attempts, int status, String error) {
    // Allows at most one refresh, because attempts must still be 0, and never allows one after an
    // abort.
    return !aborted && attempts < 1 && (revoked(status, error) || targetChanged(status, error));
  }
}
