/*
 * Null-tolerant string checks, and a formatter for Bluetooth addresses.
 */
package com.velviria.merchant_2017.util;

/**
 * String helpers.
 */
public class StringUtil {

    /** null or "". */
    public static boolean isEmpty(String str) {
        // Whitespace counts as content here; use isBlank to treat it as empty.
        return str == null || str.length() == 0;
    }

    /** null, "" or only whitespace. */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isEquals(String a, String b) {
        // Two nulls compare equal; a null and any non-null string do not.
        return a == null ? b == null : a.equals(b);
    }

    /** "AABBCCDDEEFF" → "AA:BB:CC:DD:EE:FF" (a value that already has colons is kept). */
    public static String bluetoothMac(String bluetooth) {
        // A null comes back as null, and a value that already contains a colon comes back
        // unchanged, case included.
        if (bluetooth == null || bluetooth.contains(":")) {
            return bluetooth;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bluetooth.length(); i++) {
            // A colon goes before every even index after the first. An odd length leaves one
            // character alone at the end, so "ABC" becomes "AB:C".
            if (i > 0 && i % 2 == 0) {
                sb.append(':');
            }
            sb.append(bluetooth.charAt(i));
        }
        // Only the colon-less path is upper-cased.
        return sb.toString().toUpperCase();
    }
}
