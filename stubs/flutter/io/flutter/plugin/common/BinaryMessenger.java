/* Stand-in for the engine's binary messenger: routes a method call sent to a channel name to the
 * handler registered there and hands back the handler's answer. */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    public final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /** Sends method with arguments to the channel, as the Dart UI does; the answer may come later. */
    public MethodChannel.Result send(String channel, String method, Map<String, Object> arguments) {
        MethodChannel.Result result = new MethodChannel.Result();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null)
            result.notImplemented();
        else
            handler.onMethodCall(new MethodCall(method, arguments), result);
        return result;
    }
}
