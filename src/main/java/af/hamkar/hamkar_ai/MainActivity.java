/*
 * Exposes Android services to the engine passed to configureFlutterEngine through three handlers,
 * registered under hamkar/settings, hamkar/device_key and hamkar/native, each choosing its action
 * from the method string in call.method. Settings are plain strings kept in one SharedPreferences
 * file.
 * Device-key calls run on a worker thread against a single EC signing key in the Android keystore;
 * deviceKey creates that key on first use and reuses it afterwards. The speech, file and image
 * calls launch another activity and park their result object in pending, so only one of them can
 * be outstanding at a time; onActivityResult later takes that object, clears pending and answers
 * it. The remaining native calls answer at once.
 */
package af.hamkar.hamkar_ai;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.speech.RecognizerIntent;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public final class MainActivity extends FlutterActivity {
    /**
     * Request codes passed to startActivityForResult. onActivityResult uses them both to ignore
     * unrelated results and to choose how to decode the returned Intent.
     */
    private final int reqSpeech = 7101;
    private final int reqFile = 7102;
    private final int reqImage = 7103;
    /**
     * Alias of the signing key in the Android keystore. Changing it makes deviceKey create a fresh
     * key, so previously published public keys and signatures would no longer match.
     */
    private final String deviceKeyAlias = "hamkar_device_key_v1";
    /**
     * Result object of the one outstanding activity launch, or null when nothing is waiting. It is
     * set just before startActivityForResult and cleared either in onActivityResult or when the
     * launch throws.
     */
    private MethodChannel.Result pending;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Private mode, so only this app reads these settings.
        SharedPreferences settings = getSharedPreferences("hamkar_settings", MODE_PRIVATE);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();

        new MethodChannel(messenger, "hamkar/settings").setMethodCallHandler(
                (call, result) -> {
                    if (call.method.equals("get")) {
                        String key = call.argument("key");
                        // A missing key falls back to server_url and a missing stored value to an
                        // empty string, so get never answers null. For example, get with no key
                        // returns the stored server_url, or "" if none was saved.
                        String value = settings.getString(key != null ? key : "server_url", "");
                        result.success(value != null ? value : "");
                    } else if (call.method.equals("set")) {
                        SharedPreferences.Editor editor = settings.edit();
                        String key = call.argument("key");
                        String value = call.argument("value");
                        // set mirrors get: with no key it writes server_url, and a null value is
                        // stored as "". apply() updates memory at once but writes to disk
                        // asynchronously, so the answer below can precede the disk write.
                        editor.putString(key != null ? key : "server_url", value != null ? value : "").apply();
                        result.success(null);
                    } else {
                        result.notImplemented();
                    }
                });

        new MethodChannel(messenger, "hamkar/device_key").setMethodCallHandler(
                (call, result) -> {
                    // Handler on the main looper; the result object is answered only through
                    // Runnables posted here, never directly from the worker thread.
                    Handler main = new Handler(Looper.getMainLooper());
                    // Keystore work runs off the main thread; results are posted back to it.
                    new Thread(() -> {
                        try {
                            Object value;
                            switch (call.method) {
                                case "publicKey":
                                    // The public key goes out as its X.509 encoding from
                                    // getEncoded, in Base64 without line breaks.
                                    value = Base64.encodeToString(
                                            deviceKey().getPublic().getEncoded(),
                                            Base64.NO_WRAP);
                                    break;
                                case "sign":
                                    String message = call.argument("message");
                                    // A missing message is signed as the empty string; the
                                    // bytes signed are the message's UTF-8 encoding.
                                    if (message == null)
                                        message = "";
                                    // The key is authorized only for the SHA-256 digest (see
                                    // generateDeviceKey), so this algorithm name must keep that
                                    // digest for signing to succeed.
                                    Signature signature = Signature.getInstance(
                                            "SHA256withECDSA");
                                    signature.initSign(deviceKey().getPrivate());
                                    signature.update(message.getBytes(StandardCharsets.UTF_8));
                                    // sign() yields a DER-encoded ECDSA signature, which is
                                    // returned in Base64 without line breaks.
                                    value = Base64.encodeToString(
                                            signature.sign(), Base64.NO_WRAP);
                                    break;
                                case "info":
                                    // keyInfo does not throw for key problems; it reports them
                                    // inside the map under key_error.
                                    value = keyInfo();
                                    break;
                                default:
                                    // Unknown methods return before the success post below, so
                                    // exactly one answer is posted per call.
                                    main.post(() -> result.notImplemented());
                                    return;
                            }
                            // value is assigned in several branches, so it is copied into a final
                            // local that the posted lambda can capture.
                            final Object finalValue = value;
                            main.post(() -> result.success(finalValue));
                        } catch (Exception e) {
                            // Any failure, including keystore or signature errors, is reported
                            // with the code keystore and the exception's toString as the message.
                            main.post(() -> result.error("keystore", e.toString(), null));
                        }
                    }).start();
                });

        new MethodChannel(messenger, "hamkar/native").setMethodCallHandler(
                (call, result) -> {
                    switch (call.method) {
                        case "speech": {
                            // Each launching case refuses a second request with code busy while
                            // pending holds an earlier one, because onActivityResult can hand back
                            // only one stored result.
                            if (pending != null) {
                                result.error("busy", "busy", null);
                                break;
                            }
                            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                            String lang = call.argument("lang");
                            // An empty or missing lang leaves the recognizer on its default
                            // language.
                            if (lang != null && lang.length() != 0)
                                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
                            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Hamkar AI");

                            try {
                                // pending is set before launching so that onActivityResult finds
                                // it. If no activity handles the intent, the catch clears it
                                // again, so later requests are not refused as busy.
                                pending = result;
                                startActivityForResult(intent, reqSpeech);
                            } catch (ActivityNotFoundException e) {
                                pending = null;
                                result.error("unavailable", "No speech recognizer on this phone", null);
                            }
                            break;
                        }
                        case "pickFile": {
                            if (pending != null) {
                                result.error("busy", "busy", null);
                                break;
                            }
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("*/*");
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                                    "text/*", "application/json", "application/xml", "application/javascript", "application/x-sh"});
                            try {
                                pending = result;
                                startActivityForResult(intent, reqFile);
                            } catch (ActivityNotFoundException e) {
                                pending = null;
                                result.error("unavailable", "No file picker", null);
                            }
                            break;
                        }
                        case "pickImage": {
                            if (pending != null) {
                                result.error("busy", "busy", null);
                                break;
                            }
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            // The chosen image is copied into app storage by onActivityResult
                            // rather than returned as a URI.
                            intent.setType("image/*");
                            try {
                                pending = result;
                                startActivityForResult(intent, reqImage);
                            } catch (ActivityNotFoundException e) {
                                pending = null;
                                result.error("unavailable", "No picker", null);
                            }
                            break;
                        }
                        case "openContact": {
                            String url = call.argument("url");
                            if (url == null) url = "";
                            // A missing or false messenger flag selects the regular app candidates
                            // in openContact; the answer is whether any launch started.
                            Boolean prefer = call.argument("messenger");
                            result.success(openContact(url, prefer != null && prefer));
                            break;
                        }
                        case "share": {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            String text = call.argument("text");
                            share.putExtra(Intent.EXTRA_TEXT, text != null ? text : "");
                            // true is answered as soon as the chooser is started; the target the
                            // user picks is not reported back.
                            startActivity(Intent.createChooser(share, "Hamkar AI"));
                            result.success(true);
                            break;
                        }
                        case "openUrl": {
                            try {
                                String url = call.argument("url");
                                // NEW_TASK is added to the view intent. Any failure, such as no
                                // activity for the URI, answers false instead of an error.
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(url != null ? url : "")
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                result.success(true);
                            } catch (Exception e) {
                                result.success(false);
                            }
                            break;
                        }
                        case "filesDir":
                            // Absolute path of the app's private files directory, which is also
                            // where image picks are saved as avatars.
                            result.success(getFilesDir().getAbsolutePath());
                            break;
                        default:
                            result.notImplemented();
                    }
                });
    }

    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes, or arriving when nothing is pending, are ignored, and
        // pending is left as it was.
        if (pending == null || (requestCode != reqSpeech
                && requestCode != reqFile && requestCode != reqImage))
            return;
        MethodChannel.Result result = pending;
        // pending is cleared before decoding, so a failure below still frees the slot for the next
        // request.
        pending = null;
        // For all three requests, cancellation or a missing Intent is answered with null rather
        // than an error.
        if (resultCode != RESULT_OK || data == null) {
            result.success(null);
            return;
        }
        try {
            if (requestCode == reqSpeech) {
                List<String> spoken = data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS);
                // Only the first recognition candidate is returned; an absent or empty list gives
                // null.
                result.success(spoken == null || spoken.isEmpty()
                        ? null : spoken.get(0));
                return;
            }
            if (requestCode == reqFile) {
                Uri uri = data.getData();
                if (uri == null) {
                    result.success(null);
                    return;
                }
                // displayName falls back to file.txt when the provider gives no name.
                String name = displayName(uri);
                byte[] bytes;
                try (InputStream in = getContentResolver()
                        .openInputStream(uri)) {
                    if (in == null) {
                        bytes = new byte[0];
                    } else {
                        // Only the first 200000 bytes of the file are read.
                        bytes = new byte[200000];
                        int read, total = 0;
                        while (total < bytes.length
                                && (read = in.read(
                                bytes, total, bytes.length - total)) > 0)
                            total += read;
                        // Trims the array to the bytes actually read; a read returning 0 or -1
                        // also ends the loop. A 5000-byte file gives total 5000 and a 5000-byte
                        // array, while a 300000-byte file stops at total 200000.
                        bytes = Arrays.copyOf(bytes, total);
                    }
                }
                // A LinkedHashMap keeps the order name, then text in the returned map.
                Map<String, Object> picked = new LinkedHashMap<>();
                picked.put("name", name);
                picked.put("text", new String(
                        bytes, StandardCharsets.UTF_8));
                result.success(picked);
                return;
            }
            if (requestCode == reqImage) {
                Uri uri = data.getData();
                if (uri == null) {
                    result.success(null);
                    return;
                }
                // The millisecond timestamp in the name makes each saved avatar distinct from the
                // ones about to be deleted.
                File file = new File(getFilesDir(), "avatar_" + System.currentTimeMillis() + ".img");
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    if (in != null) {
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            byte[] buffer = new byte[8192];
                            int n;
                            // Copies in 8 KB chunks until read returns -1 at end of stream.
                            while ((n = in.read(buffer)) >= 0)
                                out.write(buffer, 0, n);
                        }
                    }
                }
                // Remove older avatars, keeping only the one just saved.
                File[] files = getFilesDir().listFiles();
                if (files != null) {
                    for (File f : files)
                        if (f.getName().startsWith("avatar_") && !f.getName().equals(file.getName()))
                            f.delete();
                }
                // Answers with the absolute path of the newly saved copy.
                result.success(file.getAbsolutePath());
            }
        } catch (Exception e) {
            // Any I/O or resolver failure is answered with code failed and the exception message.
            result.error("failed", e.getMessage(), null);
        }
    }

    /**
     * synchronized so that concurrent worker threads from the device_key handler cannot both find
     * the key missing and each generate one, with the later key replacing the earlier.
     */
    private synchronized KeyPair deviceKey() throws
            IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // load(null) initializes the AndroidKeyStore; no file or password is involved.
        keyStore.load(null);
        Key key = keyStore.getKey(deviceKeyAlias, null);
        PrivateKey privateKey = key instanceof
                PrivateKey ? (PrivateKey) key : null;
        Certificate certificate = keyStore.getCertificate(deviceKeyAlias);

        // Both the private key and its certificate must be present; the public half is taken from
        // the certificate.
        if (privateKey != null && certificate != null)
            return new KeyPair(certificate.getPublicKey(), privateKey);

        // StrongBox can only be requested from API 28 on, so older devices go straight to a
        // regular key.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return generateDeviceKey(false);

        // Try a StrongBox-backed key first, falling back to a regular one.
        try {
            return generateDeviceKey(true);
        } catch (Exception e) {
            return generateDeviceKey(false);
        }
    }

    /**
     * Generates a P-256 key under deviceKeyAlias that may only sign, and only with SHA-256.
     * Generating under an existing alias replaces the old entry.
     */
    private KeyPair generateDeviceKey(boolean strongBox) throws
            InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchProviderException {
        KeyGenParameterSpec.Builder spec =
                new KeyGenParameterSpec.Builder(
                        deviceKeyAlias,
                        KeyProperties.PURPOSE_SIGN
                )
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256);
        // The SDK check repeats the guard in deviceKey, so this method never calls
        // setIsStrongBoxBacked below API 28 even when called directly.
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) spec.setIsStrongBoxBacked(true);
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        generator.initialize(spec.build());
        return generator.generateKeyPair();
    }

    /**
     * Returns the provider's display name. It falls back to file.txt when there is no cursor, no
     * such column, no row or a null name, or when the query throws.
     */
    private String displayName(Uri uri) {
        String name = "file.txt";
        try (Cursor cursor = getContentResolver().query(
                uri, null, null, null, null)) {
            if (cursor == null)
                return name;
            int index = cursor.getColumnIndex(
                    OpenableColumns.DISPLAY_NAME);
            if (index >= 0 && cursor.moveToFirst()) {
                String resolved = cursor.getString(index);
                if (resolved != null)
                    name = resolved;
            }
        } catch (Exception ignored) {
        }
        return name;
    }

    private Map<String, Object> keyInfo() {
        // Trim both whitespace and Unicode space characters from the model name.
        String model = Build.MANUFACTURER + " " + Build.MODEL;
        int start = 0, end = model.length();
        while (start < end && (Character.isWhitespace(model.charAt(start))
                || Character.isSpaceChar(model.charAt(start))))
            start++;
        while (end > start && (Character.isWhitespace(model.charAt(end - 1))
                || Character.isSpaceChar(model.charAt(end - 1))))
            end--;
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("model", model.substring(start, end));
        info.put("sdk", Build.VERSION.SDK_INT);
        // Calling deviceKey here means asking for info creates the key if it does not exist yet.
        try {
            PrivateKey key = deviceKey().getPrivate();
            KeyInfo details = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore")
                    .getKeySpec(key, KeyInfo.class);

            // From API 31 the level comes from getSecurityLevel, and either TEE or StrongBox
            // counts as secure hardware. Older releases offer only isInsideSecureHardware, so
            // strongbox is always reported false there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                info.put("secure_hardware", details.getSecurityLevel() == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT || details.getSecurityLevel() == KeyProperties.SECURITY_LEVEL_STRONGBOX);
                info.put("strongbox", details.getSecurityLevel() == KeyProperties.SECURITY_LEVEL_STRONGBOX);
            } else {
                info.put("secure_hardware", details.isInsideSecureHardware());
                info.put("strongbox", false);
            }
        } catch (Exception e) {
            info.put("key_error", e.toString());
        }
        return info;
    }

    /**
     * Builds an ordered list of VIEW intents and starts the first one that launches. The last
     * candidate names no package, so any app that handles the URL can take it. Returns false for
     * an empty url or when every start throws.
     */
    private boolean openContact(String url, boolean preferMessenger) {
        if (url.length() == 0) return false;
        Uri parsed = Uri.parse(url);
        List<Intent> candidates = new ArrayList<>();
        if (preferMessenger) {
            String username = parsed.getLastPathSegment();
            if (username == null) username = "";
            candidates.add(viewIntent(parsed, "com.facebook.orca"));
            if (username.length() > 0) {
                boolean numeric = true;
                for (int i = 0; i < username.length(); i++)
                    if (!Character.isDigit(username.charAt(i))) {
                        numeric = false;
                        break;
                    }
                // Numeric ids can be opened directly through the Messenger scheme.
                if (numeric)
                    candidates.add(viewIntent(Uri.parse("fb-messenger://user/" + username), "com.facebook.orca"));
            }
            // A second named package follows, before the generic fallback added below.
            candidates.add(viewIntent(parsed, "com.facebook.mlite"));
        } else {
            // Without the messenger preference, two other named packages are tried before the
            // generic fallback.
            candidates.add(viewIntent(parsed, "com.facebook.katana"));
            candidates.add(viewIntent(parsed, "com.facebook.lite"));
        }

        candidates.add(viewIntent(parsed, null));
        for (Intent intent : candidates) {
            try {
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * setPackage limits the intent to that one app, so startActivity throws when the app is not
     * installed and openContact moves on. NEW_TASK is added to every intent.
     */
    private static Intent viewIntent(Uri uri, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (packageName != null) intent.setPackage(packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
