/*
 * Queries every external video row in the media store and adds one FolderItem per row to the
 * caller's list, keeping the provider's row order.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Reads all videos from the media store.
 */
public class VideoScanner {

    public void loadVideos(Context context, ArrayList<FolderItem> list) {
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.TITLE, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.SIZE};
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null);
        // With a null cursor the list is left untouched. Entries already in the list are never
        // cleared.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order: id, file path, title, bucket name
                // and size, all read as strings.
                list.add(new FolderItem(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4)));
            }
        } finally {
            // Closing in finally releases the cursor even if building an item throws.
            cursor.close();
        }
    }
}
