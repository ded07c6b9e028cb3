package com.bytedance.frameworks.plugin.pm;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.frameworks.plugin.dependency.PluginAttribute;
import com.bytedance.frameworks.plugin.util.IOUtils;
import com.bytedance.frameworks.plugin.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The plugins the host is configured for. The host's own {@code assets/plugin.dps} (the file
 * PluginHelper.checkHostVersion reads for the accepted version ranges) lists them under
 * {@code dependOnPlugins}; besides packageName and the range, an entry may carry
 * {@code pluginName} (the file under lib/armeabi/ of the host apk for a bundled plugin),
 * {@code pluginType} (bits: 1 bundled, 2 downloaded, 4 needed at startup; default 1 when bundled,
 * else 2) and {@code loadSign} (RIGHTNOW or ONDEMAND, default RIGHTNOW).
 */
public final class PluginConfig {
    public static final String NAME_DPS = "plugin.dps";

    private PluginConfig() {
    }

    public static Collection<PluginAttribute> parse(Context context) {
        Collection<PluginAttribute> result = new ArrayList<>();
        String text;
        try (InputStream in = context.getAssets().open(NAME_DPS)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOUtils.copyStream(in, out);
            text = out.toString("UTF-8");
        } catch (Exception e) {
            Logger.d("no plugin config: " + e);
            return result;
        }
        try {
            JSONArray plugins = new JSONObject(text).optJSONArray("dependOnPlugins");
            for (int i = 0; plugins != null && i < plugins.length(); i++) {
                JSONObject item = plugins.optJSONObject(i);
                if (item == null || TextUtils.isEmpty(item.optString("packageName"))) {
                    continue;
                }
                PluginAttribute attribute = new PluginAttribute();
                attribute.mPackageName = item.optString("packageName");
                attribute.mPluginName = item.optString("pluginName", null);
                attribute.mPluginType = item.optInt("pluginType", TextUtils.isEmpty(attribute.mPluginName) ? 2 : 1);
                attribute.mLoadSign = "ONDEMAND".equalsIgnoreCase(item.optString("loadSign"))
                        ? PluginAttribute.LoadSign.ONDEMAND : PluginAttribute.LoadSign.RIGHTNOW;
                result.add(attribute);
            }
        } catch (Exception e) {
            Logger.e("bad plugin config: " + e);
        }
        return result;
    }
}
