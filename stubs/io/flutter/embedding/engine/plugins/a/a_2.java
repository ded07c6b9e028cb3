/* Stand-in for the Flutter engine (not the engine): ActivityAware (short name plugins.a.a_2), a v2
 * plugin told when its engine gains and loses an activity. */
package io.flutter.embedding.engine.plugins.a;

public interface a_2 {
    void onAttachedToActivity(c_2 binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(c_2 binding);

    void onDetachedFromActivity();
}
