/*
 * Robolectric tests of the main screen. Each test writes video files into folders of the external
 * storage, then checks what the screen lists and which activities it starts. Folder rows read as
 * name then count. The tests cover the storage permission request, the last-played card and
 * search. They also cover selecting folders to delete or hide them, the folder options sheet,
 * pull-to-refresh, the overflow menu, the exit prompt on back, and empty or no-op input. Most
 * tests call Fixtures.device first so permissions are already granted; the permission test
 * registers the provider itself and grants nothing.
 */
package com.calleno.player.videoplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;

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
        // Each test gets a new external storage directory, kept here for checking files on disk.
        ext = Environment.getExternalStorageDirectory();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Running posted work makes the click's effects visible before the next step.
        Fixtures.idle();
    }

    private static void menu(Activity a, int itemId) {
        click(a, R.id.img_toolbar_main);
        // The menu is opened through its toolbar button, so the popup the screen builds is the one
        // acted on.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
        Fixtures.idle();
    }

    private static void rename(HDMXPlayerMainActivity a, String folder, String name) {
        Fixtures.sheet(a, folder, R.id.tv_sheet_folder_rename);
        Fixtures.edit().setText(name);
        Fixtures.ok();
    }

    private static void search(HDMXPlayerMainActivity a, String query) {
        EditText input = a.findViewById(R.id.et_tbMainSearch);
        assertTrue(input.isFocused());
        // Also sets the field as the activity's current focus, as it is on a device after search
        // opens.
        shadowOf(a).setCurrentFocus(input);
        input.setText(query);
        Fixtures.idle();
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Names are sorted so results are stable, and hidden dot files are included.
     */
    private String[] names(String folder) {
        String[] n = new File(ext, folder).list();
        Arrays.sort(n);
        return n;
    }

    @Test
    public void start_asksStoragePermission_thenListsFoldersFromMediaStore() throws Exception {
        // The provider is registered without granting storage access, so the screen has to ask for
        // it.
        MediaStoreProvider.setRoot(null);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Fixtures.video("Movies", "a.mp4");
        Fixtures.video("Movies", "b.mkv");
        Fixtures.video("Camera", "c.mp4");
        HDMXPlayerMainActivity a = Fixtures.main();
        // The screen asks with request code 100 and does not create the app folder before access
        // is granted.
        assertEquals(100, shadowOf(a).getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertFalse(new File(ext, ".MyVideoPlayer").exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A result of 0 for each permission is PERMISSION_GRANTED. The screen then creates
        // .MyVideoPlayer and lists the folders.
        a.onRequestPermissionsResult(100, shadowOf(a).getLastRequestedPermission().requestedPermissions, new int[]{0, 0});
        assertTrue(new File(ext, ".MyVideoPlayer").isDirectory());
        // Folders sort by name, each with its video count. Movies has a.mp4 and b.mkv, so .mkv
        // files count too.
        assertEquals(Arrays.asList("Camera 1", "Movies 2"), Fixtures.rows(a, R.id.rv_main));
        assertEquals(View.GONE, a.findViewById(R.id.tv_main_noVideo).getVisibility());
    }

    @Test
    public void lastPlayedCard_showsTitleAndPosition_andTapPlaysIt() throws Exception {
        Fixtures.device();
        File v = Fixtures.video("Movies", "my.clip.mp4");
        // The saved position and duration show joined by "/", and the title drops only the final
        // extension, leaving "my.clip".
        new PrivateVideoDb(RuntimeEnvironment.getApplication()).saveLastPlayed(v.getAbsolutePath(), "01:05", "10:00");
        HDMXPlayerMainActivity a = Fixtures.main();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_player).getVisibility());
        assertEquals("my.clip", Fixtures.text(a.findViewById(R.id.tv_videoTitle_main)));
        assertEquals("01:05/10:00", Fixtures.text(a.findViewById(R.id.tv_duration_main)));
        click(a, R.id.rl_player);
        Intent i = next(a);
        assertEquals(HDMXPlayerPlayer.class.getName(), i.getComponent().getClassName());
        // From this card the player starts with no extras at all.
        assertNull(i.getExtras());
    }

    @Test
    public void tapFolder_opensFolderScreenOnThatFolder() throws Exception {
        Fixtures.device();
        Fixtures.video("Movies", "a.mp4");
        Fixtures.video("Camera", "c.mp4");
        HDMXPlayerMainActivity a = Fixtures.main();
        // Passing 0 as the id clicks the whole folder row.
        Fixtures.row(a, R.id.rv_main, "Movies", 0).performClick();
        HDMXPlayerVideoList list = Fixtures.next(a, HDMXPlayerVideoList.class);
        assertEquals("main_page", list.getIntent().getStringExtra("FROM"));
        assertEquals("Movies", list.getIntent().getStringExtra("mName"));
        // The folder screen shows the folder name in its toolbar.
        assertEquals("Movies", Fixtures.text(list.findViewById(R.id.tv_toolbar)));
    }

    @Test
    public void search_filtersTitles_tapPlays_backCloses() throws Exception {
        Fixtures.device();
        File clip = Fixtures.video("Movies", "holiday.mp4");
        Fixtures.video("Camera", "birthday.mp4");
        Fixtures.video("Camera", "work.mp4");
        HDMXPlayerMainActivity a = Fixtures.main();
        click(a, R.id.img_tbMain_OpenSearch);
        click(a, R.id.img_tbMainSearch_back);
        // Opening, closing and reopening checks that the search bar can be shown again after back.
        click(a, R.id.img_tbMain_OpenSearch);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_tbMainSearch).getVisibility());
        // Matching ignores case, so "DAY" finds holiday and birthday, shown without extension, and
        // leaves out work.mp4.
        search(a, "DAY");
        assertEquals(Arrays.asList("birthday", "holiday"), Fixtures.rows(a, R.id.rv_search_main));
        Fixtures.row(a, R.id.rv_search_main, "holiday", 0).performClick();
        Intent i = next(a);
        assertEquals(HDMXPlayerPlayer.class.getName(), i.getComponent().getClassName());
        // A search result hands the player the file's absolute path in video_url_search.
        assertEquals(clip.getAbsolutePath(), i.getStringExtra("video_url_search"));
        click(a, R.id.img_tbMainSearch_back);
        assertEquals(View.GONE, a.findViewById(R.id.rl_tbMainSearch).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rv_search_main).getVisibility());
        // Back from search hides the bar and the results and shows the folder list again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.rv_main).getVisibility());
    }

    @Test
    public void selectFolders_deleteThem_lockThem() throws Exception {
        Fixtures.device();
        Fixtures.video("Camera", "c.mp4");
        Fixtures.video("Movies", "a.mp4");
        Fixtures.video("Movies", "b.mp4");
        Fixtures.video("Trips", "t.mp4");
        HDMXPlayerMainActivity a = Fixtures.main();
        // action_main_ turns on folder selection mode.
        menu(a, R.id.action_main_);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_tbMain_actionMode).getVisibility());
        Fixtures.row(a, R.id.rv_main, "Camera", R.id.cb_row_folder).performClick();
        Fixtures.row(a, R.id.rv_main, "Trips", R.id.cb_row_folder).performClick();
        assertEquals("2  items selected", Fixtures.text(a.findViewById(R.id.tv_tbMainSelected)));
        click(a, R.id.img_tbMain_actionDelete);
        Fixtures.ok();
        // Deleting the ticked folders removes their files, and only Movies is listed afterwards.
        assertEquals(0, names("Camera").length + names("Trips").length);
        assertEquals(Arrays.asList("Movies 2"), Fixtures.rows(a, R.id.rv_main));
        // A long press also enters selection mode, and the row's checkbox is ticked after it.
        Fixtures.row(a, R.id.rv_main, "Movies", 0).performLongClick();
        Fixtures.row(a, R.id.rv_main, "Movies", R.id.cb_row_folder).performClick();
        click(a, R.id.img_tbMain_hideMultiple);
        Fixtures.ok();
        // Hiding prefixes each file in the folder with a dot. Those files are no longer listed, so
        // the empty-state text appears.
        assertArrayEquals(new String[]{".a.mp4", ".b.mp4"}, names("Movies"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_main_noVideo).getVisibility());
        HDMXPlayerPrivateList p = Robolectric.buildActivity(HDMXPlayerPrivateList.class).setup().get();
        List<String> r = Fixtures.rows(p, R.id.rv_PrivateVideoList);
        // The private list shows both hidden files in name order, each row starting with the
        // dotted name.
        assertTrue(r.toString(), r.size() == 2 && r.get(0).startsWith(".a.mp4") && r.get(1).startsWith(".b.mp4"));
    }

    @Test
    public void optionsSheet_locksRenamesAndDeletesFolders() throws Exception {
        Fixtures.device();
        Fixtures.video("Camera", "c.mp4");
        Fixtures.video("Movies", "a.mp4");
        Fixtures.video("Trips", "t.mp4");
        HDMXPlayerMainActivity a = Fixtures.main();
        // Locking from the sheet hides the folder's only file and records one locked video.
        Fixtures.sheet(a, "Camera", R.id.tv_sheet_folder_lock);
        Fixtures.ok();
        assertArrayEquals(new String[]{".c.mp4"}, names("Camera"));
        assertEquals(1, new PrivateVideoDb(a).getLockedVideos().size());
        rename(a, "Movies", "Films");
        // Renaming moves the folder on disk and keeps its files.
        assertArrayEquals(new String[]{"a.mp4"}, names("Films"));
        assertFalse(new File(ext, "Movies").exists());
        Fixtures.sheet(a, "Trips", R.id.tv_sheet_folder_delete);
        Fixtures.ok();
        assertEquals(0, names("Trips").length);
        // Deleting Trips removes its files. Camera now holds only a hidden file, so Films with one
        // video is the only row.
        assertEquals(Arrays.asList("Films 1"), Fixtures.rows(a, R.id.rv_main));
    }

    @Test
    public void pullToRefresh_rescans() throws Exception {
        Fixtures.device();
        Fixtures.video("Movies", "a.mp4");
        HDMXPlayerMainActivity a = Fixtures.main();
        assertEquals(Arrays.asList("Movies 1"), Fixtures.rows(a, R.id.rv_main));
        Fixtures.video("Movies", "b.mp4");
        Fixtures.video("Camera", "c.mp4");
        // The refresh listener is read by reflection because the layout has no getter for it.
        // Calling it directly does what a swipe triggers.
        SwipeRefreshLayout srl = a.findViewById(R.id.srl_main);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(srl, "mListener")).onRefresh();
        // The rescan picks up both new files: Camera appears and Movies counts two.
        assertEquals(Arrays.asList("Camera 1", "Movies 2"), Fixtures.rows(a, R.id.rv_main));
    }

    @Test
    public void menu_settingsMoreAppsRateShareAndPrivacyPolicy() throws Exception {
        Fixtures.device();
        Fixtures.video("Movies", "a.mp4");
        HDMXPlayerMainActivity a = Fixtures.main();
        menu(a, R.id.action_main_settings);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.rl_container_main) instanceof SettingsFragment);
        a.onBackPressed();
        Fixtures.idle();
        // Back pops the settings fragment without showing the exit dialog.
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.rl_container_main));
        assertNull(ShadowDialog.getLatestDialog());
        menu(a, R.id.more_apps);
        Intent i = next(a);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // More apps opens the store's developer page with ACTION_VIEW.
        assertTrue(i.getDataString().startsWith("https://play.google.com/store/apps/developer?id="));
        menu(a, R.id.rate);
        assertEquals("market://details?id=" + a.getPackageName(), next(a).getDataString());
        menu(a, R.id.share);
        // Share starts a chooser whose wrapped ACTION_SEND carries text containing the package
        // name.
        Intent share = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(a.getPackageName()));
        // With no active network, privacy policy starts nothing and shows a toast. Once a
        // connected Wi-Fi network is set, it opens the privacy screen.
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
        HDMXPlayerMainActivity a = Fixtures.main();
        a.onBackPressed();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Do you really want to Exit ?", Fixtures.text(d.findViewById(R.id.tv_rate_message)));
        // The negative button is the exit choice: it starts the home screen and finishes the
        // activity.
        d.findViewById(R.id.tv_rate_negative).performClick();
        Intent home = next(a);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(a.isFinishing());
        HDMXPlayerMainActivity b = Fixtures.main();
        b.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_rate_positive).performClick();
        Intent store = next(b);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + b.getPackageName(), store.getDataString());
        // The positive button opens the store listing and keeps the screen open.
        assertFalse(b.isFinishing());
        Dialog shown = ShadowDialog.getLatestDialog();
        b.onBackPressed();
        // A second back while the prompt is still up finishes the activity without showing another
        // dialog.
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertTrue(b.isFinishing());
    }

    @Test
    public void privateFolderButton_opensPrivateList() {
        Fixtures.device();
        HDMXPlayerMainActivity a = Fixtures.main();
        click(a, R.id.img_tbMainPrivateFolder);
        // The toolbar's private folder icon opens the private list.
        assertEquals(HDMXPlayerPrivateList.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void folderGrouping_countLabels_emptyStates() throws Exception {
        Fixtures.device();
        HDMXPlayerMainActivity empty = Fixtures.main();
        // Even with no videos the app folder is created and the empty-state text is shown.
        assertTrue(new File(ext, ".MyVideoPlayer").isDirectory());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_main_noVideo).getVisibility());
        menu(empty, R.id.action_main_);
        // Selection mode with no folders shows a toast and stays off.
        assertEquals("No Folder Available", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, empty.findViewById(R.id.rl_tbMain_actionMode).getVisibility());
        Fixtures.video("Movies", "a.mp4");
        Fixtures.video("Movies", "b.mp4");
        // "x/movies" sits under another parent and differs in case, yet it counts into Movies,
        // giving 3.
        Fixtures.video("x/movies", "c.mp4");
        Fixtures.video("Camera", "d.mp4");
        assertEquals(Arrays.asList("Camera 1", "Movies 3"), Fixtures.rows(Fixtures.main(), R.id.rv_main));
    }

    @Test
    public void emptyQueryMatchesAll_blankOrSameRenameIgnored_deleteNothingSelectedToasts() throws Exception {
        Fixtures.device();
        Fixtures.video("Movies", "a.mp4");
        Fixtures.video("Camera", "c.mp4");
        HDMXPlayerMainActivity a = Fixtures.main();
        click(a, R.id.img_tbMain_OpenSearch);
        search(a, "zzz");
        assertEquals(0, Fixtures.rows(a, R.id.rv_search_main).size());
        // An empty query lists every title, here with c before a.
        search(a, "");
        assertEquals(Arrays.asList("c", "a"), Fixtures.rows(a, R.id.rv_search_main));
        click(a, R.id.img_tbMainSearch_back);
        rename(a, "Movies", "  ");
        // A blank name and a change of case only are both ignored, so the folder names on disk
        // stay the same.
        rename(a, "Movies", "MOVIES");
        // Dot entries such as the app folder are filtered out before comparing.
        assertArrayEquals(new String[]{"Camera", "Movies"}, Arrays.stream(ext.list()).filter(n -> !n.startsWith(".")).sorted().toArray());
        assertEquals(Arrays.asList("Camera 1", "Movies 1"), Fixtures.rows(a, R.id.rv_main));
        menu(a, R.id.action_main_);
        // Delete with no folder ticked shows a toast and keeps both rows.
        click(a, R.id.img_tbMain_actionDelete);
        Fixtures.ok();
        assertEquals("No video selected, no video delete", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Fixtures.rows(a, R.id.rv_main).size());
    }
}
