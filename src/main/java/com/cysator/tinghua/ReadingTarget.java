/*
 * Accepts only father, mother or neutral as a reading target, and neutral is the fallback when the
 * value is invalid.
 */
package com.cysator.tinghua;

final class ReadingTarget {
    private ReadingTarget() {}

    static boolean valid(Object value) {
        return "father".equals(value) || "mother".equals(value) || "neutral".equals(value);
    }

    static boolean confirmed(Object target, Object source) {
        // A confirmed target also needs the source to be exactly auto.
        return valid(target) && "auto".equals(source);
    }

    static String resolved(Object target) {
        return valid(target) ? (String) target : "neutral";
    }
}
