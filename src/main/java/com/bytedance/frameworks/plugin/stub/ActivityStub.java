package com.bytedance.frameworks.plugin.stub;

import android.app.Activity;

/**
 * Host activities the stub-slot manager lends to plugin activities. The manifest declares each one
 * with its launch mode and stub process (first digit: process, second: slot).
 */
public class ActivityStub extends Activity {

    public static class Standard00 extends ActivityStub {
    }

    public static class Standard01 extends ActivityStub {
    }

    public static class SingleTop00 extends ActivityStub {
    }

    public static class SingleTask00 extends ActivityStub {
    }

    public static class SingleInstance00 extends ActivityStub {
    }

    public static class Standard10 extends ActivityStub {
    }

    public static class Standard11 extends ActivityStub {
    }

    public static class SingleTop10 extends ActivityStub {
    }

    public static class SingleTask10 extends ActivityStub {
    }

    public static class SingleInstance10 extends ActivityStub {
    }
}
