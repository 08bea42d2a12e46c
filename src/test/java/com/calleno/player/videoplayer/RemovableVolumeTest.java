/*
 * Exercises card-side folder and video actions on the main, folder and private screens when
 * external storage is marked removable. A card action first shows a hint dialog; its yes opens the
 * document-tree picker with request code 99. The tree granted there is persisted and its URI saved
 * in the private store. A cancelled hint or backed-out picker drops that action without retrying
 * it later. While the grant is held, later card actions run with no dialog, and releasing it makes
 * the next action ask again.
 */
package com.calleno.player.videoplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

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
import java.util.Arrays;
import java.util.List;

import unnamed.FolderLoader;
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
    /**
     * The tree id with an empty path after the colon names the card's root; trees below it or on
     * another volume are refused.
     */
    private static final Uri ROOT = tree("ABCD-1234:");
    private File card;
    private PrivateVideoDb db;

    /** The external storage is the removable card; the tree root stands for its first two path segments. */
    @Before
    public void setUp() throws Exception {
        // toRealPath resolves links in the temporary path, so paths the app builds and paths the
        // test builds compare equal as strings.
        Path base = RuntimeEnvironment.getTempDirectory().create("card").toRealPath();
        ShadowEnvironment.setExternalStorageDirectory(base);
        ShadowEnvironment.setExternalStoragePublicDirectory(base);
        Fixtures.device();
        // Only the app's first external files directory is flagged removable, which makes the
        // volume that holds it count as the card.
        ShadowEnvironment.setExternalStorageRemovable(RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0], true);
        card = base.toFile();
        String[] parts = card.getPath().split("/");
        // For a card path like "/x/y/card", the split gives "", "x", "y", "card", so the
        // provider's root becomes "/x/y".
        TreeProvider.root = new File("/" + parts[1] + "/" + parts[2]);
        Robolectric.setupContentProvider(TreeProvider.class, AUTHORITY);
        db = new PrivateVideoDb(RuntimeEnvironment.getApplication());
        // These static flags would otherwise carry pending card state into the next test.
        HDMXPlayerPrivateList.needSdcardPermission = false;
        HDMXPlayerPrivateList.pendingSdcardMove = false;
        HDMXPlayerPrivateList.pendingUnlock = false;
    }

    @Test
    public void mainScreenLocksDeletesAndRenamesCardFoldersThroughTheGrant() throws Exception {
        Fixtures.video("Clips", "b.mp4");
        Fixtures.video("Movies", "a.mp4");
        Fixtures.video("Trips", "c.mp4");
        HDMXPlayerMainActivity main = Fixtures.main();
        Fixtures.sheet(main, "Trips", R.id.tv_sheet_folder_lock);
        Fixtures.ok();
        // The lock on Trips is dropped at the hint, so later grants must not replay it;
        // Trips/c.mp4 stays unhidden below.
        hintCancel();
        Fixtures.sheet(main, "Movies", R.id.tv_sheet_folder_delete);
        Fixtures.ok();
        grant(main, "ABCD-1234:");
        assertFalse(file("Movies").exists());
        assertTrue(file("Trips/c.mp4").exists());
        // Each main row shows a folder name and its video count; Movies has gone after the granted
        // delete.
        assertEquals(Arrays.asList("Clips 1", "Trips 1"), Fixtures.rows(main, R.id.rv_main));
        assertEquals(ROOT.toString(), db.getSdCardUri());
        release(main);
        Fixtures.sheet(main, "Trips", R.id.tv_sheet_folder_lock);
        Fixtures.ok();
        // Backing out of the picker drops the Trips lock too; the rename that follows is the only
        // action the next grant completes.
        pickerBack(main);
        Fixtures.sheet(main, "Clips", R.id.tv_sheet_folder_rename);
        Fixtures.edit().setText("Films");
        Fixtures.ok();
        grant(main, "ABCD-1234:");
        assertTrue(file("Films/b.mp4").exists());
        assertTrue(file("Trips/c.mp4").exists());
        release(main);

        Fixtures.sheet(main, "Trips", R.id.tv_sheet_folder_lock);
        Fixtures.ok();
        grant(main, "ABCD-1234:");
        assertFalse(file("Trips/c.mp4").exists());
        assertTrue(file("Trips/.c.mp4").exists());
        assertEquals(file("Trips/.c.mp4").getPath(), db.getLockedVideos().get(0).getPath());
        // The granted tree is also held as a persisted permission, not only saved as a string in
        // the store.
        assertEquals(ROOT, main.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        Fixtures.sheet(main, "Films", R.id.tv_sheet_folder_rename);
        Fixtures.edit().setText("Shows");
        Fixtures.ok();
        // With the grant still held, the rename runs straight away with no hint dialog.
        assertTrue(file("Shows/b.mp4").exists());
        assertFalse(file("Films").exists());
        assertNoPicker(main);
    }

    @Test
    public void onlyATreeAtTheCardRootIsTaken() throws Exception {
        Fixtures.video("Movies", "a.mp4");
        HDMXPlayerMainActivity main = Fixtures.main();
        Fixtures.sheet(main, "Movies", R.id.tv_sheet_folder_delete);
        Fixtures.ok();
        hintYes();
        // Each refused tree leaves the folder, the store and the persisted permissions untouched,
        // and the picker is opened again; answerPicker finds it as the next started activity.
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
        VideoItem played = new VideoItem();
        played.setName(Fixtures.video("Trip", "a.mp4").getPath());
        // 3L << 30 is 3 × 2^30 = 3221225472 bytes, recorded on the played entry for a.mp4.
        played.setSize(3L << 30);
        new FolderLoader(RuntimeEnvironment.getApplication()).saveVideo(played);
        Fixtures.video("Trip", "b.mp4");
        HDMXPlayerVideoList list = Fixtures.folder("Trip");
        Fixtures.sheet(list, "a.mp4", R.id.tv_sheet_video_hide);
        Fixtures.ok();
        hintCancel();
        Fixtures.sheet(list, "b.mp4", R.id.tv_sheet_video_rename);
        // Only the base name is typed; the rename keeps ".mp4".
        Fixtures.edit().setText("clip");
        Fixtures.ok();
        grant(list, "ABCD-1234:");
        assertTrue(file("Trip/clip.mp4").exists());
        assertFalse(file("Trip/b.mp4").exists());
        assertTrue(file("Trip/a.mp4").exists());
        assertEquals(ROOT.toString(), db.getSdCardUri());
        release(list);
        Fixtures.sheet(list, "a.mp4", R.id.tv_sheet_video_hide);
        Fixtures.ok();
        pickerBack(list);
        Fixtures.sheet(list, "clip.mp4", R.id.tv_sheet_video_rename);
        Fixtures.edit().setText("film");
        Fixtures.ok();
        grant(list, "ABCD-1234:");
        assertTrue(file("Trip/film.mp4").exists());
        assertTrue(file("Trip/a.mp4").exists());
        release(list);

        Fixtures.sheet(list, "a.mp4", R.id.tv_sheet_video_hide);
        Fixtures.ok();
        grant(list, "ABCD-1234:");
        assertTrue(file("Trip/.a.mp4").exists());
        assertFalse(file("Trip/a.mp4").exists());
        assertEquals(file("Trip/.a.mp4").getPath(), db.getLockedVideos().get(0).getPath());
        assertNoPicker(list);
    }

    @Test
    public void privateScreenUnlocksCardVideosThroughTheGrant() throws Exception {
        ArrayList<VideoItem> locked = new ArrayList<>();
        // Card videos are stored locked under their dotted names.
        for (String name : new String[]{".a.mp4", ".b.mp4", ".r.mp4", ".d.mp4"}) {
            VideoItem item = new VideoItem();
            item.setPath(Fixtures.video("Trip", name).getPath());
            item.setName(name);
            locked.add(item);
        }
        // .d.mp4 is listed at the card's mount path, where only the tree can delete it.
        locked.get(3).setPath("/storage/ABCD-1234" + locked.get(3).getPath().substring(TreeProvider.root.getPath().length()));
        db.saveLockedVideos(locked);
        // .r.mp4 stays in the store with no file behind it, so its deletes below must not disturb
        // the other entries.
        assertTrue(file("Trip/.r.mp4").delete());
        HDMXPlayerPrivateList list = Robolectric.buildActivity(HDMXPlayerPrivateList.class).setup().get();
        Fixtures.sheet(list, ".r.mp4", R.id.tv_sheet_video_delete);
        Fixtures.ok();
        hintCancel();
        Fixtures.sheet(list, ".d.mp4", R.id.tv_sheet_video_delete);
        Fixtures.ok();
        grant(list, "ABCD-1234:");
        assertFalse(file("Trip/.d.mp4").exists());
        // The granted delete removes .d.mp4 from the adapter rows as well as from the card.
        assertFalse(Fixtures.rows(list, R.id.rv_PrivateVideoList).toString().contains(".d.mp4"));
        release(list);
        Fixtures.sheet(list, ".r.mp4", R.id.tv_sheet_video_delete);
        Fixtures.ok();
        pickerBack(list);
        // Switching to grid before the unlock checks that the card path works in both layouts;
        // toggling again after the grant restores the list layout.
        list.findViewById(R.id.img_toolbar).performClick();
        Fixtures.sheet(list, ".a.mp4", R.id.tv_sheet_video_unlock);
        Fixtures.ok();
        grant(list, "ABCD-1234:");
        assertTrue(file("Trip/a.mp4").exists());
        assertFalse(file("Trip/.a.mp4").exists());
        // .r.mp4 is still stored because both of its deletes were dropped at the hint and at the
        // picker.
        assertEquals("[" + file("Trip/.b.mp4") + ", " + file("Trip/.r.mp4") + "]", lockedPaths().toString());
        assertEquals(ROOT.toString(), db.getSdCardUri());
        list.findViewById(R.id.img_toolbar).performClick();
        assertFalse(((RecyclerView) list.findViewById(R.id.rv_PrivateVideoList)).getLayoutManager() instanceof GridLayoutManager);

        Fixtures.sheet(list, ".b.mp4", R.id.tv_sheet_video_unlock);
        Fixtures.ok();
        // The grant is still held, so .b.mp4 unlocks with no dialog and the picker never opens.
        assertTrue(file("Trip/b.mp4").exists());
        assertEquals("[" + file("Trip/.r.mp4") + "]", lockedPaths().toString());
        assertNoPicker(list);
    }

    /** Stored locked paths, without the ad marker rows that the private screen also stores. */
    private List<String> lockedPaths() {
        List<String> paths = new ArrayList<>();
        for (VideoItem item : VideoItem.withoutAdRows(db.getLockedVideos())) {
            paths.add(item.getPath());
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

    private static void hintCancel() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sdcard_hint_cancel).performClick();
        Fixtures.idle();
    }

    /** Drops the persisted grant, so the next card action asks for it again. */
    private static void release(Activity a) {
        // The read and write flags must match those the grant was taken with for the release to
        // drop it.
        a.getContentResolver().releasePersistableUriPermission(ROOT,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /** The hint dialog is up; its yes opens the picker, which is backed out of. */
    private static void pickerBack(Activity a) {
        hintYes();
        // Answers the picker with RESULT_CANCELED and no data, as backing out does.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Fixtures.idle();
    }

    private static void hintYes() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sdcard_hint_yes).performClick();
        Fixtures.idle();
    }

    private static void answerPicker(Activity a, String treeId) {
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The screens launch the picker with request code 99, and the result is routed to them by
        // this code.
        assertEquals(99, picker.requestCode);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree(treeId)));
        Fixtures.idle();
    }

    private static void assertNoPicker(Activity a) {
        // Drains every activity started for a result; none of them may be the tree picker.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            assertFalse(Intent.ACTION_OPEN_DOCUMENT_TREE.equals(r.intent.getAction()));
        }
    }
}
