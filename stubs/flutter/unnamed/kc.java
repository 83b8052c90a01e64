/* Stand-in for the Flutter method-call result: keeps the one answer that the handler gives, a value
 * (b), an error (a) or not implemented (c). */
package unnamed;

public class kc {
    public boolean answered, notImplemented;
    public Object value;
    public String code, message;

    public void b(Object result) {
        value = result;
        answered = true;
    }

    public void a(String errorCode, String errorMessage, Object errorDetails) {
        code = errorCode;
        message = errorMessage;
        answered = true;
    }

    public void c() {
        notImplemented = true;
        answered = true;
    }
}
