package ir.alvedor.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves downloaded APK files from this app's updates directory, read-only,
 * so they can be handed to the package installer.
 */
public final class ApkProvider extends ContentProvider {
    private static final String AUTHORITY = "ir.alvedor.app.apk";
    static final String TYPE = "application/vnd.android.package-archive";

    /**
     * Only the file name goes into the URI, so the APK must sit directly in files/updates for
     * openFile to find it again.
     */
    static Uri uriFor(Context context, File apk) {
        return new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY)
            .appendPath(apk.getName())
            .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return TYPE;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Context context = getContext();
        if (context == null) throw new FileNotFoundException("No context");

        String name = uri.getLastPathSegment();
        // Rejects empty names, both separator characters and "..", so the requested name can only
        // point at a direct child of the updates folder.
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
            throw new FileNotFoundException("Invalid update file");
        }

        File updatesDir = new File(context.getFilesDir(), "updates");
        File apk = new File(updatesDir, name);
        if (!apk.exists()) throw new FileNotFoundException(name);
        // The requested mode is ignored, so even a write request gets a read-only descriptor.
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
