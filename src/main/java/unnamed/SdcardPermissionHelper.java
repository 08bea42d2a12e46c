/*
 * Checks whether a granted tree points at the root of a removable volume, and strips a file name's
 * extension.
 */
package unnamed;

import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Checks a granted document-tree URI and trims file extensions.
 */
public class SdcardPermissionHelper {

    /** True for a tree URI at the root of a removable volume, e.g. tree id "ABCD-1234:". */
    public boolean isSdCardUri(Uri uri) {
        String treeId;
        try {
            treeId = DocumentsContract.getTreeDocumentId(uri);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = treeId.indexOf(':');
        // Needs a non-empty volume id ending in the only colon: "primary:" is refused,
        // "ABCD-1234:Movies" is a subfolder and refused, ":" has no id.
        return colon > 0 && colon == treeId.length() - 1 && !"primary".equals(treeId.substring(0, colon));
    }

    public static String removeExtension(String name) {
        // The last dot wins: "a.tar.gz" gives "a.tar", and a name without a dot is returned
        // unchanged.
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }
}
