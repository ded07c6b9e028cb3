/* Stand-in for the Flutter engine (not the engine): FlutterRunArguments (a = bundle path,
 * b = entrypoint, c = library path). */
package io.flutter.view;

public class d_2 {
    public String a;
    public String b;
    public String c;
}
