/*
 * Checks that a video opened from search is played by path, that pausing records its path,
 * position and duration, and that this record feeds three later readers. The readers are the
 * player reopened with no extras, the played-video store and the folder screen's hand-off list.
 * Each step reads what the pause before it saved, so the order of the assertions matters.
 */
package com.calleno.player.videoplayer;

import android.content.Intent;
import android.widget.VideoView;

import com.calleno.player.videoplayer.activity.HDMXPlayerPlayer;
import com.calleno.player.videoplayer.activity.HDMXPlayerVideoList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

import unnamed.FolderLoader;
import unnamed.PrivateVideoDb;
import unnamed.VideoItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Player: plays what each screen hands it and records where it stopped. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void searchedVideoIsRecordedWhenPausedAndResumedWithoutExtras() throws Exception {
        Fixtures.device();
        Fixtures.video("Movies", "a.mp4");
        File b = Fixtures.video("Movies", "b.mp4");
        // A search launch carries only a "FROM" tag and one absolute path, with no list, so the
        // player has to play from the path alone.
        Intent intent = new Intent().putExtra("FROM", "main_search").putExtra("video_url_search", b.getAbsolutePath());
        ActivityController<HDMXPlayerPlayer> player = Robolectric.buildActivity(HDMXPlayerPlayer.class, intent).setup();
        VideoView view = player.get().findViewById(R.id.vv_player);
        assertEquals(b.getAbsolutePath(), shadowOf(view).getVideoPath());
        // The shadow reports 90000 ms, which the store below formats as "01:30"; the seek to 12000
        // ms formats as "00:12".
        shadowOf(view).setDuration(90000);
        view.seekTo(12000);
        // Pausing is what writes the record; every read below it depends on this call.
        player.pause();

        PrivateVideoDb db = new PrivateVideoDb(RuntimeEnvironment.getApplication());
        assertEquals(b.getAbsolutePath(), db.getLastPlayedPath());
        assertEquals("00:12/01:30", db.getLastPlayedPosition() + "/" + db.getLastPlayedDuration());
        // The played-video store keys its entry by the full path held in the name field, not by
        // the file name.
        VideoItem entry = new FolderLoader(RuntimeEnvironment.getApplication()).getVideos().get(0);
        assertEquals(b.getAbsolutePath(), entry.getName());
        assertEquals(12000, entry.getPosition());
        // A player built from an empty intent has nothing to play but the last record, so it
        // resumes b.mp4 at 12000 ms.
        VideoView resumed = Robolectric.buildActivity(HDMXPlayerPlayer.class, new Intent()).setup().get().findViewById(R.id.vv_player);
        assertEquals(b.getAbsolutePath(), shadowOf(resumed).getVideoPath());
        assertEquals(12000, resumed.getCurrentPosition());

        HDMXPlayerVideoList folder = Fixtures.folder("Movies");
        Fixtures.row(folder, R.id.rv_videoList, 2, R.id.cv_row_videoList).performClick();
        // Tapping folder row 2 hands the player the whole list; the recorded 12000 ms must already
        // be merged into the entry at index 2.
        List<VideoItem> handed = (List<VideoItem>) shadowOf(folder).getNextStartedActivity().getSerializableExtra("video_list");
        assertEquals(12000, handed.get(2).getPosition());
    }
}
