/*
 * Plays videos full screen and records where each one was left. onCreate picks the source from the
 * intent: a handed-over list with a start index, a single searched path, or the stored last-played
 * video at its saved position. play() sets currentPath, which saveCurrent() reads on pause and
 * before each advance to write the last-played settings and a history entry. When a video ends,
 * the completion listener moves to the next list entry; after the last one nothing more starts.
 */
package com.calleno.player.videoplayer.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.calleno.player.videoplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.FolderLoader;
import unnamed.PrivateVideoDb;
import unnamed.VideoItem;

/**
 * Full-screen player. Plays a video from a list handed over by a screen ("FROM" videoList or
 * private_list), a searched path (main_search), or, with no extras, the last played video at its
 * stored position. Each video left is recorded as last played and in the playback history.
 */
public class HDMXPlayerPlayer extends AppCompatActivity {

    private VideoView videoView;
    private ArrayList<VideoItem> videos;
    private int index;
    /**
     * Null until play() accepts a path, so saveCurrent writes nothing before a video has started
     * loading.
     */
    private String currentPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hdmxplayeractivity_player);
        videoView = findViewById(R.id.vv_player);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // After the last list entry, or with no list, playNext starts nothing.
                playNext();
            }
        });

        String from = getIntent().getStringExtra("FROM");
        if ("videoList".equals(from)) {
            videos = (ArrayList<VideoItem>) getIntent().getSerializableExtra("video_list");
            index = getIntent().getIntExtra("video_position", 0);
        } else if ("private_list".equals(from)) {
            videos = (ArrayList<VideoItem>) getIntent().getSerializableExtra("video_list_private");
            index = getIntent().getIntExtra("video_position_private", 0);
        }

        if (videos != null) {
            // The screens hand over their shown list, ad rows (types 2 and 3) included, with an
            // index into the same list without them.
            videos = VideoItem.withoutAdRows(videos);
            // An index past the filtered list's end plays nothing rather than failing.
            if (index < videos.size()) {
                play(videos.get(index).getPath(), 0);
            }
        } else if ("main_search".equals(from)) {
            play(getIntent().getStringExtra("video_url_search"), 0);
        } else {
            PrivateVideoDb db = new PrivateVideoDb(this);
            // An empty stored path makes play() return at once; a stored "01:05" resumes at 65000
            // ms.
            play(db.getLastPlayedPath(), toMillis(db.getLastPlayedPosition()));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveCurrent();
        videoView.pause();
    }

    private void play(String path, int seekMs) {
        if (path == null || path.isEmpty()) {
            return;
        }
        currentPath = path;
        videoView.setVideoPath(path);
        if (seekMs > 0) {
            videoView.seekTo(seekMs);
        }
        videoView.start();
    }

    private void playNext() {
        if (videos != null && index + 1 < videos.size()) {
            // Saves before play() replaces currentPath; saving afterwards would pair the next
            // video's path with this one's finished position.
            saveCurrent();
            index++;
            play(videos.get(index).getPath(), 0);
        }
    }

    private void saveCurrent() {
        if (currentPath == null) {
            return;
        }
        // VideoView can report -1 before media is prepared; clamping keeps the stored values at
        // zero or above.
        long position = Math.max(videoView.getCurrentPosition(), 0);
        long duration = Math.max(videoView.getDuration(), 0);
        new PrivateVideoDb(this).saveLastPlayed(currentPath, toText(position), toText(duration));

        VideoItem item = new VideoItem();
        // History rows are keyed by name, so using the path makes a replay of the same file update
        // its existing row.
        item.setName(currentPath);
        item.setPath(currentPath);
        item.setPosition(position);
        item.setDuration(duration);
        item.setSize(new File(currentPath).length());
        // 30000 of 120000 ms gives 25; a duration of 0 gives 0 instead of dividing by zero.
        item.setProgress(duration > 0 ? (int) Math.min(position * 100 / duration, 100) : 0);
        new FolderLoader(this).saveVideo(item);
    }

    /**
     * Minutes are not wrapped into hours: 3725000 ms gives "62:05", which toMillis reads back as
     * 3725 s.
     */
    private static String toText(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** "mm:ss" to milliseconds; empty or unreadable text gives 0. */
    private static int toMillis(String text) {
        int seconds = 0;
        try {
            // Each part shifts the total one base-60 place; empty or non-numeric text falls to the
            // catch.
            for (String part : text.split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (Exception e) {
            return 0;
        }
        return seconds * 1000;
    }
}
