/*
 * Stand-in for the in-house router's intent wrapper (see SmartRouter): a copy of the intent that
 * also answers extra look-ups from its data URI's query parameters, so a screen opened through a
 * link (scheme://host/path?key=value) reads "key" as it would read an extra. A real extra wins.
 */
package com.bytedance.router;

import android.content.Intent;
import android.net.Uri;

public class SmartIntent extends Intent {

    public SmartIntent(Intent original) {
        super(original);
    }

    /** The link's query parameter of that name, or null (also for links that carry no query). */
    private String queryParameter(String name) {
        Uri data = getData();
        if (data == null || !data.isHierarchical()) {
            return null;
        }
        return data.getQueryParameter(name);
    }

    @Override
    public String getStringExtra(String name) {
        String value = super.getStringExtra(name);
        return value != null || hasExtra(name) ? value : queryParameter(name);
    }

    @Override
    public boolean getBooleanExtra(String name, boolean defaultValue) {
        if (hasExtra(name)) {
            return super.getBooleanExtra(name, defaultValue);
        }
        String value = queryParameter(name);
        if (value == null) {
            return defaultValue;
        }
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    @Override
    public int getIntExtra(String name, int defaultValue) {
        if (hasExtra(name)) {
            return super.getIntExtra(name, defaultValue);
        }
        try {
            String value = queryParameter(name);
            return value != null ? Integer.parseInt(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public long getLongExtra(String name, long defaultValue) {
        if (hasExtra(name)) {
            return super.getLongExtra(name, defaultValue);
        }
        try {
            String value = queryParameter(name);
            return value != null ? Long.parseLong(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
