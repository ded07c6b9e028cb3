/*
 * Groups plugin attributes that form one circle so that they share a single check result. update
 * either spreads a failure to every member or, once no member is left unchecked, marks them all
 * matched or all unmatched together.
 */
package com.bytedance.frameworks.plugin.dependency;

import java.util.HashSet;
import java.util.Set;

public class Circular {
    public Set<PluginAttribute> mPluginAttributes = new HashSet<>();

    public void mergeCircular(Circular circular) {
        mPluginAttributes.addAll(circular.mPluginAttributes);
    }

    public void addNode(PluginAttribute pluginAttribute) {
        mPluginAttributes.add(pluginAttribute);
    }

    public boolean update(PluginAttribute pluginAttribute) {
        // An unmatched incoming attribute fails the whole group at once, whatever the members' own
        // flags are.
        if (pluginAttribute.mCheckFlag == PluginAttribute.CheckFlag.UNMATCHED) {
            for (PluginAttribute element : mPluginAttributes) {
                element.mCheckFlag = PluginAttribute.CheckFlag.UNMATCHED;
            }

            return false;
        }

        boolean matchFlag = true;

        for (PluginAttribute element : mPluginAttributes) {
            // The loop stops at the first unmatched member, so a NOTCHECK member after it does not
            // hold back the result. A NOTCHECK member seen first returns false and leaves all
            // flags unchanged.
            if (element.mCheckFlag == PluginAttribute.CheckFlag.UNMATCHED) {
                matchFlag = false;
                break;
            } else if (element.mCheckFlag == PluginAttribute.CheckFlag.NOTCHECK) {
                return false;
            }
        }

        PluginAttribute.CheckFlag flag = PluginAttribute.CheckFlag.UNMATCHED;
        if (matchFlag) {
            flag = PluginAttribute.CheckFlag.MATCHED;
        }
        for (PluginAttribute element : mPluginAttributes) {
            element.mCheckFlag = flag;
        }

        return matchFlag;
    }
}
