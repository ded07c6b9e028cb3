/* Stand-in for the legacy HTTP name/value pair (com.ss.android.http.legacy.message.BasicNameValuePair). */
package com.ss.android.http.legacy.message;

/** One request parameter or header: a name and its value. */
public class BasicNameValuePair {
    private final String name;
    private final String value;

    public BasicNameValuePair(String name, String value) {
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BasicNameValuePair)) {
            return false;
        }
        BasicNameValuePair p = (BasicNameValuePair) o;
        return name.equals(p.name) && (value == null ? p.value == null : value.equals(p.value));
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return value == null ? name : name + "=" + value;
    }
}
