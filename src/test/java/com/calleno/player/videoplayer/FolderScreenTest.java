package com.calleno.player.videoplayer;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.calleno.player.videoplayer.activity.HDMXPlayerMainActivity;
import com.calleno.player.videoplayer.activity.HDMXPlayerPlayer;
import com.calleno.player.videoplayer.activity.HDMXPlayerVideoList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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

    @Before
    public void setUp() throws Exception {
        Fixtures.device();
        // FileProvider caches its roots statically; each test has a new external storage dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void folderRowOpensItsVideosInStoredViewMode() throws Exception {
        for (String n : new String[]{"a.mp4", "b.mp4", "c.mp4", "d.mp4"}) {
            Fixtures.video("Movies", n);
        }
        HDMXPlayerMainActivity main = Robolectric.buildActivity(HDMXPlayerMainActivity.class).setup().get();
        lay(main);
        RecyclerView folders = main.findViewById(R.id.rv_main);
        folders.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cv_roe_main).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("main_page", intent.getStringExtra("FROM"));
        assertEquals("Movies", intent.getStringExtra("mName"));
        HDMXPlayerVideoList list = Robolectric.buildActivity(HDMXPlayerVideoList.class, intent).setup().get();
        lay(list);
        RecyclerView rv = list.findViewById(R.id.rv_videoList);
        assertFalse(rv.getLayoutManager() instanceof GridLayoutManager);
        assertEquals("[1, 2, 1, 1, 3, 1]", types(rv).toString());
        assertEquals("a.mp4", text(row(list, 0, R.id.tv_row_video_name)));
        list.findViewById(R.id.img_toolbar).performClick();
        assertEquals(3, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        assertEquals(1, new PrivateVideoDb(list).getViewMode());
        HDMXPlayerVideoList again = Robolectric.buildActivity(HDMXPlayerVideoList.class, intent).setup().get();
        RecyclerView rv2 = again.findViewById(R.id.rv_videoList);
        assertEquals(3, ((GridLayoutManager) rv2.getLayoutManager()).getSpanCount());
        assertEquals("[4, 4, 4, 2, 4]", types(rv2).toString());
        again.findViewById(R.id.img_toolbar).performClick();
        assertFalse(rv2.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(0, new PrivateVideoDb(again).getViewMode());
    }

    @Test
    public void tapOnVideoPlaysItWithTheFolderList() throws Exception {
        HDMXPlayerVideoList list = open("Trip", "a.mp4", "b.mp4", "c.mp4");
        row(list, 2, R.id.cv_row_videoList).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals("videoList", intent.getStringExtra("FROM"));
        assertEquals(1, intent.getIntExtra("video_position", -1));
        assertEquals(4, ((List<?>) intent.getSerializableExtra("video_list")).size());
        HDMXPlayerPlayer player = Robolectric.buildActivity(HDMXPlayerPlayer.class, intent).setup().get();
        VideoView view = player.findViewById(R.id.vv_player);
        assertEquals(file("Trip", "b.mp4").getPath(), shadowOf(view).getVideoPath());
    }

    @Test
    public void optionsSheetShowsSharesHidesAndRenames() throws Exception {
        HDMXPlayerVideoList list = open("Trip", "clip.v1.mp4", "d.mp4", "e.mp4");
        sheet(list, 0, R.id.tv_sheet_video_properties);
        Dialog props = ShadowDialog.getLatestDialog();
        assertEquals("clip.v1.mp4", text(props.findViewById(R.id.tv_propDialog_valueName)));
        assertEquals(file("Trip", "clip.v1.mp4").getAbsolutePath(), text(props.findViewById(R.id.tv_propDialog_valueLocation)));

        sheet(list, 2, R.id.tv_sheet_video_share);
        assertShared(shadowOf(list).getNextStartedActivity(), "d.mp4");

        sheet(list, 3, R.id.tv_sheet_video_hide);
        ok();
        assertFalse(file("Trip", "e.mp4").exists());
        assertTrue(file("Trip", ".e.mp4").exists());
        ArrayList<VideoItem> locked = new PrivateVideoDb(list).getLockedVideos();
        assertEquals(1, locked.size());
        assertEquals(file("Trip", ".e.mp4").getPath(), locked.get(0).getPath());
        lay(list);

        sheet(list, 0, R.id.tv_sheet_video_rename);
        EditText edit = editIn(ShadowDialog.getLatestDialog(), "clip.v1");
        assertEquals("clip.v1", edit.getText().toString());
        edit.setText("holiday");
        ok();
        assertFalse(file("Trip", "clip.v1.mp4").exists());
        assertTrue(file("Trip", "holiday.mp4").exists());
        assertEquals("d.mp4", text(row(list, 0, R.id.tv_row_video_name)));
    }

    @Test
    public void selectedVideosShowPropertiesShareHideAndDelete() throws Exception {
        HDMXPlayerVideoList list = open("Sel", "a.mp4", "b.mp4", "c.mp4");
        list.findViewById(R.id.img_toolbarList_more).performClick();
        list.onMenuItemClick(item(list, R.menu.hdmxplayermenu_list, R.id.action_list_select));
        assertEquals(View.VISIBLE, list.findViewById(R.id.rl_toolBarVideoList_actionMode).getVisibility());
        row(list, 0, R.id.cb_row_video).performClick();
        row(list, 2, R.id.cb_row_video).performClick();
        assertEquals("2  items selected", text(list.findViewById(R.id.tv_tbSelected)));
        list.onMenuItemClick(item(list, R.menu.hdmxplayermenu_action, R.id.action_list_action_properties));
        Dialog props = ShadowDialog.getLatestDialog();
        assertEquals("2", text(props.findViewById(R.id.tv_propDialMultiValueContain)));
        assertEquals(Formatter.formatFileSize(list, 2048), text(props.findViewById(R.id.tv_propDialMultiValueSize)));
        list.onMenuItemClick(item(list, R.menu.hdmxplayermenu_action, R.id.action_list_action_share));
        assertShared(shadowOf(list).getNextStartedActivity(), "a.mp4", "b.mp4");

        row(list, 2, R.id.cb_row_video).performClick();
        list.onMenuItemClick(item(list, R.menu.hdmxplayermenu_action, R.id.action_list_action_properties));
        assertEquals("a.mp4", text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_propDialog_valueName)));
        list.findViewById(R.id.img_tbVideoList_hideMultiple).performClick();
        ok();
        assertTrue(file("Sel", ".a.mp4").exists());
        assertEquals(file("Sel", ".a.mp4").getPath(), new PrivateVideoDb(list).getLockedVideos().get(0).getPath());
        assertEquals(View.VISIBLE, list.findViewById(R.id.rl_toolBarVideoList).getVisibility());

        row(list, 1, R.id.cv_row_videoList).performLongClick();
        row(list, 1, R.id.cb_row_video).performClick();
        list.findViewById(R.id.img_tbVideoList_actionDelete).performClick();
        ok();
        assertFalse(file("Sel", "b.mp4").exists());
        assertEquals("[2, 1]", types(list.findViewById(R.id.rv_videoList)).toString());
    }

    @Test
    public void adRowsGoAtTheirPlacesAndPositionsMapPastThem() throws Exception {
        String[] names = new String[12];
        for (int i = 0; i < 12; i++) {
            names[i] = String.format("v%02d.mp4", i);
        }
        HDMXPlayerVideoList list = open("Many", names);
        RecyclerView rv = list.findViewById(R.id.rv_videoList);
        assertEquals("16 [1:2, 4:3, 9:3, 14:3]", ads(rv));
        assertEquals(1, list.findOriginalIndex(2));
        assertEquals(3, list.findOriginalIndex(5));
        assertEquals(11, list.findOriginalIndex(15));
        assertEquals(0, list.findOriginalIndex(16));
        list.findViewById(R.id.img_toolbar).performClick();
        assertEquals("14 [3:2, 10:3]", ads(rv));
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) rv.getLayoutManager()).getSpanSizeLookup();
        assertEquals(3, spans.getSpanSize(3));
        assertEquals(3, spans.getSpanSize(10));
        assertEquals(1, spans.getSpanSize(11));
        assertEquals(9, list.findOriginalIndex(11));
    }

    @Test
    public void blankRenameAndEmptySelectionChangeNothing() throws Exception {
        HDMXPlayerVideoList list = open("Few", "a.mp4", "b.mp4");
        sheet(list, 0, R.id.tv_sheet_video_rename);
        editIn(ShadowDialog.getLatestDialog(), "a").setText("  ");
        ok();
        assertEquals("[a.mp4, b.mp4]", names("Few"));

        row(list, 0, R.id.cv_row_videoList).performLongClick();
        list.findViewById(R.id.img_tbVideoList_actionDelete).performClick();
        ok();
        assertEquals("No video selected, no video delete", ShadowToast.getTextOfLatestToast());
        assertEquals("[a.mp4, b.mp4]", names("Few"));

        list.onMenuItemClick(item(list, R.menu.hdmxplayermenu_action, R.id.action_list_action_properties));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Video Selected", text(list.findViewById(R.id.snackbar_text)));
    }

    private static String ads(RecyclerView rv) {
        List<String> ads = new ArrayList<>();
        List<Integer> types = types(rv);
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i) == 2 || types.get(i) == 3) {
                ads.add(i + ":" + types.get(i));
            }
        }
        return types.size() + " " + ads;
    }

    private static MenuItem item(HDMXPlayerVideoList list, int menu, int id) {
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
            assertEquals("com.calleno.player.videoplayer", uris.get(i).getAuthority());
            assertTrue(uris.get(i).getPath().endsWith("/" + names[i]));
        }
    }

    private static HDMXPlayerVideoList open(String folder, String... names) throws Exception {
        for (String n : names) {
            Fixtures.video(folder, n);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HDMXPlayerVideoList.class)
                .putExtra("FROM", "main_page").putExtra("mName", folder);
        HDMXPlayerVideoList list = Robolectric.buildActivity(HDMXPlayerVideoList.class, intent).setup().get();
        lay(list);
        return list;
    }

    private static void sheet(HDMXPlayerVideoList list, int position, int action) {
        row(list, position, R.id.img_row_more_videoList).performClick();
        Fixtures.idle();
        list.getSupportFragmentManager().findFragmentByTag("bottom_view_video_list").getView()
                .findViewById(action).performClick();
        Fixtures.idle();
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
    }

    private static View row(android.app.Activity a, int position, int id) {
        lay(a);
        RecyclerView rv = a.findViewById(R.id.rv_videoList);
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static void lay(android.app.Activity a) {
        Fixtures.idle();
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 6000);
    }

    private static EditText editIn(Dialog d, String text) {
        ArrayList<View> found = new ArrayList<>();
        d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !(v instanceof EditText));
        return (EditText) found.get(0);
    }

    private static List<Integer> types(RecyclerView rv) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            types.add(rv.getAdapter().getItemViewType(i));
        }
        return types;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String names(String folder) {
        String[] names = file(folder, "").list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    private static File file(String folder, String name) {
        return new File(new File(android.os.Environment.getExternalStorageDirectory(), folder), name);
    }
}
