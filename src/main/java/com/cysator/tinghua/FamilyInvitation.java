package com.cysator.tinghua;

final class FamilyInvitation {
  private FamilyInvitation() {}

  static boolean code(String value) {
    // The whole string must be exactly six ASCII digits.
    return value != null && value.matches("[0-9]{6}");
  }

  /** Accepts a six-digit code with a whole number of seconds between 1 and 86400. */
  static boolean confirmed(Object value, Object seconds) {
    if (!(value instanceof String) || !code((String) value)) return false;
    if (!(seconds instanceof Number)) return false;
    // Comparing the double with its long truncation rejects fractions: 1.5 truncates to 1 and
    // fails, while 86400.0 passes.
    double numeric = ((Number) seconds).doubleValue();
    long expires = ((Number) seconds).longValue();
    return numeric == expires && expires > 0 && expires <= 86400;
  }
}
