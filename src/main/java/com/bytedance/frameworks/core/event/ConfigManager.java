package com.bytedance.frameworks.core.event;

import org.json.JSONObject;

/**
 * Server-side page settings per screen name (page config and dimension exposure). The app has no
 * source for such settings, so every screen reads as having none.
 */
final class ConfigManager {
    private static final ConfigManager sInstance = new ConfigManager();

    static ConfigManager getInstance() {
        return sInstance;
    }

    JSONObject getPageConfig(String screenName) {
        return null;
    }

    JSONObject getDimExposed(String screenName) {
        return null;
    }
}
