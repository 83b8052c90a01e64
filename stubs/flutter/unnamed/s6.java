/* Stand-in for the Flutter embedding's activity: onCreate creates the engine and hands it to
 * configureFlutterEngine, as the real one does before the Dart UI starts. */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class s6 extends Activity {
    public z6 engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new z6();
        configureFlutterEngine(engine);
    }

    public void configureFlutterEngine(z6 flutterEngine) {
    }
}
