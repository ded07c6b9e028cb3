/*
 * Holds one screen visit: its name and id, optional context maps, the previous screen, the
 * referer, and enter and leave times, and turns that visit into JSON with toJson. Builder gathers
 * the same fields and build copies them into a new record. EventQueue reads screen_id, session_id
 * and leave_time to update a stored screen when a leave event arrives.
 */
package com.bytedance.frameworks.core.event;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 屏幕记录对象
 */
public class ScreenRecord {
    final String screen_name;
    final String screen_id;
    //screen context
    Map<String, String> context;
    // prev screen
    String prev_screen_id;
    String prev_screen_name;
    Map<String, String> prev_screen_context;
    // referer
    Map<String, String> referer_context;
    // 跳转时间
    long enter_time;
    long leave_time;
    // 离线上报session信息
    transient long session_id;

    public ScreenRecord(String screen_name) {
        this(screen_name, null);
    }

    /**
     * Both public constructors end up here, so ScreenRecord(name) always gets a screen id from
     * Utils.generateScreenId().
     */
    public ScreenRecord(String screen_name, String screen_id) {
        this.screen_id = TextUtils.isEmpty(screen_id) ? Utils.generateScreenId() : screen_id;
        this.screen_name = screen_name;
    }

    @Override
    public String toString() {
        return "ScreenRecord{" +
                "screen_id='" + screen_id + '\'' +
                ", screen_name='" + screen_name + '\'' +
                ", context=" + context +
                ", prev_screen_id='" + prev_screen_id + '\'' +
                ", prev_screen_name='" + prev_screen_name + '\'' +
                ", prev_screen_context=" + prev_screen_context +
                ", referer_context=" + referer_context +
                ", enter_time=" + enter_time +
                ", leave_time=" + leave_time +
                ", session_id=" + session_id +
                '}';
    }

    /**
     * Every context map is written only when its converted object has entries, so an empty map
     * leaves its key out. Enter and leave times are written only when positive, so the default 0
     * means the key is absent.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        Utils.putJsonObject(json, "screen_id", screen_id);
        Utils.putJsonObject(json, "screen_name", screen_name);
        JSONObject context = Utils.map2JsonObject(this.context);
        if (context != null && context.length() > 0) {
            Utils.putJsonObject(json, "context", context);
        }

        Utils.putJsonObject(json, "prev_screen_id", prev_screen_id);
        Utils.putJsonObject(json, "prev_screen_name", prev_screen_name);
        JSONObject prevScreenContext = Utils.map2JsonObject(prev_screen_context);
        if (prevScreenContext != null && prevScreenContext.length() > 0) {
            Utils.putJsonObject(json, "prev_screen_context", prevScreenContext);
        }

        JSONObject refererContext = Utils.map2JsonObject(referer_context);
        if (refererContext != null && refererContext.length() > 0) {
            Utils.putJsonObject(json, "referer_context", refererContext);
        }

        if (enter_time > 0) {
            Utils.putJsonObject(json, "enter_time", enter_time);
        }

        if (leave_time > 0) {
            Utils.putJsonObject(json, "leave_time", leave_time);
        }
        return json;
    }

    /**
     * Map fields are stored by reference and build hands the same references to the record, so
     * adding entries through the builder after build also changes that record's maps.
     */
    public static final class Builder {
        String screen_id;
        String screen_name;
        Map<String, String> context;
        String prev_screen_id;
        String prev_screen_name;
        Map<String, String> prev_screen_context;
        Map<String, String> referer_context;
        long enter_time;
        long leave_time;
        transient long session_id;


        public Builder setScreenId(String screen_id) {
            this.screen_id = screen_id;
            return this;
        }

        public Builder setScreenName(String screen_name) {
            this.screen_name = screen_name;
            return this;
        }

        public Builder setContext(Map<String, String> context) {
            this.context = context;
            return this;
        }

        /**
         * The map is created only when none is set yet; after setContext, the pairs go into the
         * map the caller passed in.
         */
        public Builder addContext(String... pairs) {
            if (context == null) {
                context = new HashMap<>();
            }
            Utils.putMap(context, pairs);
            return this;
        }

        public Builder setPrevScreenId(String prev_screen_id) {
            this.prev_screen_id = prev_screen_id;
            return this;
        }

        public Builder setPrevScreenName(String prev_screen_name) {
            this.prev_screen_name = prev_screen_name;
            return this;
        }

        public Builder setPrevScreenContext(Map<String, String> prev_screen_context) {
            this.prev_screen_context = prev_screen_context;
            return this;
        }

        public Builder addPrevScreenContext(String... pairs) {
            // This is the same lazy creation as addContext: pairs are added to any map that
            // setPrevScreenContext supplied.
            if (prev_screen_context == null) {
                prev_screen_context = new HashMap<>();
            }
            Utils.putMap(prev_screen_context, pairs);
            return this;
        }

        public Builder setRefererContext(Map<String, String> referer_context) {
            this.referer_context = referer_context;
            return this;
        }

        public Builder addRefererContext(String... pairs) {
            // This is the same lazy creation as addContext: pairs are added to any map that
            // setRefererContext supplied.
            if (referer_context == null) {
                referer_context = new HashMap<>();
            }
            Utils.putMap(referer_context, pairs);
            return this;
        }

        public Builder setEnterTime(long enter_time) {
            this.enter_time = enter_time;
            return this;
        }

        public Builder setLeaveTime(long leave_time) {
            this.leave_time = leave_time;
            return this;
        }

        public Builder setSessionId(long session_id) {
            this.session_id = session_id;
            return this;
        }

        /**
         * A null or empty screen_id here gets a generated id through the constructor.
         */
        public ScreenRecord build() {
            ScreenRecord sr = new ScreenRecord(screen_name, screen_id);
            sr.context = context;
            sr.prev_screen_id = prev_screen_id;
            sr.prev_screen_name = prev_screen_name;
            sr.prev_screen_context = prev_screen_context;
            sr.referer_context = referer_context;
            sr.enter_time = enter_time;
            sr.leave_time = leave_time;
            // A session id of zero or less is not copied, so setSessionId(-1) leaves the record at
            // its default 0.
            if (session_id > 0) {
                sr.session_id = session_id;
            }
            return sr;
        }
    }
}
