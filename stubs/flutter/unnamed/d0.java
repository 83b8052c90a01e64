/* Stand-in for the Flutter method channel: q registers its handler on the messenger. */
package unnamed;

public class d0 {
    private final y messenger;
    private final String name;

    public d0(y messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void q(CallHandler handler) {
        messenger.handlers.put(name, handler);
    }
}
