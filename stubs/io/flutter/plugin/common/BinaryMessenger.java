// Stand-in for the Flutter embedding (the Dart side is absent): messages go straight to the handlers, without codecs.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** Dart's side: calls a method on a channel; an unknown channel or method answers notImplemented. */
    void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result);

    /** Dart's side: starts listening to an event channel. */
    void listen(String channel, Object arguments, EventChannel.EventSink sink);
}
