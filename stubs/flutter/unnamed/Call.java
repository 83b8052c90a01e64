/* Stand-in for the Flutter method call: a is the method name, a(name) one of its arguments. */
package unnamed;

import java.util.Map;

public class Call {
    public final String a;
    private final Map<String, Object> arguments;

    public Call(String method, Map<String, Object> arguments) {
        a = method;
        this.arguments = arguments;
    }

    public Object a(String name) {
        return arguments == null ? null : arguments.get(name);
    }
}
