// Stand-in for the device's media store (authority "media"): it loads and calls nothing real; each
// query walks the real files under a root folder and lists the video files found there.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] ALL = {"_id", "_data", "title", "bucket_display_name", "_size"};
    private static final String[] EXTENSIONS = {".mp4", ".mkv", ".avi", ".3gp", ".webm", ".mov"};
    private static File root;

    /** Sets the folder that queries walk; null means the external storage directory. */
    public static void setRoot(File dir) {
        root = dir;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unlike the real media store, the URI, selection, arguments and sort order are ignored:
        // every query returns all videos under the root, sorted by path.
        String[] columns = projection == null ? ALL : projection;
        List<File> files = new ArrayList<>();
        walk(root != null ? root : Environment.getExternalStorageDirectory(), files);
        Collections.sort(files);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (File f : files) {
            String name = f.getName();
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    // The id is a non-negative path hash, not a database row id, so two paths
                    // could share one.
                    case "_id": row[i] = f.getAbsolutePath().hashCode() & Integer.MAX_VALUE; break;
                    case "_data": row[i] = f.getAbsolutePath(); break;
                    case "title": row[i] = name.substring(0, name.lastIndexOf('.')); break;
                    case "bucket_display_name": row[i] = f.getParentFile().getName(); break;
                    case "_size": row[i] = f.length(); break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static void walk(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                walk(f, out);
            } else if (isVideo(f.getName())) {
                out.add(f);
            }
        }
    }

    private static boolean isVideo(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getType(Uri uri) {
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
