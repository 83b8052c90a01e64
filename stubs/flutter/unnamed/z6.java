/* Stand-in for the Flutter engine: c holds the part that owns the messenger. */
package unnamed;

public class z6 {
    public final Executor c = new Executor();
}
