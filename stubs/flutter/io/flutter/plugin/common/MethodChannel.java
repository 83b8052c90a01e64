/* Stand-in for the Flutter method channel: setMethodCallHandler registers its handler on the
 * messenger, and Result keeps the one answer that the handler gives. */
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer: a value (success), an error or not implemented. */
    public static class Result {
        public boolean answered, notImplemented;
        public Object value;
        public String code, message;

        public void success(Object result) {
            value = result;
            answered = true;
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            answered = true;
        }

        public void notImplemented() {
            notImplemented = true;
            answered = true;
        }
    }
}
