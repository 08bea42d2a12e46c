/*
 * Robolectric tests of the folder screen. Each test writes real files into a folder of the
 * external storage and opens the screen on it the way the main screen does. The tests check the
 * adapter's item types (1 list row, 4 grid tile, 2 and 3 ad rows) and how adapter positions map
 * back past ad rows. They also cover the hand-over to the player and its auto-advance, the options
 * sheet actions, and multi-selection with checkboxes. Files on disk and PrivateVideoDb are checked
 * along with the screen, because hide, rename and delete act on both.
 */
package com.calleno.player.videoplayer;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.VideoView;

import com.calleno.player.videoplayer.activity.HDMXPlayerPlayer;
import com.calleno.player.videoplayer.activity.HDMXPlayerVideoList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import unnamed.PrivateVideoDb;
import unnamed.VideoItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The folder screen: its rows, the player hand-over, the options sheet and the selection actions. */
@RunWith(RobolectricTestRunner.class)
public class FolderScreenTest {
    private static final int RV = R.id.rv_videoList;

    @Before
    public void setUp() throws Exception {
        Fixtures.device();
        // FileProvider caches its roots statically; each test has a new external storage dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void videosShowInTheStoredViewMode() throws Exception {
        HDMXPlayerVideoList list = open("Movies", "a.mp4", "b.mp4", "c.mp4", "d.mp4");
        RecyclerView rv = list.findViewById(RV);
        // A fresh install starts in list mode.
        assertFalse(rv.getLayoutManager() instanceof GridLayoutManager);
        // Four videos in list mode give six items: a type 2 ad after the first video and a type 3
        // ad after the third.
        assertEquals("[1, 2, 1, 1, 3, 1]", Fixtures.types(rv).toString());
        assertEquals("a.mp4", Fixtures.text(Fixtures.row(list, RV, 0, R.id.tv_row_video_name)));
        list.findViewById(R.id.img_toolbar).performClick();
        // The toolbar icon switches to a three-column grid and stores mode 1, which a newly opened
        // screen reads back.
        assertEquals(3, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        assertEquals(1, new PrivateVideoDb(list).getViewMode());
        HDMXPlayerVideoList again = Fixtures.folder("Movies");
        RecyclerView rv2 = again.findViewById(RV);
        assertEquals(3, ((GridLayoutManager) rv2.getLayoutManager()).getSpanCount());
        // In grid mode the ad follows three tiles, at index 3, so it starts a row of its own.
        assertEquals("[4, 4, 4, 2, 4]", Fixtures.types(rv2).toString());
        again.findViewById(R.id.img_toolbar).performClick();
        assertFalse(rv2.getLayoutManager() instanceof GridLayoutManager);
        // Switching back stores mode 0 again.
        assertEquals(0, new PrivateVideoDb(again).getViewMode());
    }

    @Test
    public void tapOnVideoPlaysItWithTheFolderListPastItsAdRowsThenTheNext() throws Exception {
        HDMXPlayerVideoList list = open("Trip", "a.mp4", "b.mp4", "c.mp4");
        // Adapter position 2 is b.mp4 because position 1 holds the ad row.
        Fixtures.row(list, RV, 2, R.id.cv_row_videoList).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals("videoList", intent.getStringExtra("FROM"));
        // video_position counts videos only, so b, the second video, is 1. The handed list still
        // includes the ad item, and that item is at index 1.
        assertEquals(1, intent.getIntExtra("video_position", -1));
        List<VideoItem> handed = (List<VideoItem>) intent.getSerializableExtra("video_list");
        assertEquals(4, handed.size());
        assertEquals(2, handed.get(1).getViewType());
        HDMXPlayerPlayer player = Robolectric.buildActivity(HDMXPlayerPlayer.class, intent).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.vv_player));
        assertEquals(file("Trip", "b.mp4").getPath(), video.getVideoPath());
        // The player starts b at once, and each completion moves to the next video.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(file("Trip", "c.mp4").getPath(), video.getVideoPath());
        video.getOnCompletionListener().onCompletion(null);
        // Completion on the last video stays on c and does not wrap back to the first.
        assertEquals(file("Trip", "c.mp4").getPath(), video.getVideoPath());
    }

    @Test
    public void optionsSheetShowsSharesHidesAndRenames() throws Exception {
        // A name with two dots checks that rename strips only the final extension.
        HDMXPlayerVideoList list = open("Trip", "clip.v1.mp4", "d.mp4", "e.mp4");
        Fixtures.sheet(list, "clip.v1.mp4", R.id.tv_sheet_video_properties);
        Dialog props = ShadowDialog.getLatestDialog();
        assertEquals("clip.v1.mp4", Fixtures.text(props.findViewById(R.id.tv_propDialog_valueName)));
        // The properties dialog shows the bare file name and its absolute path.
        assertEquals(file("Trip", "clip.v1.mp4").getAbsolutePath(), Fixtures.text(props.findViewById(R.id.tv_propDialog_valueLocation)));

        Fixtures.sheet(list, "d.mp4", R.id.tv_sheet_video_share);
        assertShared(shadowOf(list).getNextStartedActivity(), "d.mp4");

        Fixtures.sheet(list, "e.mp4", R.id.tv_sheet_video_hide);
        Fixtures.ok();
        assertFalse(file("Trip", "e.mp4").exists());
        // Hiding renames the file with a leading dot in the same folder and records the new path
        // in PrivateVideoDb.
        assertTrue(file("Trip", ".e.mp4").exists());
        ArrayList<VideoItem> locked = new PrivateVideoDb(list).getLockedVideos();
        assertEquals(1, locked.size());
        assertEquals(file("Trip", ".e.mp4").getPath(), locked.get(0).getPath());

        Fixtures.sheet(list, "clip.v1.mp4", R.id.tv_sheet_video_rename);
        EditText edit = Fixtures.edit();
        // The field is prefilled without the final extension, and the new name gets ".mp4" added
        // back.
        assertEquals("clip.v1", edit.getText().toString());
        edit.setText("holiday");
        Fixtures.ok();
        assertFalse(file("Trip", "clip.v1.mp4").exists());
        assertTrue(file("Trip", "holiday.mp4").exists());
        // After the rename d.mp4 is the first row, so the list was rebuilt from the new names.
        assertEquals("d.mp4", Fixtures.text(Fixtures.row(list, RV, 0, R.id.tv_row_video_name)));
        Fixtures.row(list, RV, "holiday.mp4", R.id.cv_row_videoList).performClick();
        // Tapping the renamed row plays the file under its new path.
        HDMXPlayerPlayer player = Robolectric.buildActivity(HDMXPlayerPlayer.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals(file("Trip", "holiday.mp4").getPath(), shadowOf((VideoView) player.findViewById(R.id.vv_player)).getVideoPath());
    }

    @Test
    public void selectedVideosShowPropertiesShareHideAndDelete() throws Exception {
        HDMXPlayerVideoList list = open("Sel", "a.mp4", "b.mp4", "c.mp4");
        Fixtures.sheet(list, "c.mp4", R.id.tv_sheet_video_hide);
        // Cancelling the hide dialog leaves all three files unchanged.
        Fixtures.cancel();
        list.findViewById(R.id.img_toolbarList_more).performClick();
        // Selection mode starts from the overflow menu. onMenuItemClick is called directly with an
        // item inflated from the same menu resource.
        list.onMenuItemClick(item(list, R.menu.hdmxplayermenu_list, R.id.action_list_select));
        assertEquals(View.VISIBLE, list.findViewById(R.id.rl_toolBarVideoList_actionMode).getVisibility());
        // Positions 0 and 2 are a.mp4 and b.mp4, and position 1 is the ad row.
        Fixtures.row(list, RV, 0, R.id.cb_row_video).performClick();
        Fixtures.row(list, RV, 2, R.id.cb_row_video).performClick();
        // The label has two spaces between the count and the word "items".
        assertEquals("2  items selected", Fixtures.text(list.findViewById(R.id.tv_tbSelected)));
        list.onMenuItemClick(item(list, R.menu.hdmxplayermenu_action, R.id.action_list_action_properties));
        Dialog props = ShadowDialog.getLatestDialog();
        assertEquals("2", Fixtures.text(props.findViewById(R.id.tv_propDialMultiValueContain)));
        // Two 1024-byte files make 2048 bytes, formatted the same way the screen formats them.
        assertEquals(Formatter.formatFileSize(list, 2048), Fixtures.text(props.findViewById(R.id.tv_propDialMultiValueSize)));
        list.onMenuItemClick(item(list, R.menu.hdmxplayermenu_action, R.id.action_list_action_share));
        assertShared(shadowOf(list).getNextStartedActivity(), "a.mp4", "b.mp4");

        // Unchecking a leaves only b selected, so properties shows the single-file dialog.
        Fixtures.row(list, RV, 0, R.id.cb_row_video).performClick();
        list.onMenuItemClick(item(list, R.menu.hdmxplayermenu_action, R.id.action_list_action_properties));
        assertEquals("b.mp4", Fixtures.text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_propDialog_valueName)));
        list.findViewById(R.id.img_tbVideoList_hideMultiple).performClick();
        Fixtures.ok();
        // Only b is hidden; a and c keep their names.
        assertEquals("[.b.mp4, a.mp4, c.mp4]", names("Sel"));
        assertEquals(file("Sel", ".b.mp4").getPath(), new PrivateVideoDb(list).getLockedVideos().get(0).getPath());
        // Hiding ends selection mode and brings back the normal toolbar.
        assertEquals(View.VISIBLE, list.findViewById(R.id.rl_toolBarVideoList).getVisibility());

        // With b hidden, position 2 is c.mp4. A long press enters selection mode with nothing
        // checked yet.
        Fixtures.row(list, RV, 2, R.id.cv_row_videoList).performLongClick();
        assertEquals("0 item selected", Fixtures.text(list.findViewById(R.id.tv_tbSelected)));
        Fixtures.row(list, RV, 2, R.id.cb_row_video).performClick();
        list.findViewById(R.id.img_tbVideoList_actionDelete).performClick();
        Fixtures.ok();
        assertFalse(file("Sel", "c.mp4").exists());
        // Deleting c leaves a.mp4 and its ad row.
        assertEquals("[1, 2]", Fixtures.types(list.findViewById(RV)).toString());
    }

    @Test
    public void adRowsGoAtTheirPlacesAndPositionsMapPastThem() throws Exception {
        String[] names = new String[12];
        for (int i = 0; i < 12; i++) {
            // Zero-padded names make name order match creation order: v00 up to v11.
            names[i] = String.format("v%02d.mp4", i);
        }
        HDMXPlayerVideoList list = open("Many", names);
        RecyclerView rv = list.findViewById(RV);
        // Twelve videos in list mode make 16 items: a type 2 ad at index 1 and type 3 ads at 4, 9
        // and 14.
        assertEquals("16 [1:2, 4:3, 9:3, 14:3]", ads(rv));
        assertEquals(1, list.findOriginalIndex(2));
        assertEquals(3, list.findOriginalIndex(5));
        // findOriginalIndex maps adapter positions to video indexes. Position 5 is past the ads at
        // 1 and 4, so it gives 5-2=3; position 15 is past all four ads, so it gives 11.
        assertEquals(11, list.findOriginalIndex(15));
        // A position past the end, here 16, gives 0.
        assertEquals(0, list.findOriginalIndex(16));
        list.findViewById(R.id.img_toolbar).performClick();
        // Grid mode has 14 items, with ads at 3 and 10.
        assertEquals("14 [3:2, 10:3]", ads(rv));
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) rv.getLayoutManager()).getSpanSizeLookup();
        // Ad rows span all three columns, and video tiles span one.
        assertEquals(3, spans.getSpanSize(3));
        assertEquals(3, spans.getSpanSize(10));
        assertEquals(1, spans.getSpanSize(11));
        // Position 11 is past the ads at 3 and 10, so it maps to video 9.
        assertEquals(9, list.findOriginalIndex(11));
    }

    @Test
    public void blankRenameAndEmptySelectionChangeNothing() throws Exception {
        HDMXPlayerVideoList list = open("Few", "a.mp4", "b.mp4");
        Fixtures.sheet(list, "a.mp4", R.id.tv_sheet_video_rename);
        Fixtures.edit().setText("  ");
        // A blank name is ignored, and both files keep their names.
        Fixtures.ok();
        assertEquals("[a.mp4, b.mp4]", names("Few"));

        Fixtures.row(list, RV, 0, R.id.cv_row_videoList).performLongClick();
        // Delete with nothing selected removes no file and shows a toast instead.
        list.findViewById(R.id.img_tbVideoList_actionDelete).performClick();
        Fixtures.ok();
        assertEquals("No video selected, no video delete", ShadowToast.getTextOfLatestToast());
        assertEquals("[a.mp4, b.mp4]", names("Few"));

        list.onMenuItemClick(item(list, R.menu.hdmxplayermenu_action, R.id.action_list_action_properties));
        // Running what is due puts the snackbar in the view tree before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Video Selected", Fixtures.text(list.findViewById(R.id.snackbar_text)));
    }

    /**
     * Formats the total item count followed by index:type for each ad item, for example "14 [3:2,
     * 10:3]".
     */
    private static String ads(RecyclerView rv) {
        List<String> ads = new ArrayList<>();
        List<Integer> types = Fixtures.types(rv);
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i) == 2 || types.get(i) == 3) {
                ads.add(i + ":" + types.get(i));
            }
        }
        return types.size() + " " + ads;
    }

    private static MenuItem item(HDMXPlayerVideoList list, int menu, int id) {
        // The popup is used only to inflate the menu resource into real MenuItems; it is never
        // shown.
        PopupMenu popup = new PopupMenu(list, list.findViewById(R.id.img_toolbarList_more));
        popup.inflate(menu);
        return popup.getMenu().findItem(id);
    }

    private static void assertShared(Intent share, String... names) {
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(names.length, uris.size());
        for (int i = 0; i < names.length; i++) {
            assertEquals("content", uris.get(i).getScheme());
            // The content authority must be the package name, and each URI path must end in the
            // given file names, in order.
            assertEquals("com.calleno.player.videoplayer", uris.get(i).getAuthority());
            assertTrue(uris.get(i).getPath().endsWith("/" + names[i]));
        }
    }

    private static HDMXPlayerVideoList open(String folder, String... names) throws Exception {
        for (String n : names) {
            // The files are on disk before the screen opens, so its first load sees them.
            Fixtures.video(folder, n);
        }
        return Fixtures.folder(folder);
    }

    private static String names(String folder) {
        // The listing is sorted so results are stable. Hidden dot files are included, and "."
        // sorts before letters.
        String[] names = file(folder, "").list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    private static File file(String folder, String name) {
        return new File(new File(android.os.Environment.getExternalStorageDirectory(), folder), name);
    }
}
