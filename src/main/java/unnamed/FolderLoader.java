/*
 * Keeps the playback history in an SQLite table: saveVideo writes or updates the row for a name,
 * getVideos reads all rows back and deleteItem removes one by its id. Every method closes the
 * helper when done, so each call opens the database afresh.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Playback history: one entry per played video, keyed by its path (stored as the entry's name).
 */
public class FolderLoader extends SQLiteOpenHelper {
    private static final String TABLE = "history";

    public FolderLoader(Context context) {
        super(context, "history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is AUTOINCREMENT, so ids only grow and ordering by id in getVideos gives the order
        // entries were first saved; later updates keep their id.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " position INTEGER, duration INTEGER, size INTEGER, progress INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<VideoItem> getVideos() {
        ArrayList<VideoItem> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{"id", "name", "position", "duration", "size", "progress"},
                null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                VideoItem item = new VideoItem();
                item.setId(cursor.getInt(0));
                item.setName(cursor.getString(1));
                // The name column holds the path, so both fields are filled from it.
                item.setPath(cursor.getString(1));
                item.setPosition(cursor.getLong(2));
                item.setDuration(cursor.getLong(3));
                item.setSize(cursor.getLong(4));
                item.setProgress(cursor.getInt(5));
                list.add(item);
            }
        } finally {
            cursor.close();
            close();
        }
        return list;
    }

    public void deleteItem(VideoItem item) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(item.getId())});
        close();
    }

    public void saveVideo(VideoItem item) {
        ContentValues values = new ContentValues();
        values.put("name", item.getName());
        values.put("position", item.getPosition());
        values.put("duration", item.getDuration());
        values.put("size", item.getSize());
        values.put("progress", item.getProgress());
        SQLiteDatabase db = getWritableDatabase();
        // Updates first and inserts only when no row has this name, keeping one row per path; a
        // replayed video overwrites its position and progress.
        if (db.update(TABLE, values, "name = ?", new String[]{item.getName()}) == 0) {
            db.insert(TABLE, null, values);
        }
        close();
    }
}
