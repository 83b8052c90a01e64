/* Stand-in for the Flutter method-call handler that a channel registers. */
package unnamed;

public interface CallHandler {
    void onMethodCall(Call call, kc result);
}
