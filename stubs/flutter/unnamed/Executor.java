/* Stand-in for the engine's Dart executor: g is the binary messenger of the engine. */
package unnamed;

public class Executor {
    public final y g = new y();
}
