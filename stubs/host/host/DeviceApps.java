/* Stand-in for the device's other apps, as Robolectric's package manager sees them: a speech
 * recognizer, a documents app that serves files of this machine through its content provider, a
 * browser for http and https, and the system chooser. No Facebook or Messenger app is installed. */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

public final class DeviceApps {
    public static final ComponentName recognizer = new ComponentName("host.speech", "host.speech.Recognizer");
    static final String authority = "host.documents";

    /** Installs the apps and turns on the check that startActivity throws when none takes an intent. */
    static void install(Application app) throws IntentFilter.MalformedMimeTypeException {
        IntentFilter documents = filter(Intent.ACTION_OPEN_DOCUMENT);
        documents.addCategory(Intent.CATEGORY_OPENABLE);
        documents.addDataType("*/*");
        IntentFilter browser = filter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_BROWSABLE);
        browser.addDataScheme("http");
        browser.addDataScheme("https");
        add(app, recognizer, filter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
        add(app, new ComponentName(authority, "host.documents.Picker"), documents);
        add(app, new ComponentName("host.browser", "host.browser.Browser"), browser);
        add(app, new ComponentName("android", "com.android.internal.app.ChooserActivity"),
                filter(Intent.ACTION_CHOOSER));
        shadowOf(app).checkActivities(true);
        Robolectric.setupContentProvider(Documents.class, authority);
    }

    public static void add(Application app, ComponentName activity, IntentFilter filter) {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    public static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** The content URI under which the documents app serves a file. */
    static Uri document(File file) {
        return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
    }

    /** The documents app's provider: a file's display name and bytes. */
    public static final class Documents extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            File file = new File(uri.getPath());
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }
}
