/*
 * Drives MainActivity through the same host harness as the command-line start and checks the exact
 * text it prints for calls on the app's three channels. Before each test, `launch` starts a fresh
 * app, installs an empty keystore and reinstalls the device apps. Most checks go through `call`,
 * which yields "success <json>", "error <code> <message>" or "notImplemented", each after one
 * "started ..." line per activity the call opened. Tests that need a call left unanswered, or the
 * channel map itself, use `messenger.send` directly.
 */
package af.hamkar.hamkar_ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.DeviceApps;
import host.Start;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/** Launches the app as the start does and calls its channels with the start's input lines. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Activity activity;
    private BinaryMessenger messenger;

    @Before
    public void launch() throws Exception {
        activity = Start.launch();
        // The messenger belongs to this activity's engine; after the relaunch in
        // settingsAreStoredAndReadBack it still points at the first engine, which is why `call`
        // always goes through the current activity.
        messenger = Start.messenger(activity);
    }

    /**
     * Each activity opened for a result reads the next line of user. An empty user string makes
     * readLine give null, which Start treats as a cancel, so call(line) cancels every picker or
     * recognizer.
     */
    private String call(String line, String user) throws Exception {
        return Start.answer(activity, line, new BufferedReader(new StringReader(user)));
    }

    private String call(String line) throws Exception {
        return call(line, "");
    }

    /**
     * Strips the leading `success "` and the closing quote, e.g. `success "abc"` gives abc. This
     * works because Start turns JSON's escaped "\/" back into "/", which leaves Base64 text
     * intact.
     */
    private static String string(String answer) {
        return answer.substring("success \"".length(), answer.length() - 1);
    }

    /**
     * A new temp directory per file lets tests reuse a name, and that name is what the picker
     * reports.
     */
    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(Files.createTempDirectory("picked").toFile(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void launcherOpensMainActivityWithItsChannels() {
        assertTrue(activity instanceof MainActivity);
        // Set equality also proves that no other channel is registered.
        assertEquals(Set.of("hamkar/settings", "hamkar/device_key", "hamkar/native"),
                messenger.handlers.keySet());
    }

    @Test
    public void settingsAreStoredAndReadBack() throws Exception {
        assertEquals("success null", call("hamkar/settings set {\"key\":\"server_url\",\"value\":\"https://a.example\"}"));
        assertEquals("success \"https://a.example\"", call("hamkar/settings get {\"key\":\"server_url\"}"));
        // A get with no key reads server_url, the default key.
        assertEquals("success \"https://a.example\"", call("hamkar/settings get"));
        assertEquals("success \"\"", call("hamkar/settings get {\"key\":\"nothing\"}"));
        assertEquals("success null", call("hamkar/settings set {\"key\":\"theme\",\"value\":null}"));
        // Storing null reads back as an empty string, the same as a key that was never set.
        assertEquals("success \"\"", call("hamkar/settings get {\"key\":\"theme\"}"));
        assertEquals("success null", call("hamkar/settings set {\"value\":\"https://b.example\"}"));
        // The new launch runs in the same sandbox, so this checks that the setting outlives the
        // activity.
        activity = Start.launch();
        assertEquals("success \"https://b.example\"", call("hamkar/settings get {\"key\":\"server_url\"}"));
        assertEquals("notImplemented", call("hamkar/settings remove {\"key\":\"server_url\"}"));
    }

    @Test
    public void deviceKeySignsWithOneKey() throws Exception {
        String publicKey = string(call("hamkar/device_key publicKey"));
        // Two calls must give the same key, so the key is made once and then reused.
        assertEquals(publicKey, string(call("hamkar/device_key publicKey")));
        // The answer is an X.509 SubjectPublicKeyInfo in Base64 without line breaks.
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)));
        byte[] signature = Base64.decode(string(call("hamkar/device_key sign {\"message\":\"hello\"}")), Base64.NO_WRAP);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        for (String message : new String[]{"hello", "hullo"}) {
            verifier.initVerify(key);
            verifier.update(message.getBytes(StandardCharsets.UTF_8));
            // Only the exact signed text verifies: "hello" passes and "hullo" fails.
            assertEquals(message.equals("hello"), verifier.verify(signature));
        }
        verifier.initVerify(key);
        // No update runs after initVerify, so this proves that sign with no message signs the
        // empty message.
        assertTrue(verifier.verify(Base64.decode(string(call("hamkar/device_key sign")), Base64.NO_WRAP)));
    }

    @Test
    public void deviceKeyInfoDescribesTheKey() throws Exception {
        // The sdk value is the Robolectric SDK in use. Both hardware flags are false because the
        // stub keystore reports software keys and refuses StrongBox.
        assertEquals("success {\"model\":\"robolectric robolectric\",\"sdk\":35,\"secure_hardware\":false,\"strongbox\":false}",
                call("hamkar/device_key info"));
        assertEquals("notImplemented", call("hamkar/device_key delete"));
    }

    @Test
    public void deviceKeyReportsKeystoreFailures() throws Exception {
        // Removing the provider after launch makes every later keystore lookup fail.
        Security.removeProvider("AndroidKeyStore");
        assertEquals("error keystore java.security.KeyStoreException: AndroidKeyStore not found",
                call("hamkar/device_key publicKey"));
        // info still answers success, but with key_error in place of the hardware fields.
        JSONObject info = new JSONObject(call("hamkar/device_key info").substring("success ".length()));
        assertEquals(35, info.getInt("sdk"));
        assertTrue(info.getString("key_error").contains("AndroidKeyStore not found"));
        assertFalse(info.has("secure_hardware"));
    }

    @Test
    public void speechAnswersTheFirstCandidate() throws Exception {
        // The trailing null is the recognizer intent's empty data. The user line "salam" becomes
        // the only recognition result.
        assertEquals("started android.speech.action.RECOGNIZE_SPEECH host.speech null\nsuccess \"salam\"",
                call("hamkar/native speech {\"lang\":\"fa-IR\"}", "salam\n"));
        // An empty user line cancels, which answers success null rather than an error.
        assertEquals("started android.speech.action.RECOGNIZE_SPEECH host.speech null\nsuccess null",
                call("hamkar/native speech", "\n"));
        // Sent directly, the request gets no result, so it stays pending.
        messenger.send("hamkar/native", "speech", Map.of());
        for (String method : new String[]{"speech", "pickFile", "pickImage"}) {
            MethodChannel.Result busy = messenger.send("hamkar/native", method, Map.of());
            // While one request is pending, speech and both pickers answer busy at once, so they
            // share a single pending slot.
            assertEquals("busy", busy.code);
        }
    }

    @Test
    public void speechWithoutRecognizerIsUnavailable() throws Exception {
        shadowOf(activity.getPackageManager()).removeActivity(DeviceApps.recognizer);
        // The recognizer check happens before anything starts, so no started line appears.
        assertEquals("error unavailable No speech recognizer on this phone", call("hamkar/native speech"));
        // Losing the recognizer does not affect the document picker.
        assertEquals("started android.intent.action.OPEN_DOCUMENT host.documents null\nsuccess null",
                call("hamkar/native pickFile", "\n"));
    }

    @Test
    public void pickFileAnswersNameAndText() throws Exception {
        File text = file("notes.txt", "سلام\nhello".getBytes(StandardCharsets.UTF_8));
        // The text is decoded as UTF-8, and the newline comes back escaped as \n inside the JSON.
        assertEquals("started android.intent.action.OPEN_DOCUMENT host.documents null\nsuccess {\"name\":\"notes.txt\",\"text\":\"سلام\\nhello\"}",
                call("hamkar/native pickFile", text.getPath()));
        byte[] big = new byte[300000];
        Arrays.fill(big, (byte) 'a');
        String answer = call("hamkar/native pickFile", file("big.txt", big).getPath());
        // 300000 bytes of 'a' come back cut to their first 200000 characters.
        assertEquals(200000, new JSONObject(answer.substring(answer.indexOf("success ") + 8)).getString("text").length());
        MethodChannel.Result nameless = messenger.send("hamkar/native", "pickFile", Map.of());
        // Taking the started request lets receiveResult answer under its request code.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A file: URI instead of the documents app's content: URI.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        // The name is not taken from the URI's path, which ends in notes.txt.
        assertEquals("file.txt", ((Map<?, ?>) nameless.value).get("name"));
    }

    @Test
    public void pickImageCopiesIntoFilesDirAndDropsOlderAvatars() throws Exception {
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // Index 1 skips the started line and keeps the success line.
        String first = string(call("hamkar/native pickImage", file("a.png", image).getPath()).split("\n")[1]);
        String second = string(call("hamkar/native pickImage", file("b.png", image).getPath()).split("\n")[1]);
        File saved = new File(second);
        assertEquals(activity.getFilesDir(), saved.getParentFile());
        assertTrue(saved.getName().startsWith("avatar_"));
        assertArrayEquals(image, Files.readAllBytes(saved.toPath()));
        // Each pick saves under a new path and deletes the previous avatar.
        assertFalse(first.equals(second) || new File(first).exists());
        assertEquals("success \"" + activity.getFilesDir().getAbsolutePath() + "\"", call("hamkar/native filesDir"));
    }

    @Test
    public void openContactTriesItsCandidatesInOrder() throws Exception {
        // An empty url answers false without starting anything.
        assertEquals("success false", call("hamkar/native openContact {\"url\":\"\"}"));
        // With no Messenger app installed, the https link falls back to the browser.
        assertEquals("started android.intent.action.VIEW host.browser https://m.me/12345\nsuccess true",
                call("hamkar/native openContact {\"url\":\"https://m.me/12345\",\"messenger\":true}"));
        IntentFilter orca = DeviceApps.filter(Intent.ACTION_VIEW), web = DeviceApps.filter(Intent.ACTION_VIEW);
        orca.addDataScheme("fb-messenger");
        web.addDataScheme("https");
        DeviceApps.add(activity.getApplication(), new ComponentName("com.facebook.mlite", "com.facebook.mlite.Main"), web);
        DeviceApps.add(activity.getApplication(), new ComponentName("com.facebook.orca", "com.facebook.orca.Main"), orca);
        assertEquals("started android.intent.action.VIEW com.facebook.orca fb-messenger://user/12345\nsuccess true",
                call("hamkar/native openContact {\"url\":\"https://m.me/12345\",\"messenger\":true}"));
        // When nothing resolves a scheme, the answer is false and no started line appears.
        assertEquals("success false", call("hamkar/native openContact {\"url\":\"zzz:12345\"}"));
    }

    @Test
    public void shareStartsTheChooser() throws Exception {
        // The started line shows the shared text, hi, which the chooser's wrapped intent carries,
        // not its data.
        assertEquals("started android.intent.action.CHOOSER android hi\nsuccess true", call("hamkar/native share {\"text\":\"hi\"}"));
    }

    @Test
    public void openUrlAnswersWhetherAnAppTookIt() throws Exception {
        assertEquals("started android.intent.action.VIEW host.browser https://example.org/a\nsuccess true",
                call("hamkar/native openUrl {\"url\":\"https://example.org/a\"}"));
        // An unresolvable URL answers false rather than an error.
        assertEquals("success false", call("hamkar/native openUrl {\"url\":\"zzz:nothing\"}"));
        assertEquals("notImplemented", call("hamkar/native vibrate"));
    }
}
