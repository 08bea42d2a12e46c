/*
 * Wraps one private SharedPreferences file. The last played video is three strings, a path plus
 * "mm:ss" position and duration; locked videos are one JSON array string rewritten whole on each
 * save; the SD card tree URI and view mode are single values. Writes use apply(), so they return
 * before reaching disk.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * App settings in SharedPreferences: last played video, locked videos, SD card tree URI, view mode.
 */
public class PrivateVideoDb {
    private static final String PREFS = "video_player_prefs";
    private final SharedPreferences prefs;

    public PrivateVideoDb(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getLastPlayedPath() {
        return prefs.getString("last_path", "");
    }

    public String getLastPlayedPosition() {
        // The default "00:00" resumes at 0 ms.
        return prefs.getString("last_position", "00:00");
    }

    public String getLastPlayedDuration() {
        return prefs.getString("last_duration", "00:00");
    }

    public void saveLastPlayed(String path, String position, String duration) {
        prefs.edit().putString("last_path", path).putString("last_position", position)
                .putString("last_duration", duration).apply();
    }

    public ArrayList<VideoItem> getLockedVideos() {
        ArrayList<VideoItem> list = new ArrayList<>();
        try {
            // A missing name or path stays null, and missing id or view type reads as 0.
            JSONArray array = new JSONArray(prefs.getString("locked_videos", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                VideoItem item = new VideoItem();
                item.setId(o.optInt("id"));
                item.setName(o.has("name") ? o.getString("name") : null);
                item.setPath(o.has("path") ? o.getString("path") : null);
                item.setViewType(o.optInt("viewType"));
                list.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void saveLockedVideos(ArrayList<VideoItem> list) {
        JSONArray array = new JSONArray();
        try {
            for (VideoItem item : list) {
                JSONObject o = new JSONObject();
                o.put("id", item.getId());
                // JSONObject.put with a null value removes the key, so a null name or path is left
                // out and reads back as null.
                o.put("name", item.getName());
                o.put("path", item.getPath());
                o.put("viewType", item.getViewType());
                array.put(o);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The given list replaces the stored array, so saving a partial list drops the entries
        // left out.
        prefs.edit().putString("locked_videos", array.toString()).apply();
    }

    public String getSdCardUri() {
        return prefs.getString("sdcard_uri", "");
    }

    public void saveSdCardUri(String uri) {
        prefs.edit().putString("sdcard_uri", uri).apply();
    }

    public int getViewMode() {
        // 0 is the default; the settings screen writes 1 for grid and 0 for list.
        return prefs.getInt("view_mode", 0);
    }

    public void setViewMode(int mode) {
        prefs.edit().putInt("view_mode", mode).apply();
    }
}
