/*
 * Lists the videos of one folder in a RecyclerView, in list or three-column grid form, with
 * separator rows (view types 2 and 3) inserted among the video rows. onCreate runs setup in a
 * fixed order: it finds views, creates the lists, reads the SD card volume and the folder from the
 * intent, merges the scan with stored playback history, and then builds the adapter. A long press
 * enters action mode, where checkbox events fill selectedItems; the toolbar and the per-row
 * options sheet then drive delete, hide, rename, share and properties. Hiding renames a file to a
 * dot-prefixed name and records it in PrivateVideoDb. Work on the SD card volume goes through a
 * persisted document-tree grant. When no grant exists, a pending flag and a copy of the items are
 * kept, the tree picker opens with request code 99, and onActivityResult resumes the action.
 */
package com.calleno.player.videoplayer.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdSettings;
import com.calleno.player.videoplayer.R;
import com.calleno.player.videoplayer.classes.HDMXPlayerFloatingService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import unnamed.AppUtils;
import unnamed.FolderItem;
import unnamed.FolderLoader;
import unnamed.PrivateVideoDb;
import unnamed.SdcardPermissionHelper;
import unnamed.VideoItem;
import unnamed.VideoItemListener;
import unnamed.VideoListAdapter;
import unnamed.VideoOptionsSheet;
import unnamed.VideoScanner;

public class HDMXPlayerVideoList extends AppCompatActivity implements VideoOptionsSheet.OptionsListener, VideoItemListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Set to true by initData. It is static, so the value outlives this activity instance.
     */
    public static boolean isReady = false;
    public static boolean isLoaded = false;
    /**
     * Incremented once for each type-3 separator that either separator builder inserts. It is not
     * reset anywhere in this class.
     */
    public static int headerCount;
    /**
     * Set to true by enterActionMode and back to false by clearSelection. It is public, so other
     * classes can read it.
     */
    public boolean actionMode = false;
    private AppUtils helper;

    private FolderLoader historyStore;
    private RecyclerView videoRecycler;

    private ProgressBar progressBar;

    private VideoListAdapter videoAdapter;
    private LinearLayoutManager listLayoutManager;
    /**
     * Kept in step with selectedItems by toggleSelection and reset to zero by clearSelection. It
     * feeds the label in the action-mode bar.
     */
    private int selectedCount = 0;

    /**
     * Holds the names of history entries. loadVideoList adds to it and then only tests whether a
     * folder path is in it.
     */
    private ArrayList<String> fileNames;
    /**
     * Holds the rows given to the adapter: video rows of type 1 (list) or type 4 (grid), plus
     * separator rows of type 2 and type 3. Adapter positions index into this list, separators
     * included.
     */
    private ArrayList<VideoItem> videoItems;
    /**
     * Rebuilt by findOriginalIndex as videoItems without the separator rows.
     */
    private ArrayList<VideoItem> allVideos;
    /**
     * Filled by VideoScanner with one entry per video. Each entry carries a path, a size and a
     * folder name.
     */
    private ArrayList<FolderItem> allFolders;

    /**
     * Collects the items that were hidden successfully, so the adapter can drop them after the
     * delay in refreshAdapterDelayed.
     */
    private ArrayList<VideoItem> pendingItems;
    /**
     * Replaced by the persisted locked list each time a video is hidden; the new entry is appended
     * and the list is saved back.
     */
    private ArrayList<VideoItem> lockedItems;
    private ArrayList<VideoItem> selectedItems;
    /**
     * Holds the scan entries whose folder name matches folderName, with entries for missing files
     * removed. loadVideoList builds its rows from this list.
     */
    private ArrayList<FolderItem> folderVideos;
    /**
     * A buffer that collectSelectedPaths clears and refills on each call and returns to its
     * caller.
     */
    private ArrayList<String> selectedPaths;

    /**
     * Persists the view mode, the SD card tree URI string and the list of locked videos.
     */
    private PrivateVideoDb settings;

    private ImageView viewToggleButton;
    private ImageView actionMoreButton;
    private ImageView moreButton;
    private ImageView closeButton;
    private ImageView deleteButton;
    private ImageView hideButton;
    private ImageView backButton;

    private TextView selectedCountText;
    private TextView toolbarTitle;

    private TextView multiTitleText;

    private TextView nameText;
    private TextView locationText;
    private TextView dateText;
    private TextView sizeText;
    private TextView propertiesTitle;
    private TextView fileTypeText;
    private TextView multiContainText;
    private TextView multiSizeText;

    private AlertDialog lockDialog;
    private Toolbar toolbar;
    private RelativeLayout toolbarLayout;
    private RelativeLayout actionModeBar;
    private LinearLayout singleLayout;
    private LinearLayout multiLayout;

    private AlertDialog sdCardDialog;
    private AlertDialog singlePropsDialog;
    private AlertDialog multiPropsDialog;

    /**
     * One inflated properties layout, shared by the single-file and multi-file dialogs. It is
     * detached from its previous dialog before each reuse.
     */
    private View propertiesView;

    /**
     * Set by buildRenamedFile or renameLocal. It is read after a successful rename so that the new
     * path gets scanned.
     */
    private File renamedFile;

    /**
     * The dot-prefixed path produced by the most recent hideFile or hideDocument call. hideVideos
     * reads it right after hideFile returns.
     */
    private String lockedPath;
    private String renameName;
    private String folderName;
    /**
     * Written by getVolumeName. If canonicalising a path fails, the previous value is returned
     * again.
     */
    private String parentVolume;
    /**
     * The third slash-separated segment of the first storage volume path; for example,
     * "/storage/card1" gives "card1". It stays null when no SD card is detected, and it is
     * compared with getVolumeName results to route work through the document tree.
     */
    private String storageVolume;
    private String parentPath;
    /**
     * Kept so that an SD card delete or rename can run again after the user grants the tree in
     * onActivityResult.
     */
    private String deletePath, renamePath;

    private SdcardPermissionHelper uriHelper;

    /**
     * 0 means list and 1 means grid. It is read from settings in initData and used by
     * setupAdapter.
     */
    private int viewMode;

    /**
     * At most one of these flags is set at a time; each request clears the other two.
     * resumePendingAction consumes the flag that is set.
     */
    private boolean needsSdCardDelete, needsSdCardLock, needsSdCardRename;
    /**
     * Copies of the items waiting for an SD card grant. They are copies because the selection is
     * cleared before the picker returns.
     */
    private ArrayList<VideoItem> pendingLockItems, pendingDeleteItems;
    private boolean isNewlyCreated = false;

    /**
     * True while a hide started from the per-row options sheet is pending, so hideAt hides only
     * that row. A hide from the toolbar leaves it false and uses the whole selection.
     */
    private boolean pendingHide = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hdmxplayeractivity_video_list);
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID");
        isNewlyCreated = true;
        // The order matters. findViews comes before loadFolderFromIntent, which sets the title.
        // initData creates the lists and reads viewMode before loadVideoList and setupAdapter use
        // them. Any exception shows a toast and leaves the later steps undone.
        try {
            setupToolbar();
            findViews();
            initData();
            detectStorageVolume();
            setupMoreButton();
            loadFolderFromIntent();
            loadVideoList();
            setupAdapter();
            setupClickListeners();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * Takes the first path returned by getStorageVolumes and keeps its segment at index 2.
     * Splitting "/storage/card1" on "/" gives "", "storage" and "card1", so the result is "card1".
     * Nothing is set when no SD card is present.
     */
    public void detectStorageVolume() {
        if (AppUtils.isSdCardPresent(this)) {
            String storagePaths[] = HDMXPlayerMainActivity.getStorageVolumes(this);
            String directory1 = storagePaths[0];
            String extSdPath = (directory1.split(Pattern.quote("/")))[2];
            storageVolume = extSdPath;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setupMoreButton() {

        // Opens the list overflow menu; clicks on its items arrive in onMenuItemClick.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverflowMenu(v);
            }
        });
    }

    private void showOverflowMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(this, R.style.PopupMenu), v);
        // Uses reflection to find PopupMenu's private "mPopup" helper and calls its
        // setForceShowIcon(true), so that menu icons are drawn. Any failure is printed, and the
        // menu then shows without icons.
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        popupMenu.setOnMenuItemClickListener(this);
        MenuInflater inflater = popupMenu.getMenuInflater();

        // The menu resource depends on which button was pressed. The toolbar's more button gets
        // the list menu, and the action-mode more button gets the action menu.
        if (v.getId() == R.id.img_toolbarList_more) {
            inflater.inflate(R.menu.hdmxplayermenu_list, popupMenu.getMenu());
        } else if (v.getId() == R.id.img_tbVideoList_actionMore) {
            inflater.inflate(R.menu.hdmxplayermenu_action, popupMenu.getMenu());
        }
        popupMenu.show();
    }

    /**
     * Canonicalises the path, takes its parent and returns segment 2 of that parent. For
     * "/storage/card1/Movies/a.mp4" the parent is "/storage/card1/Movies", which yields "card1".
     * Callers compare this with storageVolume.
     */
    public String getVolumeName(String path) {
        try {
            File file = new File(path);
            File parent = file.getCanonicalFile().getParentFile();
            String belowParent = (parent.toString().split(Pattern.quote("/")))[2];
            parentVolume = belowParent;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return parentVolume;
    }

    /**
     * For every folder entry whose path matches a history entry's name, that entry's position,
     * size and progress are copied. Unmatched entries get zero progress and position, and if the
     * history is empty only name, path and size text are set. Every row starts as type 1.
     */
    private void loadVideoList() {
        videoItems.clear();
        // A new FolderLoader is created on each call, so the history is read fresh every time the
        // list is rebuilt.
        historyStore = new FolderLoader(this);
        for (int i = 0; i < historyStore.getVideos().size(); i++) {
            fileNames.add(historyStore.getVideos().get(i).getName());
        }
        if (!fileNames.isEmpty()) {
            for (int i = 0; i < folderVideos.size(); i++) {
                if (fileNames.contains(folderVideos.get(i).getPath())) {
                    for (VideoItem file : historyStore.getVideos()) {
                        if (file.getName() != null) {
                            if (file.getName().equals(folderVideos.get(i).getPath())) {
                                VideoItem vItem = new VideoItem();
                                vItem.setPosition(file.getPosition());
                                vItem.setName(file.getName());
                                vItem.setPath(file.getName());
                                vItem.setSize(file.getSize());
                                vItem.setProgress(file.getProgress());
                                // The folder entry's size is stored as the size text. hideVideos
                                // later parses that text as a number.
                                vItem.setSizeText(folderVideos.get(i).getSize());
                                vItem.setViewType(1);
                                videoItems.add(vItem);
                                break;
                            }
                        }
                    }
                } else {
                    VideoItem vItem = new VideoItem();
                    vItem.setName(folderVideos.get(i).getPath());
                    vItem.setProgress(0);
                    vItem.setSize(0L);
                    vItem.setPath(folderVideos.get(i).getPath());
                    vItem.setSizeText(folderVideos.get(i).getSize());
                    vItem.setPosition(0);
                    vItem.setViewType(1);
                    videoItems.add(vItem);
                }
            }
        } else {
            for (int i = 0; i < folderVideos.size(); i++) {
                VideoItem vItem = new VideoItem();
                vItem.setName(folderVideos.get(i).getPath());
                vItem.setPath(folderVideos.get(i).getPath());
                vItem.setSizeText(folderVideos.get(i).getSize());
                vItem.setViewType(1);
                videoItems.add(vItem);
            }
        }
    }

    /**
     * videoItems holds separator rows but allVideos does not, so an adapter position is mapped
     * back by path, compared case-insensitively. allVideos is rebuilt from the shown rows first, as
     * the player receives them without separators. The result is 0 when the position is out of
     * range or no path matches.
     */
    public int findOriginalIndex(int position) {
        // When position is out of range the path stays empty, and the search falls through to the
        // 0 result unless some row has an empty path.
        String path = "";
        if (videoItems != null && !videoItems.isEmpty() && position < videoItems.size()) {
            path = videoItems.get(position).getPath();
        }
        if (allVideos != null) {
            allVideos = VideoItem.withoutAdRows(videoItems);
            for (int i = 0; i < allVideos.size(); i++) {
                if (path.equalsIgnoreCase(allVideos.get(i).getPath())) {
                    return i;
                }
            }
        }
        return 0;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Switches grid video rows (type 4) back to list rows (type 1) and leaves separator rows
     * untouched.
     */
    public void useListRows() {
        for (int i = 0; i < videoItems.size(); i++) {
            if (videoItems.get(i).getViewType() == 4) {
                videoItems.get(i).setViewType(1);
            }
        }
    }

    /**
     * Switches list video rows (type 1) to grid rows (type 4) and leaves separator rows untouched.
     */
    public void useGridRows() {
        for (int i = 0; i < videoItems.size(); i++) {
            if (videoItems.get(i).getViewType() == 1) {
                videoItems.get(i).setViewType(4);
            }
        }
    }

    private void setupClickListeners() {
        viewToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleLayoutMode returns true when the adapter is now in list mode. Mode 0 is list
                // and mode 1 is grid, and the stored value is what setupAdapter reads on the next
                // start.
                if (videoAdapter.toggleLayoutMode()) {
                    // The separators are rebuilt before the row types change because list and grid
                    // place them at different intervals.
                    addListSeparators();
                    useListRows();
                    settings.setViewMode(0);
                    viewToggleButton.setImageResource(R.drawable.ic_view_list);
                    listLayoutManager = new LinearLayoutManager(HDMXPlayerVideoList.this);
                    videoRecycler.setLayoutManager(listLayoutManager);
                } else {
                    addGridSeparators();
                    useGridRows();
                    settings.setViewMode(1);
                    viewToggleButton.setImageResource(R.drawable.ic_view_grid);

                    // Three columns. The span lookup makes separator rows (types 2 and 3) take the
                    // full width, while each video takes one cell.
                    GridLayoutManager layoutManager = new GridLayoutManager(HDMXPlayerVideoList.this, 3);
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (videoAdapter.getItemViewType(position) == 2 || videoAdapter.getItemViewType(position) == 3) {
                                return 3;
                            }
                            return 1;
                        }
                    });
                    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    videoRecycler.setLayoutManager(layoutManager);
                }
                // The whole data set is refreshed because rows were inserted and removed, not just
                // rebound.
                videoAdapter.notifyDataSetChanged();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        actionMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverflowMenu(v);
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
            }
        });
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pendingHide is false on this path, so the position 0 is ignored and hideAt hides
                // the current selection.
                showLockDialog(0);
            }
        });
    }

    /**
     * The row at position is read only in the options-sheet case. In that case the selection is
     * replaced by that single row. Any exception is printed and the hide stops.
     */
    private void hideAt(int position) {
        try {
            if (pendingHide) {
                pendingHide = false;
                if (selectedItems != null) {
                    selectedItems.clear();
                    selectedItems.add(videoItems.get(position));
                    hideVideos(selectedItems);
                }
            } else {
                if (selectedItems != null && !selectedItems.isEmpty()) {
                    hideVideos(selectedItems);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The volume is decided from the first item's parent folder alone, so every item is handled
     * the same way. Items on storageVolume go through the document tree. Other items are renamed
     * directly, one by one.
     */
    private void hideVideos(ArrayList<VideoItem> items) {
        pendingItems.clear();
        if (items != null && !items.isEmpty()) {
            File file = new File(items.get(0).getPath());
            File parentDir = file.getParentFile();
            parentPath = String.valueOf(parentDir);
            // getVolumeName receives the parent folder and takes that folder's parent in turn. For
            // "/storage/card1/Movies" it still returns "card1".
            if (getVolumeName(parentPath).equalsIgnoreCase(storageVolume)) {
                hideVideosOnSdCard(items);
            } else {
                for (int i = 0; i < items.size(); i++) {
                    // On success the old path is rescanned so that the media library drops it. A
                    // record of the new hidden path is then saved.
                    if (hideFile(new File(items.get(i).getPath()))) {
                        pendingItems.add(items.get(i));
                        helper.scanFile(items.get(i).getPath(), this);

                        VideoItem lockItem = new VideoItem();
                        // The size text holds the folder entry's size. Text that does not parse as
                        // a long throws NumberFormatException, which hideAt catches.
                        lockItem.setSize(Long.parseLong(items.get(i).getSizeText()));
                        lockItem.setPath(lockedPath);
                        lockItem.setName(new File(lockedPath).getName());

                        lockedItems.clear();
                        lockedItems = settings.getLockedVideos();
                        lockedItems.add(lockItem);
                        settings.saveLockedVideos(lockedItems);

                        progressBar.setVisibility(View.VISIBLE);
                        // Schedules the adapter removal about a second later, while the progress
                        // bar is shown.
                        refreshAdapterDelayed(pendingItems);
                        AppUtils.showSnackbar(this, videoRecycler, "Videos is Locked, watch in at private folder");
                    }
                }
            }
        }
    }

    /**
     * Delete deletes the selection. Cancel only clears the selection.
     */
    private void confirmDelete() {
        AlertDialog.Builder yesNoDelCancel = new AlertDialog.Builder(this);
        yesNoDelCancel.setTitle(R.string.delete_dialog);
        yesNoDelCancel.setMessage(R.string.delete_message);
        yesNoDelCancel.setPositiveButton(R.string.del, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSelected();
            }
        });
        yesNoDelCancel.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearSelection();
            }
        });

        AlertDialog alertDelete = yesNoDelCancel.create();
        alertDelete.show();
    }

    /**
     * Item names hold full paths, because loadVideoList sets the name from the path, so each name
     * is passed as a file path. The selection is cleared in every case. A delete waiting on an SD
     * card grant has already kept its own copy in pendingDeleteItems.
     */
    private void deleteSelected() {
        if (selectedItems.isEmpty()) {
            Toast.makeText(this, "No video selected, no video delete", Toast.LENGTH_SHORT).show();
        } else {
            for (int i = 0; i < selectedItems.size(); i++) {
                deleteVideoFile(selectedItems.get(i).getName());
            }
        }
        clearSelection();
    }

    /**
     * Missing paths and directories are skipped without notice. A failed direct delete falls back
     * to the document tree. A successful one passes the whole selection to the adapter's removal.
     */
    private void deleteVideoFile(String path) {
        try {
            File file = new File(path);
            if (file.exists() && !file.isDirectory()) {
                if (file.delete()) {
                    helper.scanFile(path, this);
                    videoAdapter.removeItems(selectedItems);
                } else {
                    deleteWithPermission(path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteWithPermission(String path) {
        deletePath = path;
        List<UriPermission> persistedUriPermissions = this.getContentResolver().getPersistedUriPermissions();
        // With no persisted grant the user is asked once to pick the card, and the delete of a copy
        // of the selection runs again in onActivityResult. With a grant that does not match the
        // stored URI, nothing happens.
        if (persistedUriPermissions.size() <= 0) {
            needsSdCardLock = needsSdCardRename = false;
            needsSdCardDelete = true;
            pendingDeleteItems = new ArrayList<>(selectedItems);
            // Avoids stacking a second hint dialog when several files fail in the same pass.
            if (sdCardDialog == null || !sdCardDialog.isShowing()) showSdCardHint();
        } else {
            // Only the first persisted grant is compared with the URI stored in settings.
            if(hasMatchingPermission(persistedUriPermissions))
                deleteDocument(this, persistedUriPermissions.get(0).getUri(), deletePath);
        }
    }

    /**
     * "Yes" opens the tree picker. "Cancel" drops every pending SD card action and shows a failure
     * toast. sdCardDialog is assigned before either button can be pressed.
     */
    private void showSdCardHint() {
        View view = getLayoutInflater().inflate(R.layout.hdmxplayerhint_sdcard_dialog, null);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        TextView yes = view.findViewById(R.id.tv_sdcard_hint_yes);
        TextView cancel = view.findViewById(R.id.tv_sdcard_hint_cancel);
        b.setView(view);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDocumentTree();
                sdCardDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sdCardDialog.dismiss();
                needsSdCardDelete = needsSdCardLock = needsSdCardRename = false;
                Toast.makeText(HDMXPlayerVideoList.this, "Failed", Toast.LENGTH_SHORT).show();
            }
        });
        sdCardDialog = b.create();
        sdCardDialog.show();
    }

    /**
     * Request code 99 is the one onActivityResult checks for.
     */
    private void openDocumentTree() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, 99);
    }

    /**
     * Resets the count label, leaves action mode by swapping the action bar back to the normal
     * toolbar, and redraws every row.
     */
    private void clearSelection() {
        selectedItems.clear();
        selectedCount = 0;
        updateSelectedCount(selectedCount);
        actionMode = false;
        toolbarLayout.setVisibility(View.VISIBLE);
        actionModeBar.setVisibility(View.GONE);
        videoAdapter.notifyDataSetChanged();
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar_videoList);
        setSupportActionBar(toolbar);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intents) {
        // A cancelled picker, a missing result or any other request code is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 99 && intents != null) {
            Uri treeUri = intents.getData();
            if (treeUri == null)
                return;
            // A tree that is not on the SD card is not persisted. The picker reopens, with a
            // prompt to choose the card.
            if (!uriHelper.isSdCardUri(treeUri)) {
                openDocumentTree();
                AppUtils.showSnackbar(this, videoRecycler, "please select SDCARD");
            } else {
                takeUriPermission(intents);
                resumePendingAction(treeUri);
            }
        }
    }

    /**
     * Only one pending flag is served per grant, checked in the order delete, lock, rename; a new
     * request clears the others. Each flag is cleared before its action runs.
     */
    private void resumePendingAction(Uri treeUri) {
        // Resume any delete/hide/rename that was pending
        if (needsSdCardDelete) {
            needsSdCardDelete = false;
            selectedItems.addAll(pendingDeleteItems);
            deleteSelected();
        }else if (needsSdCardLock){
            needsSdCardLock = false;
            hideDocuments(pendingLockItems, treeUri);
        }else if (needsSdCardRename){
            needsSdCardRename = false;
            // The URI is read back from settings, which takeUriPermission has just updated, so it
            // is the tree the user picked.
            renameOnSdCard(Uri.parse(settings.getSdCardUri()), renamePath, renameName);
        }
    }

    /**
     * Walks the tree from its root using the path segments from index 3 on.
     * "/storage/card1/Movies/a.mp4" splits into "", "storage", "card1", "Movies" and "a.mp4", so
     * the lookups are "Movies" and then "a.mp4", with the tree URI standing for "/storage/card1".
     * A missing segment leaves documentFile null, and nothing is renamed.
     */
    private void renameOnSdCard(Uri treeUri, String targetFile, String newName) {
        DocumentFile documentFile = DocumentFile.fromTreeUri(this, treeUri);
        File file = new File(targetFile);
        String[] segments = file.getPath().split("\\/");
        for (int i = 3; i < segments.length; i++) {
            if (documentFile != null) {
                documentFile = documentFile.findFile(segments[i]);
            }
        }
        if (documentFile != null) {
            renameDocument(documentFile, targetFile, newName);
        }
    }

    /**
     * After about a second on this thread's Handler, rescans the folder, rebuilds the rows and
     * builds a new adapter, then hides the progress bar.
     */
    public void refreshAfterRename() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadFolderVideos();
                loadVideoList();
                setupAdapter();
                videoAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                AppUtils.showSnackbar(HDMXPlayerVideoList.this, videoRecycler, "Video is Renamed");
            }
        }, 1000);
    }

    public void refreshAdapterDelayed(final ArrayList<VideoItem> pendingItems) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                videoAdapter.removeItems(pendingItems);
                progressBar.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * DocumentFile.renameTo takes a display name, so only the file name part of the built path is
     * passed.
     */
    private void renameDocument(DocumentFile documentFile, String targetFile, String newName) {
        if (documentFile.renameTo(buildRenamedFile(documentFile, targetFile, newName).getName())) {
            helper.scanFile(renamedFile.getAbsolutePath(), this);
            progressBar.setVisibility(View.VISIBLE);
            refreshAfterRename();
        }

    }

    /**
     * The extension is the text after the last dot of the original path and is appended to the new
     * name. For "/m/clip.final.mp4" renamed to "trip", the result is "/m/trip.mp4".
     */
    private File buildRenamedFile(DocumentFile documentFile, String targetFile, String newName) {
        String[] parts = targetFile.split("\\.");
        String extension = parts[parts.length - 1];
        File file1 = new File(targetFile);
        String newPath = file1.getParent();
        renamedFile = new File(newPath, newName + "." + extension);
        return renamedFile;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (isNewlyCreated) {
            isNewlyCreated = false;
        }
    }

    /**
     * viewMode 1 builds grid separators and type-4 rows. viewMode 0 builds list separators, and
     * its rows are already type 1 from loadVideoList. The adapter's third argument is false for
     * grid and true for list. The view cache is sized to the row count, so that many row views are
     * kept.
     */
    private void setupAdapter() {
        if (viewMode == 1) {
            addGridSeparators();
            useGridRows();
            videoAdapter = new VideoListAdapter(videoItems, HDMXPlayerVideoList.this, false);
            GridLayoutManager layoutManager = new GridLayoutManager(HDMXPlayerVideoList.this, 3);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return videoAdapter.getItemViewType(position) == 2 || videoAdapter.getItemViewType(position) == 3 ? 3 : 1;
                }
            });
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            videoRecycler.setLayoutManager(layoutManager);
        } else if (viewMode == 0) {
            addListSeparators();
            videoAdapter = new VideoListAdapter(videoItems, HDMXPlayerVideoList.this, true);
            listLayoutManager = new LinearLayoutManager(HDMXPlayerVideoList.this);
            videoRecycler.setLayoutManager(listLayoutManager);
        }
        videoRecycler.setItemViewCacheSize(videoItems.size());
        videoRecycler.setAdapter(videoAdapter);
        videoAdapter.setItemListener(this);
    }

    /**
     * Removes old separators, then inserts a type-2 row at index 1, right after the first video.
     * After that, a type-3 row goes in at every fifth loop step; the steps include rows inserted
     * earlier, because the list grows during the loop. Six videos V0 to V5 become V0, H2, V1, V2,
     * H3, V3, V4, V5. Lists of one row or fewer get no separators.
     */
    private void addListSeparators() {
        removeHeaders();
        int counter = 0;
        if (videoItems != null && videoItems.size() > 1) {
            for (int i = 0; i < videoItems.size(); i++) {
                if (i == 1) {
                    VideoItem videoItem = new VideoItem();
                    videoItem.setViewType(2);
                    videoItems.add(1, videoItem);
                }
                counter++;
                if (counter == 5) {
                    headerCount++;
                    VideoItem videoItem = new VideoItem();
                    videoItem.setViewType(3);
                    videoItems.add(i, videoItem);
                    counter = 0;
                }
            }
        }
    }

    /**
     * Inserts a type-2 row at index 3, after the first full row of three videos. The first type-3
     * row goes in after 11 loop steps and each later one after 10. The result is 3 videos, H2, 6
     * videos, H3, then 9 videos before each further H3, so every block fills whole three-column
     * rows.
     */
    private void addGridSeparators() {
        removeHeaders();
        int spanCounter = 1;
        int videoCount = 0;
        if (videoItems != null && videoItems.size() > 1) {
            for (int i = 0; i < videoItems.size(); i++) {
                if (i == 3) {
                    VideoItem videoItem = new VideoItem();
                    videoItem.setViewType(2);
                    videoItems.add(3, videoItem);
                }
                videoCount++;
                if (spanCounter == 1) {
                    if (videoCount == 11) {
                        headerCount++;
                        VideoItem videoItem = new VideoItem();
                        videoItem.setViewType(3);
                        videoItems.add(i, videoItem);
                        spanCounter = 2;
                        videoCount = 0;
                    }
                } else {
                    if (videoCount == 10) {
                        headerCount++;
                        VideoItem videoItem = new VideoItem();
                        videoItem.setViewType(3);
                        videoItems.add(i, videoItem);
                        videoCount = 0;
                    }
                }
            }
        }
    }

    private void loadFolderFromIntent() {
        if (getIntent().getExtras() != null) {
            // Only an intent from "main_page" loads a folder. Otherwise folderVideos stays empty
            // and the list shows no videos.
            if (getIntent().getStringExtra("FROM").equalsIgnoreCase("main_page")) {
                folderName = getIntent().getStringExtra("mName");
                toolbarTitle.setText(folderName);
                loadFolderVideos();
            }
        }
    }

    /**
     * Rescans all videos and keeps those whose folder name matches, ignoring case. It then drops
     * entries whose file no longer exists; the index steps back after a removal so the shifted
     * element is checked too. An empty folderName keeps nothing.
     */
    private void loadFolderVideos() {
        allFolders.clear();
        folderVideos.clear();
        VideoScanner scanner = new VideoScanner();
        scanner.loadVideos(this, allFolders);
        if (allFolders != null && !allFolders.isEmpty()) {
            if (!folderName.isEmpty()) {
                for (int i = 0; i < allFolders.size(); i++) {
                    if (folderName.equalsIgnoreCase(allFolders.get(i).getFolderName())) {
                        folderVideos.add(allFolders.get(i));
                    }
                }


                //removing deleted video from folder list
                for (int j = 0; j < folderVideos.size(); j++) {
                    if (!new File(folderVideos.get(j).getPath()).exists()) {
                        folderVideos.remove(j);
                        j--;
                    }
                }
            }

        }
    }

    private void initData() {
        isLoaded = true;
        isReady = true;
        // viewMode is read from settings here, and setupAdapter and the view toggle depend on it.
        settings = new PrivateVideoDb(HDMXPlayerVideoList.this);
        fileNames = new ArrayList<>();
        videoItems = new ArrayList<>();
        folderVideos = new ArrayList<>();
        allFolders = new ArrayList<>();
        selectedItems = new ArrayList<>();
        helper = new AppUtils();
        lockedItems = new ArrayList<>();
        uriHelper = new SdcardPermissionHelper();
        selectedPaths = new ArrayList<>();
        pendingItems = new ArrayList<>();
        viewMode = settings.getViewMode();
        allVideos = new ArrayList<>();
    }

    private void findViews() {
        videoRecycler = findViewById(R.id.rv_videoList);
        viewToggleButton = findViewById(R.id.img_toolbar);
        toolbarTitle = findViewById(R.id.tv_toolbar);
        moreButton = findViewById(R.id.img_toolbarList_more);
        toolbarLayout = findViewById(R.id.rl_toolBarVideoList);
        actionModeBar = findViewById(R.id.rl_toolBarVideoList_actionMode);
        closeButton = findViewById(R.id.img_toolBarVideoList_actionClose);
        deleteButton = findViewById(R.id.img_tbVideoList_actionDelete);
        actionMoreButton = findViewById(R.id.img_tbVideoList_actionMore);
        backButton = findViewById(R.id.img_tbList_back);
        selectedCountText = findViewById(R.id.tv_tbSelected);
        hideButton = findViewById(R.id.img_tbVideoList_hideMultiple);
        progressBar = findViewById(R.id.pb_videoList);
        findDialogViews();
    }

    /**
     * The properties layout is inflated once here. Both properties dialogs reuse these same views.
     */
    private void findDialogViews() {
        propertiesView = getLayoutInflater().inflate(R.layout.hdmxplayerdialog_properties, null);
        multiLayout = propertiesView.findViewById(R.id.ll_proDiaMul_layout);
        singleLayout = propertiesView.findViewById(R.id.ll_propDialog_video);
        nameText = propertiesView.findViewById(R.id.tv_propDialog_valueName);
        locationText = propertiesView.findViewById(R.id.tv_propDialog_valueLocation);
        dateText = propertiesView.findViewById(R.id.tv_propDialog_valueDate);
        sizeText = propertiesView.findViewById(R.id.tv_propDialog_valueSize);
        propertiesTitle = propertiesView.findViewById(R.id.tv_propDialog_title);
        fileTypeText = propertiesView.findViewById(R.id.tv_propDialog_file_type);
        multiTitleText = propertiesView.findViewById(R.id.tv_propDialogMultiple_title);
        multiContainText = propertiesView.findViewById(R.id.tv_propDialMultiValueContain);
        multiSizeText = propertiesView.findViewById(R.id.tv_propDialMultiValueSize);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Compares the class name of each running service reported by ActivityManager with the
     * floating player service.
     */
    private boolean isFloatingServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (HDMXPlayerFloatingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onItemClick(View view, int position) {
        // A tap on a row clears any selection and stops the floating player if it is running. It
        // then opens the player at the position mapped through findOriginalIndex. A tap on the
        // row's more icon opens the options sheet with the row's name and adapter position.
        if (view.getId() == R.id.cv_row_videoList) {
            clearSelection();
            if (isFloatingServiceRunning(this)) {
                stopService(new Intent(this, HDMXPlayerFloatingService.class));
            }
            openPlayer(findOriginalIndex(position));
        } else if (view.getId() == R.id.img_row_more_videoList) {
            Bundle bundle = new Bundle();
            VideoOptionsSheet bottomDialog = new VideoOptionsSheet();
            bundle.putString("FROM", "video_list");
            bundle.putString("name", videoItems.get(position).getName());
            bundle.putInt("click_position", position);
            bottomDialog.setArguments(bundle);
            bottomDialog.show(getSupportFragmentManager(), "bottom_view_video_list");
        } else if (view.getId() == R.id.img_toolbarList_more) {
            // A click from the toolbar's more button is deliberately ignored here; that button has
            // its own listener.
            doNothing();
        }
    }

    /**
     * Sends the videoItems list, the mapped index and the "videoList" origin tag to the player.
     */
    private void openPlayer(int position) {
        Intent intent = new Intent(HDMXPlayerVideoList.this, HDMXPlayerPlayer.class);
        intent.putExtra("video_list", videoItems);
        intent.putExtra("video_position", position);
        intent.putExtra("FROM", "videoList");
        startActivity(intent);
    }

    /**
     * Removes separator rows of type 2 and type 3 so they can be rebuilt for the current layout.
     * Any exception is reported with a toast.
     */
    private void removeHeaders() {
        try {
            if (videoItems != null && videoItems.size() > 1)
                for (int i = 0; i < videoItems.size(); i++) {
                    if (videoItems.get(i).getViewType() == 2) {
                        videoItems.remove(i);
                    } else if (videoItems.get(i).getViewType() == 3) {
                        videoItems.remove(i);
                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "some error remove", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any long press enters action mode. The pressed row is not selected by this call.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        enterActionMode();
    }

    private void enterActionMode() {
        try {
            actionMode = true;
            toolbarLayout.setVisibility(View.GONE);
            actionModeBar.setVisibility(View.VISIBLE);
            videoAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * Dispatches on the action string sent by the options sheet. "hide" sets pendingHide, so the
     * lock dialog hides only this row.
     */
    @Override
    public void onBottomMenuAction(String s, int position) {
        try {
            if (s.equalsIgnoreCase("hide")) {
                pendingHide = true;
                showLockDialog(position);
            } else if (s.equalsIgnoreCase("properties")) {
                String details[] = getVideoDetails(position);
                showSinglePropertiesDialog(details);
            }else if (s.equalsIgnoreCase("rename_video_list")) {
                String name = getVideoName(position);
                showRenameDialog(position, name);
            } else if (s.equalsIgnoreCase("share_video")) {
                shareVideo(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * The item's name is a full path. The file name is taken from it and its extension removed,
     * which gives the text shown in the rename box.
     */
    private String getVideoName(int position) {
        File file = new File(videoItems.get(position).getName());
        String renameName = file.getName();
        String title = SdcardPermissionHelper.removeExtension(renameName);
        return title;
    }

    private void shareVideo(int position) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(getVideoPath(position));
        sendShareIntent(paths);
    }

    private String getVideoPath(int position) {
        String path = videoItems.get(position).getPath();
        return path;
    }

    /**
     * The box starts with the current title. "Rename" passes the edited text and the row position
     * on to renameVideo.
     */
    private void showRenameDialog(final int position, String videoName) {
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            final EditText edittext = new EditText(this);
            edittext.setText(videoName);
            b.setView(edittext);
            b.setTitle("Rename to");
            b.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = edittext.getText().toString();
                    renameVideo(name, position);
                }
            });
            b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(HDMXPlayerVideoList.this, "Cancel", Toast.LENGTH_SHORT).show();
                }
            });
            b.create().show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    private void renameVideo(String name, int position) {
        try {
            String path = videoItems.get(position).getPath();
            String title = videoItems.get(position).getName();
            // A blank name, or one equal to the item's name field ignoring case, is ignored
            // without notice.
            if (name.trim().length() == 0 || name.equalsIgnoreCase(title)) {
                return;
            }
            renameFile(path, name);
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("RENAME_ERROR", "Err:" + e.getMessage());
            AppUtils.showToast(this, "Some error occurs");
        }
    }

    /**
     * Paths on storageVolume need the document tree. Other paths are renamed directly with File.
     */
    private void renameFile(String path, String newName) {
        String volume = getVolumeName(path);
        String rootSd = storageVolume;
        if (volume.equalsIgnoreCase(rootSd)) {
            renameWithPermission(path, newName);
        } else {
            renameAndRefresh(path, newName);
        }
    }

    /**
     * The path and the name are kept so the rename can run again from resumePendingAction after a
     * grant.
     */
    private void renameWithPermission(String path, String newName) {
        renamePath = path;
        renameName = newName;
        if (hasSdCardPermission()) {
            renameOnSdCard(Uri.parse(settings.getSdCardUri()), path, newName);
        } else {
            needsSdCardDelete = needsSdCardLock = false;
            needsSdCardRename = true;
            requestSdCardRename();
        }
    }

    private void requestSdCardRename() {
        showSdCardHint();
    }

    /**
     * True only when a grant is persisted and the first one matches the stored URI.
     */
    private boolean hasSdCardPermission() {
        List<UriPermission> persistedUriPermissions = this.getContentResolver().getPersistedUriPermissions();
        return (persistedUriPermissions.size() > 0 && hasMatchingPermission(persistedUriPermissions));
    }

    /**
     * Builds the new file name as newName plus the old extension in the same folder. The File
     * rename result is returned as is.
     */
    private boolean renameLocal(String targetFile, String newName) {
        String[] parts = targetFile.split("\\.");
        String extension = parts[parts.length - 1];
        File originalFile = new File(targetFile);
        String newFileName = newName + "." + extension;
        if (originalFile.exists()) {
            renamedFile = new File(originalFile.getParent(), newFileName);
        }
        return originalFile.renameTo(renamedFile);
    }

    private void renameAndRefresh(String path, String newName) {
        if (renameLocal(path, newName)) {
            helper.scanFile(renamedFile.getAbsolutePath(), HDMXPlayerVideoList.this);
            progressBar.setVisibility(View.VISIBLE);
            refreshAfterRename();
        } else {
            AppUtils.showSnackbar(this, videoRecycler, "Some error occurs");
        }
    }

    /**
     * The order is name, location, date and size. fillPropertiesFields reads the array by these
     * indices.
     */
    private String[] getVideoDetails(int position) {
        String name = new File(videoItems.get(position).getName()).getName();
        String location = formatAbsolutePath(videoItems.get(position).getPath());
        String dateModified = formatModifiedDate(videoItems.get(position).getPath());
        String size = formatFileSize(videoItems.get(position).getPath());
        String Details[] = new String[4];
        Details[0] = name;
        Details[1] = location;
        Details[2] = dateModified;
        Details[3] = size;
        return Details;
    }

    /**
     * File.lastModified returns 0 for a missing file, which formats as the epoch date.
     */
    private String formatModifiedDate(String path) {
        DateFormat formatter = DateFormat.getDateInstance();
        Date date = new Date(new File(path).lastModified());
        return formatter.format(date);
    }

    private String formatAbsolutePath(String path) {
        File file = new File(path);
        return file.getAbsolutePath();
    }

    /**
     * File.length returns 0 for a missing file. Formatter then picks a readable unit for the byte
     * count.
     */
    private String formatFileSize(String path) {
        String originalSize = String.valueOf(new File(path).length());
        String formattedSize = String.valueOf(Formatter.formatFileSize(this, Long.parseLong(originalSize)));
        return formattedSize;
    }

    /**
     * OK hides the row or the selection and then clears the selection. Cancel clears pendingHide,
     * so a later toolbar hide uses the selection again.
     */
    private void showLockDialog(final int position) {
        try {
            AlertDialog.Builder yesNolockCnacel = new AlertDialog.Builder(this);
            yesNolockCnacel.setTitle(R.string.lock_conform);
            yesNolockCnacel.setMessage(R.string.lock_conform_desc);
            yesNolockCnacel.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hideAt(position);
                    clearSelection();
                }
            });
            yesNolockCnacel.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pendingHide = false;
                    lockDialog.dismiss();
                    clearSelection();
                }
            });

            lockDialog = yesNolockCnacel.create();
            lockDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    private void hideVideosOnSdCard(ArrayList<VideoItem> selectedPaths) {
        List<UriPermission> persistedUriPermissions = this.getContentResolver().getPersistedUriPermissions();
        // This follows the same pattern as deleteWithPermission. The lock resumes from
        // onActivityResult using a copy, since the lock dialog clears selectedItems.
        if (persistedUriPermissions.size() <= 0) {
            needsSdCardDelete = needsSdCardRename = false;
            needsSdCardLock = true;
            pendingLockItems = new ArrayList<>(selectedPaths);
            showSdCardHint();
        } else {
            if(hasMatchingPermission(persistedUriPermissions))
                hideDocuments(selectedPaths, persistedUriPermissions.get(0).getUri());
        }
    }

    /**
     * For each item the tree is walked again from its root, as in renameOnSdCard. Items whose
     * document cannot be found are skipped.
     */
    private void hideDocuments(ArrayList<VideoItem> items, Uri treeUri) {
        for (int j = 0; j < items.size(); j++) {
            DocumentFile documentFile = DocumentFile.fromTreeUri(this, treeUri);
            File file = new File(items.get(j).getPath());
            long videoSize = items.get(j).getSize();
            String[] segments = file.getPath().split("\\/");
            for (int i = 3; i < segments.length; i++) {
                if (documentFile != null) {
                    documentFile = documentFile.findFile(segments[i]);
                }
            }
            if (documentFile != null) {
                pendingItems.addAll(items);
                hideDocument(new File(items.get(j).getPath()), documentFile, items.get(j).getPath(), videoSize);
            }
        }
    }

    /**
     * Renames the document to "." plus its name in the same folder; for example,
     * "/storage/card1/Movies/a.mp4" becomes ".a.mp4". On success the old path is rescanned and the
     * hidden entry is saved. The list is then rebuilt from a fresh scan and a new adapter.
     */
    private void hideDocument(File targetFile, DocumentFile documentFile, String path, long videoSize) {
                String parentPath = targetFile.getParent();
                String videoName = targetFile.getName();
                File lockedFile = new File(parentPath, "." + videoName);
                lockedPath = lockedFile.getPath();
                if (documentFile.renameTo(lockedPath.substring(lockedPath.lastIndexOf("/") + 1))) {
                    helper.scanFile(path, HDMXPlayerVideoList.this);

                    VideoItem lockItem = new VideoItem();
                    lockItem.setSize(videoSize);
                    lockItem.setPath(lockedPath);
                    lockItem.setName(new File(lockedPath).getName());

                    lockedItems.clear();
                    lockedItems = settings.getLockedVideos();
                    lockedItems.add(lockItem);
                    settings.saveLockedVideos(lockedItems);

                    loadFolderVideos();
                    loadVideoList();
                    setupAdapter();
                    videoAdapter.notifyDataSetChanged();
                    AppUtils.showSnackbar(this, selectedCountText, "Video is locked");
                }
    }


    /**
     * The hidden name is the file name with a dot prefix, in the same folder. lockedPath records
     * it for the caller.
     */
    public boolean hideFile(File file) {
        File lockedFile = null;
        if (file.exists()) {
            String parentPath = file.getParent();
            String videoName = file.getName();
            lockedFile = new File(parentPath, "." + videoName);
            lockedPath = lockedFile.getPath();
        }
        return file.renameTo(lockedFile);
    }

    /**
     * Unknown menu items return false, so they are not consumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_list_action_properties:
                showPropertiesDialog();
                return true;
            case R.id.action_list_action_share:
                shareSelected();
                return true;
            case R.id.action_list_select:
                enterActionMode();
                return true;
        }
        return false;
    }

    private void shareSelected() {
        try {
            ArrayList<String> paths = collectSelectedPaths();
            if (paths != null) {
                sendShareIntent(paths);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * ACTION_SEND_MULTIPLE is used even for a single file. The FileProvider authority is the
     * package name, so a provider with that authority must be declared. A path outside the
     * provider's roots throws, and the error is reported with a toast.
     */
    private void sendShareIntent(ArrayList<String> paths) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("video/*");
            ArrayList<Uri> imageUris = new ArrayList<Uri>();
            for (String path : paths) {
                File file = new File(path);
                Uri site = FileProvider.getUriForFile(this, getPackageName(), file);
                imageUris.add(site);
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            startActivity(shareIntent);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    private ArrayList<String> collectSelectedPaths() {
        selectedPaths.clear();
        if (selectedItems != null && !selectedItems.isEmpty()) {
            for (int i = 0; i < selectedItems.size(); i++) {
                selectedPaths.add(selectedItems.get(i).getPath());
            }
        }
        return selectedPaths;
    }

    /**
     * One selected video shows name, location, date and size. Two or more show the count and the
     * summed byte size, formatted once.
     */
    private void showPropertiesDialog() {
        try {
            if (selectedItems != null && !selectedItems.isEmpty()) {
                if (selectedItems.size() < 2) {
                    String name = new File(selectedItems.get(0).getName()).getName();
                    String size = formatFileSize(selectedItems.get(0).getPath());
                    String location = formatAbsolutePath(selectedItems.get(0).getPath());
                    String dateModified = formatModifiedDate(selectedItems.get(0).getPath());
                    String details[] = new String[4];
                    details[0] = name;
                    details[1] = location;
                    details[2] = dateModified;
                    details[3] = size;
                    showSinglePropertiesDialog(details);
                } else {
                    long totalSize = 0;
                    for (int i = 0; i < selectedItems.size(); i++) {
                        String size = String.valueOf(new File(selectedItems.get(i).getPath()).length());
                        totalSize += Long.parseLong(size);
                    }
                    String fileSize = String.valueOf(Formatter.formatFileSize(HDMXPlayerVideoList.this, totalSize));
                    String details[] = new String[2];
                    details[0] = String.valueOf(selectedItems.size());
                    details[1] = fileSize;
                    showMultiplePropertiesDialog(details);
                }
            } else {
                AppUtils.showSnackbar(this, videoRecycler, "No Video Selected");
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * The shared properties view is removed from its previous dialog first, because a view can
     * have only one parent.
     */
    private void showMultiplePropertiesDialog(String[] details) {
        fillMultiplePropertiesFields(details);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        if (propertiesView.getParent() != null) {
            ((ViewGroup) propertiesView.getParent()).removeView(propertiesView);
        }
        b.setView(propertiesView);
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                multiPropsDialog.dismiss();
            }
        });
        multiPropsDialog = b.create();
        multiPropsDialog.show();
    }

    private void fillMultiplePropertiesFields(String[] details) {
        singleLayout.setVisibility(View.GONE);
        multiLayout.setVisibility(View.VISIBLE);
        multiTitleText.setText(R.string.prop_multi_dialog);
        multiContainText.setText(details[0]);
        multiSizeText.setText(details[1]);
    }

    /**
     * Same reuse of propertiesView as the multiple-item dialog, with the single-file section shown
     * instead.
     */
    private void showSinglePropertiesDialog(String[] details) {
        try {
            fillPropertiesFields(details);
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            if (propertiesView.getParent() != null) {
                ((ViewGroup) propertiesView.getParent()).removeView(propertiesView);
            }
            b.setView(propertiesView);
            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    singlePropsDialog.dismiss();
                }
            });
            singlePropsDialog = b.create();
            singlePropsDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * The title and the name field both show the file name from details[0].
     */
    private void fillPropertiesFields(String[] details) {
        singleLayout.setVisibility(View.VISIBLE);
        multiLayout.setVisibility(View.GONE);
        fileTypeText.setText(R.string.file_type_prop);
        propertiesTitle.setText(details[0]);
        nameText.setText(details[0]);
        locationText.setText(details[1]);
        dateText.setText(details[2]);
        sizeText.setText(details[3]);
    }

    /**
     * The view must be a CheckBox, and its checked state decides whether the row is added or
     * removed. selectedCount changes by one either way.
     */
    public void toggleSelection(View view, int position) {
        CheckBox checkBox = (CheckBox) view;
        if (checkBox.isChecked()) {
            selectedItems.add(videoItems.get(position));
            selectedCount++;
            updateSelectedCount(selectedCount);
        } else {
            selectedItems.remove(videoItems.get(position));
            selectedCount--;
            updateSelectedCount(selectedCount);
        }
    }

    /**
     * Zero uses a string resource. Other counts are formatted, so 3 gives "3  items selected".
     */
    public void updateSelectedCount(int count) {
        if (count == 0) {
            selectedCountText.setText(R.string.zero_item);
        } else {
            selectedCountText.setText(MessageFormat.format("{0}  items selected", count));
        }
    }

    /**
     * Walks the tree by path segments from index 3 on, as in renameOnSdCard. On a successful
     * delete it rescans the path, passes the selection to the adapter's removal and reports the
     * selection size.
     */
    public void deleteDocument(Context context, Uri treeUri, String basePath) {
        DocumentFile documentFile = DocumentFile.fromTreeUri(context, treeUri);
        File file = new File(basePath);
        String[] segments = file.getPath().split("\\/");
        for (int i = 3; i < segments.length; i++) {
            if (documentFile != null) {
                documentFile = documentFile.findFile(segments[i]);
            }
        }
        if (documentFile != null && documentFile.delete()) {
            helper.scanFile(basePath, HDMXPlayerVideoList.this);
            videoAdapter.removeItems(selectedItems);
            AppUtils.showSnackbar(this, videoRecycler, selectedItems.size() + " video is Deleted");
        }
    }

    /**
     * The URI string is saved first so that hasMatchingPermission can compare against it. The read
     * and write grant is then persisted, which keeps it across restarts.
     */
    private void takeUriPermission(Intent intents) {
        Uri treeUri = intents.getData();
        settings.saveSdCardUri(treeUri.toString());
        //noinspection WrongConstant
        this.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * Reads the first grant only, so the list must not be empty. Every caller checks the size
     * first.
     */
    public boolean hasMatchingPermission(List<UriPermission> persistedUriPermissions) {
        UriPermission uriPermission = persistedUriPermissions.get(0);
        Uri uri = uriPermission.getUri();
        String uri1 = uri.toString();
        String uri2 = settings.getSdCardUri();
        return uri1.equals(uri2);
    }

    private void doNothing() {}
}
