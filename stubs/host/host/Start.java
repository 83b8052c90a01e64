/* The start: plays the host's part, as the Flutter engine and the Dart UI would. It runs the app
 * under Robolectric, launches it through the manifest's launcher intent and prints the activity it
 * opened, then reads calls from standard input, one a line: <channel> <method> [JSON arguments].
 * It sends each through the engine's messenger, prints a line for each activity the call started
 * (reading the next input line as what the user does there, when it was started for a result) and
 * then the answer: success <value as JSON>, error <code> <message> or notImplemented. */
package host;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public final class Start {
    public static void main(String[] args) {
        org.junit.runner.Result run = JUnitCore.runClasses(Session.class);
        for (Failure failure : run.getFailures())
            System.err.println(failure.getTrace());
        System.exit(run.wasSuccessful() ? 0 : 1);
    }

    /** The session with the app, run by JUnit so that Robolectric builds its sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Activity activity = launch();
            System.out.println("opened " + activity.getClass().getName() + " with channels "
                    + new TreeSet<>(messenger(activity).handlers.keySet()));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
            for (String line; (line = in.readLine()) != null; )
                if (!line.isBlank())
                    System.out.println(answer(activity, line, in));
        }
    }

    /** Installs the device's keystore and apps, then opens the app's launcher activity. */
    public static Activity launch() throws Exception {
        AndroidKeyStore.install();
        Application app = RuntimeEnvironment.getApplication();
        DeviceApps.install(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launcher).setup().get();
    }

    /** The messenger of the app's Flutter engine, which the Dart UI calls the channels through. */
    public static BinaryMessenger messenger(Activity activity) {
        return ((FlutterActivity) activity).getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** What the start prints for one input line; user gives what the user does in a started app. */
    public static String answer(Activity activity, String line, BufferedReader user) throws Exception {
        String[] parts = line.trim().split("\\s+", 3);
        Map<String, Object> arguments = new HashMap<>();
        try {
            if (parts.length < 2)
                throw new JSONException("expected <channel> <method> [JSON arguments]");
            JSONObject json = new JSONObject(parts.length > 2 ? parts[2] : "{}");
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                arguments.put(key, json.isNull(key) ? null : json.get(key));
            }
        } catch (JSONException e) {
            return "error input " + e.getMessage();
        }
        MethodChannel.Result result = messenger(activity).send(parts[0], parts[1], arguments);
        StringBuilder out = new StringBuilder();
        for (IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            out.append(describe(activity, started.intent)).append('\n');
            if (started.requestCode >= 0)
                act(activity, started.intent, user.readLine());
        }
        for (int i = 0; i < 500 && !result.answered; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!result.answered)
                Thread.sleep(10);
        }
        if (!result.answered)
            return out + "error timeout no answer";
        if (result.notImplemented)
            return out + "notImplemented";
        if (result.code != null)
            return out + "error " + result.code + " " + result.message;
        Object value = result.value;
        String json = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(JSONObject.wrap(value));
        return out + "success " + json.replace("\\/", "/");
    }

    /** A line for a started activity: its action, the package that took it and its data. */
    private static String describe(Activity activity, Intent intent) {
        ResolveInfo info = activity.getPackageManager().resolveActivity(intent, 0);
        Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        return "started " + intent.getAction() + " " + info.activityInfo.packageName + " "
                + (shared != null ? shared.getStringExtra(Intent.EXTRA_TEXT) : intent.getDataString());
    }

    /** Hands back what the user did in the app started for a result; an empty line cancels. */
    private static void act(Activity activity, Intent request, String done) {
        Intent data = new Intent();
        if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(request.getAction()))
            data.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(String.valueOf(done))));
        else
            data.setData(DeviceApps.document(new File(String.valueOf(done))));
        boolean cancelled = done == null || done.isEmpty();
        shadowOf(activity).receiveResult(request, cancelled ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                cancelled ? null : data);
    }
}
