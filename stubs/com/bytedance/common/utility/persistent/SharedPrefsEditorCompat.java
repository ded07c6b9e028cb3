/* Stand-in for the utility library's SharedPreferences editor helper: writes the edit out in the background. */
package com.bytedance.common.utility.persistent;

import android.content.SharedPreferences;

public final class SharedPrefsEditorCompat {
    private SharedPrefsEditorCompat() {
    }

    public static void apply(SharedPreferences.Editor editor) {
        if (editor != null) {
            editor.apply();
        }
    }
}
