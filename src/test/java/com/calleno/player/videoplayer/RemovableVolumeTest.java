package com.calleno.player.videoplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calleno.player.videoplayer.activity.HDMXPlayerMainActivity;
import com.calleno.player.videoplayer.activity.HDMXPlayerPrivateList;
import com.calleno.player.videoplayer.activity.HDMXPlayerVideoList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import unnamed.PrivateVideoDb;
import unnamed.VideoItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11, 16, 19: paths on the removable volume go through the persisted document-tree grant. */
@RunWith(RobolectricTestRunner.class)
public class RemovableVolumeTest {
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final Uri ROOT = tree("ABCD-1234:");
    private File card;
    private PrivateVideoDb db;

    /** The external storage is the removable card; the tree root stands for its first two path segments. */
    @Before
    public void setUp() throws Exception {
        Path base = RuntimeEnvironment.getTempDirectory().create("card").toRealPath();
        ShadowEnvironment.setExternalStorageDirectory(base);
        ShadowEnvironment.setExternalStoragePublicDirectory(base);
        Fixtures.device();
        ShadowEnvironment.setExternalStorageRemovable(RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0], true);
        card = base.toFile();
        String[] parts = card.getPath().split("/");
        TreeProvider.root = new File("/" + parts[1] + "/" + parts[2]);
        Robolectric.setupContentProvider(TreeProvider.class, AUTHORITY);
        db = new PrivateVideoDb(RuntimeEnvironment.getApplication());
        HDMXPlayerPrivateList.needSdcardPermission = false;
        HDMXPlayerPrivateList.pendingSdcardMove = false;
        HDMXPlayerPrivateList.pendingUnlock = false;
    }

    @Test
    public void mainScreenLocksDeletesAndRenamesCardFoldersThroughTheGrant() throws Exception {
        Fixtures.video("Clips", "b.mp4");
        Fixtures.video("Movies", "a.mp4");
        Fixtures.video("Trips", "c.mp4");
        HDMXPlayerMainActivity main = Robolectric.buildActivity(HDMXPlayerMainActivity.class).setup().get();
        sheet(main, "Trips", R.id.tv_sheet_folder_lock);
        ok();
        grant(main, "ABCD-1234:");
        assertFalse(file("Trips/c.mp4").exists());
        assertTrue(file("Trips/.c.mp4").exists());
        assertEquals(file("Trips/.c.mp4").getPath(), db.getLockedVideos().get(0).getPath());
        assertEquals(ROOT.toString(), db.getSdCardUri());
        assertEquals(ROOT, main.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        sheet(main, "Movies", R.id.tv_sheet_folder_delete);
        ok();
        assertFalse(file("Movies").exists());
        sheet(main, "Clips", R.id.tv_sheet_folder_rename);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Shows");
        ok();
        assertTrue(file("Shows/b.mp4").exists());
        assertFalse(file("Clips").exists());
        assertNoPicker(main);
    }

    @Test
    public void onlyATreeAtTheCardRootIsTaken() throws Exception {
        Fixtures.video("Movies", "a.mp4");
        HDMXPlayerMainActivity main = Robolectric.buildActivity(HDMXPlayerMainActivity.class).setup().get();
        sheet(main, "Movies", R.id.tv_sheet_folder_delete);
        ok();
        hintYes();
        for (String refused : new String[]{"ABCD-1234:Movies", "primary:"}) {
            answerPicker(main, refused);
            assertTrue(refused, file("Movies/a.mp4").exists());
            assertEquals("", db.getSdCardUri());
            assertTrue(main.getContentResolver().getPersistedUriPermissions().isEmpty());
        }
        answerPicker(main, "ABCD-1234:");
        assertFalse(file("Movies").exists());
        assertNoPicker(main);
    }

    @Test
    public void folderScreenHidesAndRenamesCardVideosThroughTheGrant() throws Exception {
        Fixtures.video("Trip", "a.mp4");
        Fixtures.video("Trip", "b.mp4");
        HDMXPlayerMainActivity main = Robolectric.buildActivity(HDMXPlayerMainActivity.class).setup().get();
        row(main, R.id.rv_main, "Trip").findViewById(R.id.cv_roe_main).performClick();
        HDMXPlayerVideoList list = Robolectric.buildActivity(HDMXPlayerVideoList.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        sheet(list, "a.mp4", R.id.tv_sheet_video_hide);
        ok();
        grant(list, "ABCD-1234:");
        assertTrue(file("Trip/.a.mp4").exists());
        assertFalse(file("Trip/a.mp4").exists());
        assertEquals(file("Trip/.a.mp4").getPath(), db.getLockedVideos().get(0).getPath());
        assertEquals(ROOT.toString(), db.getSdCardUri());

        sheet(list, "b.mp4", R.id.tv_sheet_video_rename);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("clip");
        ok();
        assertTrue(file("Trip/clip.mp4").exists());
        assertFalse(file("Trip/b.mp4").exists());
        assertNoPicker(list);
    }

    @Test
    public void privateScreenUnlocksCardVideosThroughTheGrant() throws Exception {
        ArrayList<VideoItem> locked = new ArrayList<>();
        for (String name : new String[]{".a.mp4", ".b.mp4"}) {
            VideoItem item = new VideoItem();
            item.setPath(Fixtures.video("Trip", name).getPath());
            item.setName(name);
            locked.add(item);
        }
        db.saveLockedVideos(locked);
        HDMXPlayerPrivateList list = Robolectric.buildActivity(HDMXPlayerPrivateList.class).setup().get();
        sheet(list, ".a.mp4", R.id.tv_sheet_video_unlock);
        ok();
        grant(list, "ABCD-1234:");
        assertTrue(file("Trip/a.mp4").exists());
        assertFalse(file("Trip/.a.mp4").exists());
        assertEquals("[" + file("Trip/.b.mp4") + "]", lockedPaths().toString());
        assertEquals(ROOT.toString(), db.getSdCardUri());

        sheet(list, ".b.mp4", R.id.tv_sheet_video_unlock);
        ok();
        assertTrue(file("Trip/b.mp4").exists());
        assertTrue(lockedPaths().isEmpty());
        assertNoPicker(list);
    }

    /** Stored locked paths; the private screen also stores its ad marker rows, which have none. */
    private List<String> lockedPaths() {
        List<String> paths = new ArrayList<>();
        for (VideoItem item : db.getLockedVideos()) {
            if (item.getPath() != null) {
                paths.add(item.getPath());
            }
        }
        return paths;
    }

    private static Uri tree(String id) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, id);
    }

    private File file(String relative) {
        return new File(card, relative);
    }

    /** The hint dialog is up; its yes opens the picker, which answers with the given tree. */
    private static void grant(Activity a, String treeId) {
        hintYes();
        answerPicker(a, treeId);
    }

    private static void hintYes() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sdcard_hint_yes).performClick();
        Fixtures.idle();
    }

    private static void answerPicker(Activity a, String treeId) {
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(99, picker.requestCode);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree(treeId)));
        Fixtures.idle();
    }

    private static void assertNoPicker(Activity a) {
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            assertFalse(Intent.ACTION_OPEN_DOCUMENT_TREE.equals(r.intent.getAction()));
        }
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
    }

    /** Opens the options sheet of the row named name and clicks action in it. */
    private static void sheet(AppCompatActivity a, String name, int action) {
        boolean main = a instanceof HDMXPlayerMainActivity;
        int listId = main ? R.id.rv_main : a instanceof HDMXPlayerVideoList ? R.id.rv_videoList : R.id.rv_PrivateVideoList;
        row(a, listId, name).findViewById(main ? R.id.img_row_more : R.id.img_row_more_videoList).performClick();
        Fixtures.idle();
        a.getSupportFragmentManager().findFragmentByTag(main ? "exampleBottomSheet" : "bottom_view_video_list")
                .getView().findViewById(action).performClick();
        Fixtures.idle();
    }

    private static View row(Activity a, int listId, String name) {
        Fixtures.idle();
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 6000);
        RecyclerView rv = a.findViewById(listId);
        for (int i = 0; i < rv.getChildCount(); i++) {
            ArrayList<View> hits = new ArrayList<>();
            rv.getChildAt(i).findViewsWithText(hits, name, View.FIND_VIEWS_WITH_TEXT);
            for (View hit : hits) {
                if (((TextView) hit).getText().toString().equals(name)) {
                    return rv.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
