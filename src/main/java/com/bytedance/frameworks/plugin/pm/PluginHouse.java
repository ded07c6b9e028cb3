package com.bytedance.frameworks.plugin.pm;

import android.text.TextUtils;

import com.bytedance.frameworks.plugin.dependency.PluginAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The plugins the host knows, one attribute per package, in configuration order. The object itself
 * is the lock callers take for compound changes; single calls are synchronized here too.
 * iterator() walks a snapshot, so it never fails while the house changes.
 */
public class PluginHouse implements Iterable<PluginAttribute> {

    private final LinkedHashMap<String, PluginAttribute> mAttributes = new LinkedHashMap<>();

    public synchronized void clear() {
        mAttributes.clear();
    }

    public synchronized void addAll(Collection<PluginAttribute> attributes) {
        if (attributes == null) {
            return;
        }
        for (PluginAttribute attribute : attributes) {
            if (attribute != null && !TextUtils.isEmpty(attribute.mPackageName)
                    && !mAttributes.containsKey(attribute.mPackageName)) {
                mAttributes.put(attribute.mPackageName, attribute);
            }
        }
    }

    /**
     * The attributes whose plugin type shares a bit with the flag: 4 selects the plugins needed at
     * startup (handled on the calling thread), 3 the bundled (1) and downloaded (2) ones.
     */
    public synchronized List<PluginAttribute> getPluginAttributes(int flag) {
        List<PluginAttribute> result = new ArrayList<>();
        for (PluginAttribute attribute : mAttributes.values()) {
            if ((attribute.mPluginType & flag) != 0) {
                result.add(attribute);
            }
        }
        return result;
    }

    @Override
    public synchronized Iterator<PluginAttribute> iterator() {
        return new ArrayList<>(mAttributes.values()).iterator();
    }

    public synchronized PluginAttribute get(String packageName) {
        return packageName == null ? null : mAttributes.get(packageName);
    }

    /** The plugin marked as king (the one others are measured against), or null. */
    public synchronized PluginAttribute getKingPluginAttributes() {
        for (PluginAttribute attribute : mAttributes.values()) {
            if (attribute.mPluginKing) {
                return attribute;
            }
        }
        return null;
    }

    /** Puts the attribute in place of any entry of the same package. */
    public synchronized void forceAdd(PluginAttribute attribute) {
        if (attribute != null && !TextUtils.isEmpty(attribute.mPackageName)) {
            mAttributes.put(attribute.mPackageName, attribute);
        }
    }

    public synchronized PluginAttribute remove(String packageName) {
        return packageName == null ? null : mAttributes.remove(packageName);
    }

    public synchronized boolean isEmpty() {
        return mAttributes.isEmpty();
    }

    /**
     * Takes the chosen versions of configured packages: each replaces the configured entry after
     * taking the configuration's values it lacks. Packages that are not configured are ignored.
     * (Runs for flag 4 and then flag 3; a plugin in both keeps what the first round chose.)
     */
    public synchronized void mergeAll(List<PluginAttribute> chosen) {
        if (chosen == null) {
            return;
        }
        for (PluginAttribute attribute : chosen) {
            if (attribute == null) {
                continue;
            }
            PluginAttribute configured = mAttributes.get(attribute.mPackageName);
            // An entry already being installed or past that is kept as it is.
            if (configured == null || configured.mLifeCycle != PluginAttribute.LifeCycle.NONE) {
                continue;
            }
            if (configured != attribute) {
                attribute.copyIfMissing(configured);
                if (configured.mLoadSign != null) {
                    attribute.mLoadSign = configured.mLoadSign;
                }
                mAttributes.put(attribute.mPackageName, attribute);
            }
        }
    }
}
