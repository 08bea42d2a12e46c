/*
 * Static helpers for short messages, showing and hiding the soft keyboard and checking for
 * removable storage, plus one instance method that asks the media scanner to index a file.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.calleno.player.videoplayer.activity.HDMXPlayerMainActivity;

/**
 * Small UI and storage helpers.
 */
public class AppUtils {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showSnackbar(Activity activity, View view, String text) {
        Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show();
    }

    public static void showKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT makes this an implicit request, which the system may decline.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // Hiding needs a window token; when nothing has focus the decor view supplies the
            // window's token.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** True when a removable storage volume is mounted. */
    public static boolean isSdCardPresent(Context context) {
        return HDMXPlayerMainActivity.getStorageVolumes(context).length > 0;
    }

    public void scanFile(String path, Context context) {
        // With no MIME types given the scanner infers the type from the file extension; no
        // completion callback is passed.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
