/*
 * Parses a version string of the form major.minor.patch, with an optional "-" pre-release list and
 * an optional "+" build list, keeps the original text for printing, and orders versions. Callers
 * create instances only through parse, which turns any construction failure into
 * InvalidDartVersionException. compareTo orders by the three numbers, then by the pre-release and
 * build suffixes. compareWithoutPostfix and isValid look only at the three numbers, so a range
 * check ignores suffixes.
 */
package com.bytedance.flutter.dynamicart.manage;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DartVersion implements Comparable<DartVersion> {
    /**
     * The pattern is anchored. Groups 1 to 3 are the numbers, group 5 is the text after "-" and
     * group 8 is the text after "+"; the constructor reads no other group. For "1.2.3-beta.1+exp",
     * group 5 is "beta.1" and group 8 is "exp".
     */
    private static final String VERSION_REGEX =
            "^(\\d+)\\.(\\d+)\\.(\\d+)(-([0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*))?(\\+([0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*))?$";

    private final int major;
    private final int minor;
    private final int patch;
    /**
     * Null when the string has no "-" part, because an unmatched optional group yields null.
     */
    private final String preRelease;
    private final String build;

    /**
     * The original input, returned unchanged by toString.
     */
    private final String text;

    /**
     * Catches every exception from the constructor, such as a null text, a string that does not
     * match, or numbers too large for int, e.g. "99999999999.0.0".
     */
    public static DartVersion parse(String text) throws InvalidDartVersionException {
        try {
            return new DartVersion(text);
        } catch (Exception e) {
            throw new InvalidDartVersionException(text);
        }
    }

    private DartVersion(String text) {
        this.text = text;
        Pattern p = Pattern.compile(VERSION_REGEX);
        Matcher m = p.matcher(text);
        // Because the pattern is anchored with ^ and $, find succeeds only when the whole string
        // matches, so "1.2" and "v1.2.3" are rejected here.
        if (!m.find()) {
            throw new IllegalArgumentException();
        }
        this.major = Integer.parseInt(m.group(1));
        this.minor = Integer.parseInt(m.group(2));
        this.patch = Integer.parseInt(m.group(3));
        this.preRelease = m.group(5);
        this.build = m.group(8);
    }

    /**
     * Compares only major, minor and patch, returning -1, 0 or 1, so "1.2.3-beta" and "1.2.3+7"
     * compare as equal.
     */
    public int compareWithoutPostfix(@NonNull DartVersion o) {
        if (this.major != o.major) {
            return compareInt(this.major, o.major);
        } else if (this.minor != o.minor) {
            return compareInt(this.minor, o.minor);
        } else if (this.patch != o.patch) {
            return compareInt(this.patch, o.patch);
        } else {
            return 0;
        }
    }

    @Override
    public int compareTo(@NonNull DartVersion o) {
        if (this.major != o.major) {
            return compareInt(this.major, o.major);
        } else if (this.minor != o.minor) {
            return compareInt(this.minor, o.minor);
        } else if (this.patch != o.patch) {
            return compareInt(this.patch, o.patch);
        } else {
            if (!this.isPreRelease() && o.isPreRelease()) {
                return 1;
            } else if (!o.isPreRelease() && this.isPreRelease()) {
                return -1;
            } else {
                int res = compareLists(this.preRelease, o.preRelease);
                if (res != 0) {
                    return res;
                }
                if (!this.isBuild() && o.isBuild()) {
                    return -1;
                }
                if (!o.isBuild() && this.isBuild()) {
                    return 1;
                }
                return compareLists(this.build, o.build);
            }
        }
    }

    private boolean isPreRelease() {
        // TextUtils.isEmpty treats both null, from an unmatched group, and "" as absent.
        return !TextUtils.isEmpty(this.preRelease);
    }

    private boolean isBuild() {
        return !TextUtils.isEmpty(this.build);
    }

    /**
     * Maps null to "" and walks both strings one character at a time, skipping equal characters.
     * At the first difference, a digit sorts below a non-digit, and two digits or two non-digits
     * give the sign of their character difference. "alpha" vs "alpha.1" is negative because the
     * first string ends first, and "1" vs "a" gives -1.
     */
    private int compareLists(String text0, String text1) {
        if (text0 == null) {
            text0 = "";
        }
        if (text1 == null) {
            text1 = "";
        }
        int i = 0;
        while (i < Math.max(text0.length(), text1.length())) {
            Character c0 = i < text0.length() ? text0.charAt(i) : null;
            Character c1 = i < text1.length() ? text1.charAt(i) : null;
            // Reached only while text1 still has characters, so a string that is a prefix of the
            // other is the smaller one.
            if (c0 == null) {
                return -1;
            }
            if (c1 == null) {
                return 1;
            }
            if (c0.equals(c1)) {
                i++;
                continue;
            }
            if (Character.isDigit(c0)) {
                if (Character.isDigit(c1)) {
                    return c0.compareTo(c1);
                } else {
                    return -1;
                }
            } else {
                if (Character.isDigit(c1)) {
                    return 1;
                } else {
                    return c0.compareTo(c1);
                }
            }
        }
        return 0;
    }

    private static int compareInt(int a, int b) {
        return a < b ? -1 : a == b ? 0 : 1;
    }

    @Override
    public String toString() {
        return this.text;
    }

    /**
     * A null bound means no limit on that side. Both bounds are inclusive and ignore suffixes, so
     * 1.2.3-beta lies within [1.2.3, 1.2.3].
     */
    public boolean isValid(DartVersion minVersion, DartVersion maxVersion) {
        if (minVersion != null) {
            if (this.compareWithoutPostfix(minVersion) < 0) {
                return false;
            }
        }
        if (maxVersion != null) {
            if (this.compareWithoutPostfix(maxVersion) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The message carries the rejected text.
     */
    public static class InvalidDartVersionException extends Exception {
        public InvalidDartVersionException(String text) {
            super("Invalid dart version code: " + text);
        }
    }
}
