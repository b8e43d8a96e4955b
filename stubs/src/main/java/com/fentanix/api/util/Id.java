// Stands in for the content repository server's client API: the GUID identifier of a repository object.
package com.fentanix.api.util;

import java.util.UUID;

public final class Id implements Comparable, java.io.Serializable {

    public static final Id ZERO_ID = new Id("{00000000-0000-0000-0000-000000000000}");

    private final String value;

    public Id(String id) {
        if (!isId(id)) {
            throw new IllegalArgumentException("Not an Id: " + id);
        }
        String s = id.trim();
        if (s.startsWith("{")) {
            s = s.substring(1, s.length() - 1);
        }
        value = "{" + s.toUpperCase() + "}";
    }

    public static Id createId() {
        return new Id(UUID.randomUUID().toString());
    }

    /** True for a GUID, with or without braces. */
    public static boolean isId(String s) {
        if (s == null) {
            return false;
        }
        s = s.trim();
        if (s.startsWith("{") && s.endsWith("}")) {
            s = s.substring(1, s.length() - 1);
        }
        if (s.length() != 36) {
            return false;
        }
        for (int i = 0; i < 36; i++) {
            char c = s.charAt(i);
            if (i == 8 || i == 13 || i == 18 || i == 23) {
                if (c != '-') {
                    return false;
                }
            } else if (Character.digit(c, 16) < 0) {
                return false;
            }
        }
        return true;
    }

    public int compareTo(Object o) {
        return value.compareTo(((Id) o).value);
    }

    public int compareTo(Id other) {
        return value.compareTo(other.value);
    }

    public boolean equals(Object o) {
        return o instanceof Id && ((Id) o).value.equals(value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value;
    }
}
