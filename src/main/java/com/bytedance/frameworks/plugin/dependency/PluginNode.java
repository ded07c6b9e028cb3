/*
 * Holds every candidate version of one plugin package, in the order mergeAndSort built, and picks
 * the first version that passes PluginHelper.check, deleting the files of all versions after it.
 */
package com.bytedance.frameworks.plugin.dependency;

import java.util.ArrayList;
import java.util.List;

public class PluginNode {

    public List<PluginAttribute> mVersionList;

    /**
     * Versions before the chosen one that fail check are kept on disk. The result is null, with
     * nothing deleted, when no version matches.
     */
    public PluginAttribute getCanLoadPlugin(List<PluginAttribute> hostPlugins, List<PluginNode> depends, PluginAttribute last, DeleteCallback callback) {
        PluginAttribute pluginAttribute = null;

        for (PluginAttribute attribute : mVersionList) {
            if (pluginAttribute == null) {
                PluginHelper.getInstance().check(attribute, hostPlugins, depends, last, new ArrayList<PluginAttribute>(1), new ArrayList<Circular>(1));
                if (attribute.mCheckFlag == PluginAttribute.CheckFlag.MATCHED) {
                    pluginAttribute = attribute;
                }
            } else if (callback != null) {
                callback.delete(attribute.mPluginPath);
            }
        }
        return pluginAttribute;
    }

    public interface DeleteCallback {
        void delete(String path);
    }
}
