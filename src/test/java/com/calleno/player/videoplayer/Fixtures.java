/*
 * Test helpers that set up the device state and drive the screens under Robolectric. device
 * registers the media store provider and grants storage access, video writes files for it to list,
 * and the screen helpers start activities, press dialog buttons and find rows by their text. Most
 * helpers first run pending main-looper work, so posted loads and dialogs have finished before
 * anything is read. Row lookups lay the window out very tall, so every adapter position has a
 * bound holder.
 */
package com.calleno.player.videoplayer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calleno.player.videoplayer.activity.HDMXPlayerMainActivity;
import com.calleno.player.videoplayer.activity.HDMXPlayerVideoList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mediastore.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Video files on the emulated external storage, served by the media-store stand-in, and the screens' helpers. */
public final class Fixtures {

    private Fixtures() {
    }

    /** Registers the media store over the external storage and grants storage access. */
    public static void device() {
        MediaStoreProvider.setRoot(null);
        // "media" is the authority MediaStore content URIs use, so the app's media queries reach
        // this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Permissions are granted up front, so screens load their lists on the first setup without
        // a permission round trip.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Writes a small file at folder/name under the external storage. */
    public static File video(String folder, String name) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Every file holds 1024 zero bytes, so sizes in tests are multiples of it; two
            // selected files total 2048.
            out.write(new byte[1024]);
        }
        return file;
    }

    /** Runs what is due on the main looper, posted delays included. */
    public static void idle() {
        // Two seconds of virtual time also runs tasks posted with delays up to that long, not only
        // the tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    /** The main screen, set up, with what it posted run. */
    static HDMXPlayerMainActivity main() {
        HDMXPlayerMainActivity a = Robolectric.buildActivity(HDMXPlayerMainActivity.class).setup().get();
        idle();
        return a;
    }

    /** The folder screen on the named folder, opened as the main screen opens it. */
    static HDMXPlayerVideoList folder(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HDMXPlayerVideoList.class)
                .putExtra("FROM", "main_page").putExtra("mName", name);
        // setup runs the lifecycle through resume, so the screen is live when it is returned.
        return Robolectric.buildActivity(HDMXPlayerVideoList.class, intent).setup().get();
    }

    /** Asserts that from started cls next, and sets that activity up. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Reading the intent consumes it, so a second call sees the next one. When nothing was
        // started the intent is null and getComponent throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Clicks the positive button of the latest alert dialog and runs what follows. */
    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Clicks the negative button of the latest alert dialog and runs what follows. */
    static void cancel() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** The text field of the latest dialog. */
    static EditText edit() {
        // Looks through the focusable views in the latest dialog's window and returns the first
        // EditText.
        for (View v : ShadowDialog.getLatestDialog().getWindow().getDecorView().getFocusables(View.FOCUS_DOWN)) {
            if (v instanceof EditText) {
                return (EditText) v;
            }
        }
        throw new AssertionError("no text field");
    }

    /** Runs what is due, then measures and lays out the window 720 wide and height high. */
    static void lay(Activity a, int height) {
        idle();
        View root = a.getWindow().getDecorView();
        // A fixed width of 720 px with EXACTLY specs makes the layout independent of the test
        // device's screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, height);
    }

    /** The view with id (the row itself for 0) in the row at pos of list listId, laid out. */
    static View row(Activity a, int listId, int pos, int id) {
        // At 6000 px tall every row is on screen; findViewHolderForAdapterPosition returns null
        // for rows that are not laid out.
        lay(a, 6000);
        View row = ((RecyclerView) a.findViewById(listId)).findViewHolderForAdapterPosition(pos).itemView;
        return id == 0 ? row : row.findViewById(id);
    }

    /** The view with id (the row itself for 0) in the row of list listId whose texts start with text. */
    static View row(Activity a, int listId, String text, int id) {
        lay(a, 6000);
        RecyclerView rv = a.findViewById(listId);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Adding a space to both sides matches whole words. Row "Movies 2 " matches "Movies"
            // but not "Mov", and "a.mp4" cannot match a row that starts with "a.mp4x".
            if ((texts(rv.getChildAt(i)).trim() + " ").startsWith(text + " ")) {
                return row(a, listId, rv.getChildAdapterPosition(rv.getChildAt(i)), id);
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(a, listId));
    }

    /** Opens the options sheet of the row whose texts start with text and clicks action in it. */
    static void sheet(AppCompatActivity a, String text, int action) {
        boolean main = a instanceof HDMXPlayerMainActivity;
        // Each screen has its own list id, more-button id and sheet tag, chosen here from the
        // activity type. Any other activity is treated as the private list.
        int list = main ? R.id.rv_main : a instanceof HDMXPlayerVideoList ? R.id.rv_videoList : R.id.rv_PrivateVideoList;
        row(a, list, text, main ? R.id.img_row_more : R.id.img_row_more_videoList).performClick();
        idle();
        a.getSupportFragmentManager().findFragmentByTag(main ? "exampleBottomSheet" : "bottom_view_video_list")
                .getView().findViewById(action).performClick();
        idle();
    }

    /** Texts of each non-blank row shown in list listId, a row's joined by spaces. */
    static List<String> rows(Activity a, int listId) {
        idle();
        RecyclerView rv = a.findViewById(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            String t = texts(rv.getChildAt(i)).trim();
            // Rows with no text, such as banner ad rows, are left out, so the result holds only
            // content rows.
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        return out;
    }

    /** Texts of v and the views inside it, each followed by a space. */
    static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " ";
        }
        StringBuilder sb = new StringBuilder();
        // Only ViewGroups are descended into; a TextView returns its own text and goes no deeper.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The text of a TextView. */
    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The view type of each item of the list's adapter. */
    static List<Integer> types(RecyclerView rv) {
        List<Integer> types = new ArrayList<>();
        // Types are read from the adapter, so off-screen items and ad rows are all included.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            types.add(rv.getAdapter().getItemViewType(i));
        }
        return types;
    }
}
