/*
 * Drives the private screen through its adapter rows, sheets and selection toolbar. Each test
 * seeds locked videos in the private store, then checks three things against one another: the rows
 * shown, the files on disk and the list read back from the store. Row view types tell video rows
 * (1) from the ad row (2) in list mode and from grid rows (4). Adapter positions include ad rows,
 * so a click position is not the same as a list index.
 */
package com.calleno.player.videoplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.VideoView;

import com.calleno.player.videoplayer.activity.HDMXPlayerPlayer;
import com.calleno.player.videoplayer.activity.HDMXPlayerPrivateList;
import com.calleno.player.videoplayer.activity.HDMXPlayerVideoList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.PrivateVideoDb;
import unnamed.VideoItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Private screen: locked videos shown, played, unlocked and deleted. */
@RunWith(RobolectricTestRunner.class)
public class PrivateScreenTest {
    private static final int RV = R.id.rv_PrivateVideoList;
    /**
     * This must be the folder the fixture writes "Movies" videos to, because the asserts compare
     * absolute paths built from it.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Movies");

    private static void click(HDMXPlayerPrivateList p, int pos, int id) {
        Fixtures.row(p, RV, pos, id).performClick();
        // Idles after the click so dialogs and the store update finish before the caller asserts.
        Fixtures.idle();
    }

    private static HDMXPlayerPrivateList openPrivate() {
        return Robolectric.buildActivity(HDMXPlayerPrivateList.class).setup().get();
    }

    /** Hidden ".name" files in Movies, stored as locked, then the private list. */
    private HDMXPlayerPrivateList locked(String... names) throws Exception {
        Fixtures.device();
        ArrayList<VideoItem> list = new ArrayList<>();
        // Each file is written with a leading dot, the hidden form a locked video has on disk.
        for (String name : names) {
            File f = Fixtures.video("Movies", "." + name);
            VideoItem item = new VideoItem();
            item.setPath(f.getAbsolutePath());
            item.setName(f.getName());
            list.add(item);
        }
        // The locked list is saved before the screen opens, so the screen's first load already
        // sees it.
        new PrivateVideoDb(RuntimeEnvironment.getApplication()).saveLockedVideos(list);
        return openPrivate();
    }

    private static List<Integer> types(HDMXPlayerPrivateList p) {
        return Fixtures.types(p.findViewById(RV));
    }

    private static String name(Activity a, int rv, int pos) {
        return Fixtures.text(Fixtures.row(a, rv, pos, R.id.tv_row_video_name));
    }

    /** The stored locked list as the private screen reads it (ad markers dropped). */
    private static List<String> stored() {
        List<String> out = new ArrayList<>();
        // Only the file name is kept, so the asserts don't depend on the temporary storage root.
        for (VideoItem v : VideoItem.withoutAdRows(new PrivateVideoDb(RuntimeEnvironment.getApplication()).getLockedVideos())) {
            out.add(new File(v.getPath()).getName());
        }
        return out;
    }

    @Test
    public void lockedVideosShowAsListOrGridWithAdRows() throws Exception {
        HDMXPlayerPrivateList p = locked("a.mp4", "b.mp4");
        // Two videos in list mode give types [1, 2, 1]: .a.mp4 at row 0, an ad row at 1, .b.mp4 at
        // 2.
        assertEquals(Arrays.asList(1, 2, 1), types(p));
        assertEquals(".a.mp4", name(p, RV, 0));
        assertEquals(".b.mp4", name(p, RV, 2));

        p.findViewById(R.id.img_toolbar).performClick();
        // Grid mode drops the ad row, so the same two videos give [4, 4].
        assertEquals(Arrays.asList(4, 4), types(p));
        assertTrue(((RecyclerView) p.findViewById(RV)).getLayoutManager() instanceof GridLayoutManager);
        // A fresh screen opens in grid mode too, so the layout choice outlives the activity;
        // toggling it back is likewise remembered for the next open.
        HDMXPlayerPrivateList again = openPrivate();
        assertTrue(((RecyclerView) again.findViewById(RV)).getLayoutManager() instanceof GridLayoutManager);
        assertEquals(Arrays.asList(4, 4), types(again));
        again.findViewById(R.id.img_toolbar).performClick();
        assertEquals(Arrays.asList(1, 2, 1), types(again));
        assertFalse(((RecyclerView) openPrivate().findViewById(RV)).getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void tappedVideoOpensThePlayerOnThePrivateList() throws Exception {
        HDMXPlayerPrivateList p = locked("a.mp4", "b.mp4");
        // Row 2 is .b.mp4; the player is told position 1, its index once the ad row is counted
        // out, but the list it is handed still has 3 entries because the ad marker goes with it.
        click(p, 2, R.id.cv_row_videoList);
        Intent intent = shadowOf(p).getNextStartedActivity();
        assertEquals(HDMXPlayerPlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals("private_list", intent.getStringExtra("FROM"));
        assertEquals(1, intent.getIntExtra("video_position_private", -1));
        assertEquals(3, ((ArrayList<?>) intent.getSerializableExtra("video_list_private")).size());
        HDMXPlayerPlayer player = Robolectric.buildActivity(HDMXPlayerPlayer.class, intent).setup().get();
        VideoView vv = player.findViewById(R.id.vv_player);
        assertEquals(new File(dir, ".b.mp4").getAbsolutePath(), shadowOf(vv).getVideoPath());
    }

    @Test
    public void unlockFromSheetAndSelectionPutsVideosBack() throws Exception {
        HDMXPlayerPrivateList p = locked("a.mp4", "my.clip.mp4", "c.mp4", "d.mp4");
        // A long press starts selection mode; ticking row 0 and then closing the toolbar must
        // leave nothing unlocked.
        Fixtures.row(p, RV, 0, 0).performLongClick();
        click(p, 0, R.id.cb_row_video);
        p.findViewById(R.id.img_toolBarVideoList_actionClose).performClick();
        // Unlocking removes only the leading dot, so ".my.clip.mp4" becomes "my.clip.mp4" and the
        // inner dots stay.
        Fixtures.sheet(p, ".my.clip.mp4", R.id.tv_sheet_video_unlock);
        Fixtures.ok();
        assertTrue(new File(dir, "my.clip.mp4").exists());
        assertFalse(new File(dir, ".my.clip.mp4").exists());
        assertEquals(Arrays.asList(".a.mp4", ".c.mp4", ".d.mp4"), stored());
        // Three locked videos remain, so the adapter shows exactly three video rows around
        // whatever ad rows it adds.
        assertEquals(3, Collections.frequency(types(p), 1));

        Fixtures.sheet(p, ".c.mp4", R.id.tv_sheet_video_unlock);
        // Both the cancel button and cancelling the dialog itself must leave .c.mp4 and .d.mp4
        // locked.
        Fixtures.cancel();
        Fixtures.sheet(p, ".d.mp4", R.id.tv_sheet_video_unlock);
        ShadowDialog.getLatestDialog().cancel();
        Fixtures.row(p, RV, 0, 0).performLongClick();
        // A new selection starts at zero items, so the selection closed earlier left nothing
        // behind.
        assertEquals(p.getString(R.string.zero_item), Fixtures.text(p.findViewById(R.id.tv_tbSelected)));
        click(p, 2, R.id.cb_row_video);
        // The count text is asserted character for character, including the double space.
        assertEquals("1  items selected", Fixtures.text(p.findViewById(R.id.tv_tbSelected)));
        // Row 2 is now .c.mp4, since rows are .a, ad, .c, .d; this toolbar button unlocks the
        // selection after the confirm.
        p.findViewById(R.id.img_tbVideoList_hideMultiple).performClick();
        Fixtures.ok();
        assertTrue(new File(dir, "c.mp4").exists());
        assertTrue(new File(dir, ".a.mp4").exists());
        assertEquals(Arrays.asList(".a.mp4", ".d.mp4"), stored());
        assertEquals(2, Collections.frequency(types(p), 1));
        assertEquals(".a.mp4", name(p, RV, 0));
        // On a fresh screen .d.mp4 is at row 2, behind .a.mp4 and the ad row.
        assertEquals(".d.mp4", name(openPrivate(), RV, 2));
        p.findViewById(R.id.img_toolbar).performClick();
        assertEquals(Arrays.asList(4, 4), types(p));
        Fixtures.sheet(p, ".a.mp4", R.id.tv_sheet_video_delete);
        Fixtures.ok();
        assertEquals(Arrays.asList(".d.mp4"), stored());

        // The unlocked files, now without a dot, appear in the ordinary folder list, c.mp4 first
        // and my.clip.mp4 second.
        HDMXPlayerVideoList folder = Fixtures.folder("Movies");
        assertEquals("c.mp4", name(folder, R.id.rv_videoList, 0));
        assertEquals("my.clip.mp4", name(folder, R.id.rv_videoList, 1));
    }

    @Test
    public void deleteFromSelectionAndSheetRemovesFileAndEntry() throws Exception {
        HDMXPlayerPrivateList p = locked("a.mp4", "b.mp4", "c.mp4");
        Fixtures.row(p, RV, 0, 0).performLongClick();
        click(p, 0, R.id.cb_row_video);
        // The first selection is closed unused; the second selects row 2, which is .b.mp4.
        p.findViewById(R.id.img_toolBarVideoList_actionClose).performClick();
        Fixtures.row(p, RV, 0, 0).performLongClick();
        click(p, 2, R.id.cb_row_video);
        p.findViewById(R.id.img_tbVideoList_actionDelete).performClick();
        Fixtures.ok();
        assertFalse(new File(dir, ".b.mp4").exists());
        assertEquals(Arrays.asList(".a.mp4", ".c.mp4"), stored());
        assertEquals(2, Collections.frequency(types(p), 1));
        // After .b.mp4 is deleted, row 2 holds .c.mp4, and the player must get that path, so the
        // index handed over follows the shrunken list.
        click(p, 2, R.id.cv_row_videoList);
        HDMXPlayerPlayer player = Robolectric.buildActivity(HDMXPlayerPlayer.class, shadowOf(p).getNextStartedActivity()).setup().get();
        assertEquals(new File(dir, ".c.mp4").getAbsolutePath(), shadowOf((VideoView) player.findViewById(R.id.vv_player)).getVideoPath());

        // A sheet delete removes both the file and its stored entry, and leaves .a.mp4 on disk.
        Fixtures.sheet(p, ".c.mp4", R.id.tv_sheet_video_delete);
        Fixtures.ok();
        assertFalse(new File(dir, ".c.mp4").exists());
        assertTrue(new File(dir, ".a.mp4").exists());
        assertEquals(Arrays.asList(".a.mp4"), stored());
        assertEquals(1, Collections.frequency(types(p), 1));
    }

    @Test
    public void indexMappingAndEmptySelectionRules() throws Exception {
        Fixtures.device();
        HDMXPlayerPrivateList empty = openPrivate();
        // With no locked videos, selection cannot start and the screen answers with a toast.
        empty.onMenuItemClick(new RoboMenuItem(R.id.action_list_select));
        assertEquals("No Folder available", ShadowToast.getTextOfLatestToast());

        HDMXPlayerPrivateList p = locked("a.mp4", "b.mp4");
        // Two videos give rows .a, ad, .b: position 2 maps to source index 1 and position 0 to 0;
        // position 3, beyond the rows, is pinned at 0.
        assertEquals(1, p.findIndexInSource(2));
        assertEquals(0, p.findIndexInSource(0));
        assertEquals(0, p.findIndexInSource(3));
        Fixtures.row(p, RV, 0, 0).performLongClick();
        // Confirming a delete with nothing ticked only toasts; both entries stay stored.
        p.findViewById(R.id.img_tbVideoList_actionDelete).performClick();
        Fixtures.ok();
        assertEquals("No video selected, no video delete", ShadowToast.getTextOfLatestToast());
        assertEquals(2, stored().size());
    }
}
