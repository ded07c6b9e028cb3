package com.ss.android.saveu.patch;

import org.json.JSONArray;

/** Hooks through which the module settings answer reaches the hot-fix side. */
public class ModuleConfigHook {

    public interface IPatchHook {
        /** The {@code data.patch} array of the module settings answer. */
        void remotePatchInfos(JSONArray patchInfos);
    }
}
