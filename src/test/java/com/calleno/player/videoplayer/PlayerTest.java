package com.calleno.player.videoplayer;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.calleno.player.videoplayer.activity.HDMXPlayerMainActivity;
import com.calleno.player.videoplayer.activity.HDMXPlayerPlayer;
import com.calleno.player.videoplayer.activity.HDMXPlayerVideoList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;

import unnamed.FolderLoader;
import unnamed.PrivateVideoDb;
import unnamed.VideoItem;

import static com.calleno.player.videoplayer.PrivateScreenTest.click;
import static com.calleno.player.videoplayer.PrivateScreenTest.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Player: plays what each screen hands it and records where it stopped. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static HDMXPlayerMainActivity main() {
        HDMXPlayerMainActivity main = Robolectric.buildActivity(HDMXPlayerMainActivity.class).setup().get();
        Fixtures.idle();
        return main;
    }

    private static Intent tapInFolder(int pos) {
        HDMXPlayerMainActivity main = main();
        click(main, R.id.rv_main, 0, R.id.cv_roe_main);
        HDMXPlayerVideoList folder = next(main, HDMXPlayerVideoList.class);
        click(folder, R.id.rv_videoList, pos, R.id.cv_row_videoList);
        return shadowOf(folder).getNextStartedActivity();
    }

    private static ShadowVideoView video(HDMXPlayerPlayer player) {
        return shadowOf((VideoView) player.findViewById(R.id.vv_player));
    }

    @Test
    public void playsTheFolderListPastItsAdRowsThenTheNextOnCompletion() throws Exception {
        Fixtures.device();
        Fixtures.video("Movies", "a.mp4");
        File b = Fixtures.video("Movies", "b.mp4");
        File c = Fixtures.video("Movies", "c.mp4");
        Intent intent = tapInFolder(2);
        assertEquals("videoList", intent.getStringExtra("FROM"));
        assertEquals(2, ((ArrayList<VideoItem>) intent.getSerializableExtra("video_list")).get(1).getViewType());
        assertEquals(1, intent.getIntExtra("video_position", -1));
        ShadowVideoView video = video(Robolectric.buildActivity(HDMXPlayerPlayer.class, intent).setup().get());
        assertEquals(b.getAbsolutePath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(c.getAbsolutePath(), video.getVideoPath());
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(c.getAbsolutePath(), video.getVideoPath());
    }

    @Test
    public void searchedVideoIsRecordedWhenPausedAndResumedFromTheCard() throws Exception {
        Fixtures.device();
        Fixtures.video("Movies", "a.mp4");
        File b = Fixtures.video("Movies", "b.mp4");
        HDMXPlayerMainActivity main = main();
        main.findViewById(R.id.img_tbMain_OpenSearch).performClick();
        EditText search = main.findViewById(R.id.et_tbMainSearch);
        shadowOf(main).setCurrentFocus(search);
        search.setText("b");
        click(main, R.id.rv_search_main, 0, R.id.cv_row_videoList);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(b.getAbsolutePath(), intent.getStringExtra("video_url_search"));
        ActivityController<HDMXPlayerPlayer> player = Robolectric.buildActivity(HDMXPlayerPlayer.class, intent).setup();
        VideoView view = player.get().findViewById(R.id.vv_player);
        assertEquals(b.getAbsolutePath(), shadowOf(view).getVideoPath());
        shadowOf(view).setDuration(90000);
        view.seekTo(12000);
        player.pause();

        PrivateVideoDb db = new PrivateVideoDb(RuntimeEnvironment.getApplication());
        assertEquals(b.getAbsolutePath(), db.getLastPlayedPath());
        VideoItem entry = new FolderLoader(RuntimeEnvironment.getApplication()).getVideos().get(0);
        assertEquals(b.getAbsolutePath(), entry.getName());
        assertEquals(12000, entry.getPosition());
        HDMXPlayerMainActivity again = main();
        assertEquals("00:12/01:30", ((TextView) again.findViewById(R.id.tv_duration_main)).getText().toString());
        again.findViewById(R.id.rl_player).performClick();
        VideoView resumed = next(again, HDMXPlayerPlayer.class).findViewById(R.id.vv_player);
        assertEquals(b.getAbsolutePath(), shadowOf(resumed).getVideoPath());
        assertEquals(12000, resumed.getCurrentPosition());

        Intent fromFolder = tapInFolder(2);
        assertEquals(12000, ((ArrayList<VideoItem>) fromFolder.getSerializableExtra("video_list")).get(2).getPosition());
    }
}
