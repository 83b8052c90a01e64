/* Stand-in for the engine's binary messenger: routes a method call sent to a channel name to the
 * handler registered there and hands back the handler's answer. */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class y {
    public final Map<String, CallHandler> handlers = new HashMap<>();

    /** Sends method with arguments to the channel, as the Dart UI does; the answer may come later. */
    public kc send(String channel, String method, Map<String, Object> arguments) {
        kc result = new kc();
        CallHandler handler = handlers.get(channel);
        if (handler == null)
            result.c();
        else
            handler.onMethodCall(new Call(method, arguments), result);
        return result;
    }
}
