package com.calleno.player.videoplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calleno.player.videoplayer.activity.HDMXPlayerMainActivity;
import com.calleno.player.videoplayer.activity.HDMXPlayerPlayer;
import com.calleno.player.videoplayer.activity.HDMXPlayerPrivateList;
import com.calleno.player.videoplayer.activity.HDMXPlayerVideoList;
import com.calleno.player.videoplayer.activity.PrivacyPolicyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediastore.MediaStoreProvider;
import unnamed.PrivateVideoDb;
import unnamed.SettingsFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private File ext;

    @Before
    public void setUp() {
        ext = Environment.getExternalStorageDirectory();
    }

    private static HDMXPlayerMainActivity start() {
        HDMXPlayerMainActivity a = Robolectric.buildActivity(HDMXPlayerMainActivity.class).setup().get();
        Fixtures.idle();
        return a;
    }

    /** Texts of each row of a list, joined by a space. */
    private static List<String> rows(Activity a, int listId) {
        Fixtures.idle();
        RecyclerView rv = a.findViewById(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            String t = texts(rv.getChildAt(i)).trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The view with id inside the row of listId whose text starts with text. */
    private static View inRow(Activity a, int listId, String text, int id) {
        Fixtures.idle();
        RecyclerView rv = a.findViewById(listId);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if ((texts(rv.getChildAt(i)).trim() + " ").startsWith(text + " ")) return id == 0 ? rv.getChildAt(i) : rv.getChildAt(i).findViewById(id);
        }
        throw new AssertionError("no row " + text + " in " + rows(a, listId));
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        Fixtures.idle();
    }

    private static void menu(Activity a, int itemId) {
        click(a, R.id.img_toolbar_main);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
        Fixtures.idle();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Fixtures.idle();
    }

    /** Opens the folder's options sheet and taps one of its actions. */
    private static void sheet(Activity a, String folder, int action) {
        inRow(a, R.id.rv_main, folder, R.id.img_row_more).performClick();
        Fixtures.idle();
        DialogFragment f = (DialogFragment) ((HDMXPlayerMainActivity) a).getSupportFragmentManager().findFragmentByTag("exampleBottomSheet");
        f.getDialog().findViewById(action).performClick();
        Fixtures.idle();
    }

    private static void rename(Activity a, String folder, String name) {
        sheet(a, folder, R.id.tv_sheet_folder_rename);
        ((EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView())).setText(name);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static EditText find(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = find(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    private static void search(HDMXPlayerMainActivity a, String query) {
        EditText input = a.findViewById(R.id.et_tbMainSearch);
        assertTrue(input.isFocused());
        shadowOf(a).setCurrentFocus(input);
        input.setText(query);
        Fixtures.idle();
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private String[] names(String folder) {
        String[] n = new File(ext, folder).list();
        Arrays.sort(n);
        return n;
    }

    @Test
    public void start_asksStoragePermission_thenListsFoldersFromMediaStore() throws Exception {
        MediaStoreProvider.setRoot(null);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Fixtures.video("Movies", "a.mp4");
        Fixtures.video("Movies", "b.mkv");
        Fixtures.video("Camera", "c.mp4");
        HDMXPlayerMainActivity a = start();
        assertEquals(100, shadowOf(a).getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertFalse(new File(ext, ".MyVideoPlayer").exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(100, shadowOf(a).getLastRequestedPermission().requestedPermissions, new int[]{0, 0});
        assertTrue(new File(ext, ".MyVideoPlayer").isDirectory());
        assertEquals(Arrays.asList("Camera 1", "Movies 2"), rows(a, R.id.rv_main));
        assertEquals(View.GONE, a.findViewById(R.id.tv_main_noVideo).getVisibility());
    }

    @Test
    public void lastPlayedCard_showsTitleAndPosition_andTapPlaysIt() throws Exception {
        Fixtures.device();
        File v = Fixtures.video("Movies", "my.clip.mp4");
        new PrivateVideoDb(RuntimeEnvironment.getApplication()).saveLastPlayed(v.getAbsolutePath(), "01:05", "10:00");
        HDMXPlayerMainActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_player).getVisibility());
        assertEquals("my", ((TextView) a.findViewById(R.id.tv_videoTitle_main)).getText().toString());
        assertEquals("01:05/10:00", ((TextView) a.findViewById(R.id.tv_duration_main)).getText().toString());
        click(a, R.id.rl_player);
        Intent i = next(a);
        assertEquals(HDMXPlayerPlayer.class.getName(), i.getComponent().getClassName());
        assertNull(i.getExtras());
    }

    @Test
    public void tapFolder_opensFolderScreenWithItsVideos() throws Exception {
        Fixtures.device();
        Fixtures.video("Movies", "a.mp4");
        Fixtures.video("Movies", "b.mp4");
        Fixtures.video("Camera", "c.mp4");
        HDMXPlayerMainActivity a = start();
        inRow(a, R.id.rv_main, "Movies", 0).performClick();
        Intent i = next(a);
        assertEquals(HDMXPlayerVideoList.class.getName(), i.getComponent().getClassName());
        assertEquals("Movies", i.getStringExtra("mName"));
        HDMXPlayerVideoList list = Robolectric.buildActivity(HDMXPlayerVideoList.class, i).setup().get();
        List<String> r = rows(list, R.id.rv_videoList);
        assertEquals(2, r.size());
        assertTrue(r.get(0).startsWith("a.mp4") && r.get(1).startsWith("b.mp4"));
    }

    @Test
    public void search_filtersTitles_tapPlays_backCloses() throws Exception {
        Fixtures.device();
        File clip = Fixtures.video("Movies", "holiday.mp4");
        Fixtures.video("Camera", "birthday.mp4");
        Fixtures.video("Camera", "work.mp4");
        HDMXPlayerMainActivity a = start();
        click(a, R.id.img_tbMain_OpenSearch);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_tbMainSearch).getVisibility());
        search(a, "DAY");
        assertEquals(Arrays.asList("birthday", "holiday"), rows(a, R.id.rv_search_main));
        inRow(a, R.id.rv_search_main, "holiday", 0).performClick();
        Intent i = next(a);
        assertEquals(HDMXPlayerPlayer.class.getName(), i.getComponent().getClassName());
        assertEquals(clip.getAbsolutePath(), i.getStringExtra("video_url_search"));
        click(a, R.id.img_tbMainSearch_back);
        assertEquals(View.GONE, a.findViewById(R.id.rl_tbMainSearch).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rv_search_main).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rv_main).getVisibility());
    }

    @Test
    public void selectFolders_deleteThem_lockThem() throws Exception {
        Fixtures.device();
        Fixtures.video("Camera", "c.mp4");
        Fixtures.video("Movies", "a.mp4");
        Fixtures.video("Movies", "b.mp4");
        Fixtures.video("Trips", "t.mp4");
        HDMXPlayerMainActivity a = start();
        menu(a, R.id.action_main_);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_tbMain_actionMode).getVisibility());
        inRow(a, R.id.rv_main, "Camera", R.id.cb_row_folder).performClick();
        inRow(a, R.id.rv_main, "Trips", R.id.cb_row_folder).performClick();
        assertEquals("2  items selected", ((TextView) a.findViewById(R.id.tv_tbMainSelected)).getText().toString());
        click(a, R.id.img_tbMain_actionDelete);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, names("Camera").length + names("Trips").length);
        assertEquals(Arrays.asList("Movies 2"), rows(a, R.id.rv_main));
        inRow(a, R.id.rv_main, "Movies", 0).performLongClick();
        inRow(a, R.id.rv_main, "Movies", R.id.cb_row_folder).performClick();
        click(a, R.id.img_tbMain_hideMultiple);
        press(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{".a.mp4", ".b.mp4"}, names("Movies"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_main_noVideo).getVisibility());
        HDMXPlayerPrivateList p = Robolectric.buildActivity(HDMXPlayerPrivateList.class).setup().get();
        List<String> r = rows(p, R.id.rv_PrivateVideoList);
        assertTrue(r.toString(), r.size() == 2 && r.get(0).startsWith(".a.mp4") && r.get(1).startsWith(".b.mp4"));
    }

    @Test
    public void optionsSheet_locksRenamesAndDeletesFolders() throws Exception {
        Fixtures.device();
        Fixtures.video("Camera", "c.mp4");
        Fixtures.video("Movies", "a.mp4");
        Fixtures.video("Trips", "t.mp4");
        HDMXPlayerMainActivity a = start();
        sheet(a, "Camera", R.id.tv_sheet_folder_lock);
        press(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{".c.mp4"}, names("Camera"));
        assertEquals(1, new PrivateVideoDb(a).getLockedVideos().size());
        rename(a, "Movies", "Films");
        assertArrayEquals(new String[]{"a.mp4"}, names("Films"));
        assertFalse(new File(ext, "Movies").exists());
        sheet(a, "Trips", R.id.tv_sheet_folder_delete);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, names("Trips").length);
        assertEquals(Arrays.asList("Films 1"), rows(a, R.id.rv_main));
    }

    @Test
    public void pullToRefresh_rescans() throws Exception {
        Fixtures.device();
        Fixtures.video("Movies", "a.mp4");
        HDMXPlayerMainActivity a = start();
        assertEquals(Arrays.asList("Movies 1"), rows(a, R.id.rv_main));
        Fixtures.video("Movies", "b.mp4");
        Fixtures.video("Camera", "c.mp4");
        SwipeRefreshLayout srl = a.findViewById(R.id.srl_main);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(srl, "mListener")).onRefresh();
        assertEquals(Arrays.asList("Camera 1", "Movies 2"), rows(a, R.id.rv_main));
    }

    @Test
    public void menu_settingsMoreAppsRateShareAndPrivacyPolicy() throws Exception {
        Fixtures.device();
        Fixtures.video("Movies", "a.mp4");
        HDMXPlayerMainActivity a = start();
        menu(a, R.id.action_main_settings);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.rl_container_main) instanceof SettingsFragment);
        a.onBackPressed();
        Fixtures.idle();
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.rl_container_main));
        assertNull(ShadowDialog.getLatestDialog());
        menu(a, R.id.more_apps);
        Intent i = next(a);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertTrue(i.getDataString().startsWith("https://play.google.com/store/apps/developer?id="));
        menu(a, R.id.rate);
        assertEquals("market://details?id=" + a.getPackageName(), next(a).getDataString());
        menu(a, R.id.share);
        Intent share = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(a.getPackageName()));
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        menu(a, R.id.privacy_policy);
        assertNull(next(a));
        assertEquals("No Internet Connection..", ShadowToast.getTextOfLatestToast());
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        menu(a, R.id.privacy_policy);
        assertEquals(PrivacyPolicyActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void back_showsExitRatePrompt_exitGoesHome_rateOpensStore_thenBackFinishes() throws Exception {
        Fixtures.device();
        HDMXPlayerMainActivity a = start();
        a.onBackPressed();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Do you really want to Exit ?", ((TextView) d.findViewById(R.id.tv_rate_message)).getText().toString());
        d.findViewById(R.id.tv_rate_negative).performClick();
        Intent home = next(a);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(a.isFinishing());
        HDMXPlayerMainActivity b = start();
        b.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_rate_positive).performClick();
        Intent store = next(b);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + b.getPackageName(), store.getDataString());
        assertFalse(b.isFinishing());
        Dialog shown = ShadowDialog.getLatestDialog();
        b.onBackPressed();
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertTrue(b.isFinishing());
    }

    @Test
    public void privateFolderButton_opensPrivateList() {
        Fixtures.device();
        HDMXPlayerMainActivity a = start();
        click(a, R.id.img_tbMainPrivateFolder);
        assertEquals(HDMXPlayerPrivateList.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void folderGrouping_countLabels_emptyStates() throws Exception {
        Fixtures.device();
        HDMXPlayerMainActivity empty = start();
        assertTrue(new File(ext, ".MyVideoPlayer").isDirectory());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_main_noVideo).getVisibility());
        menu(empty, R.id.action_main_);
        assertEquals("No Folder Available", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, empty.findViewById(R.id.rl_tbMain_actionMode).getVisibility());
        Fixtures.video("Movies", "a.mp4");
        Fixtures.video("Movies", "b.mp4");
        Fixtures.video("x/movies", "c.mp4");
        Fixtures.video("Camera", "d.mp4");
        assertEquals(Arrays.asList("Camera 1", "Movies 3"), rows(start(), R.id.rv_main));
    }

    @Test
    public void emptyQueryMatchesAll_blankOrSameRenameIgnored_deleteNothingSelectedToasts() throws Exception {
        Fixtures.device();
        Fixtures.video("Movies", "a.mp4");
        Fixtures.video("Camera", "c.mp4");
        HDMXPlayerMainActivity a = start();
        click(a, R.id.img_tbMain_OpenSearch);
        search(a, "zzz");
        assertEquals(0, rows(a, R.id.rv_search_main).size());
        search(a, "");
        assertEquals(Arrays.asList("c", "a"), rows(a, R.id.rv_search_main));
        click(a, R.id.img_tbMainSearch_back);
        rename(a, "Movies", "  ");
        rename(a, "Movies", "MOVIES");
        assertArrayEquals(new String[]{"Camera", "Movies"}, Arrays.stream(ext.list()).filter(n -> !n.startsWith(".")).sorted().toArray());
        assertEquals(Arrays.asList("Camera 1", "Movies 1"), rows(a, R.id.rv_main));
        menu(a, R.id.action_main_);
        click(a, R.id.img_tbMain_actionDelete);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("No video selected, no video delete", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows(a, R.id.rv_main).size());
    }
}
