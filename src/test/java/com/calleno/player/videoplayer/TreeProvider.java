/*
 * Maps document ids onto real files under the shared static root and answers the documents
 * contract over them: query() returns one document row or a folder's child rows, and call()
 * deletes or renames the file, returning the renamed document's URI. root is set from outside the
 * class and read on every request, so files resolve against whatever it holds at that moment.
 */
package com.calleno.player.videoplayer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.util.List;

/**
 * Test stand-in for the device's external-storage documents provider: document id "VOL:rel/path"
 * is the real file rel/path under {@link #root}; it answers document and child queries, rename and delete.
 */
public class TreeProvider extends ContentProvider {
    static File root;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> segs = uri.getPathSegments();
        // Tree URIs carry the segments tree, tree id, document, document id, so index 3 is the
        // document id, and a fifth segment (children) asks for a listing.
        String id = segs.get(3);
        File file = file(id);
        MatrixCursor cursor = new MatrixCursor(projection);
        if (segs.size() > 4) {
            File[] children = file.listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                // A volume-root id ending in ':' takes the child name directly: 'VOL:' gives
                // 'VOL:a.mp4', while 'VOL:x' gives 'VOL:x/a.mp4'.
                row(cursor, (id.endsWith(":") ? id : id + "/") + children[i].getName(), children[i]);
            }
        } else if (file.exists()) {
            // A missing file yields an empty cursor rather than an error.
            row(cursor, id, file);
        }
        return cursor;
    }

    private static void row(MatrixCursor cursor, String id, File file) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        // Any non-folder is typed video/mp4, and every row claims delete, rename and write
        // support.
        row.add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "video/mp4")
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                        | Document.FLAG_SUPPORTS_WRITE).add(Document.COLUMN_SIZE, file.length());
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String id = DocumentsContract.getDocumentId(uri);
        File file = file(id);
        if ("android:deleteDocument".equals(method)) {
            if (!delete(file)) {
                throw new IllegalStateException("cannot delete " + id);
            }
            return null;
        }
        if ("android:renameDocument".equals(method)) {
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            if (!file.renameTo(new File(file.getParentFile(), name))) {
                throw new IllegalStateException("cannot rename " + id);
            }
            Bundle out = new Bundle();
            // file still names the old file, so its name is cut off the end of the id:
            // 'VOL:x/a.mp4' renamed to 'b.mp4' becomes 'VOL:x/b.mp4'.
            String newId = id.substring(0, id.length() - file.getName().length()) + name;
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, newId));
            return out;
        }
        throw new UnsupportedOperationException(method);
    }

    private static File file(String id) {
        // The part after the first ':' is the path under root; without ':' indexOf gives -1 and
        // the whole id is used.
        return new File(root, id.substring(id.indexOf(':') + 1));
    }

    /**
     * Children go first because File.delete fails on a non-empty folder; only the top file's
     * result is returned.
     */
    private static boolean delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        return file.delete();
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
