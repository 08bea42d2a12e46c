/*
 * Shows the videos stored as locked in PrivateVideoDb as a list or a three-column grid with ad
 * marker rows, and lets the user play, unlock or delete them. On create, locked entries are read
 * from the database, matched against the loaded videos to fill in size and duration, and placed in
 * displayItems. The adapter, the selection, the options sheet and the player intent all index
 * displayItems by position. Unlocking renames a file to drop its first character, and deleting
 * removes it, either through java.io.File or through a granted Storage Access Framework tree on
 * the SD card. When no tree grant exists, static flags record whether a delete or an unlock is
 * waiting, a hint dialog opens the folder picker, and onActivityResult resumes that operation.
 */
package com.calleno.player.videoplayer.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calleno.player.videoplayer.R;
import com.calleno.player.videoplayer.classes.HDMXPlayerFloatingService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.AdManager;
import unnamed.FolderItem;
import unnamed.FolderLoader;
import unnamed.PrivateVideoDb;
import unnamed.SdcardPermissionHelper;
import unnamed.VideoItem;
import unnamed.VideoItemListener;
import unnamed.VideoListAdapter;
import unnamed.VideoOptionsSheet;

/**
 * Acts as the listener for bottom-sheet options, row clicks and popup menu items, so every user
 * action reaches this activity through one of those callbacks.
 */
public class HDMXPlayerPrivateList extends AppCompatActivity implements VideoOptionsSheet.OptionsListener, VideoItemListener, PopupMenu.OnMenuItemClickListener {
    /**
     * Grows by one for each native marker that addListSeparators or addGridSeparators inserts.
     * Nothing in this class resets it or reads it.
     */
    public static int separatorCount;
    /**
     * Set by deleteFile or deleteDocument on a successful delete and cleared by deleteSelected
     * after it saves, so any number of successes in one batch lead to a single save.
     */
    public static boolean deleted;
    /**
     * True while an unlock waits for the user to grant an SD card tree. needSdcardPermission plays
     * the same role for a delete, and handleSdcardUri consumes whichever one is set.
     */
    public static boolean pendingSdcardMove;
    public static boolean needSdcardPermission;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private LinearLayoutManager linearLayoutManager;
    private TextView titleText;
    private ImageView backButton, viewToggleButton, moreButton, actionCloseButton, actionDeleteButton, actionMoreButton, hideMultipleButton;
    private RelativeLayout toolbarLayout, actionModeLayout;
    private PrivateVideoDb dbHelper;
    private TextView selectedText;
    /**
     * Marker-free copy of displayItems, rebuilt on each play click so that an adapter position can
     * be turned into a player index.
     */
    private ArrayList<VideoItem> sourceItems;
    private ArrayList<String> folderNames;
    /**
     * Rows the adapter shows, including banner (type 2) and native (type 3) marker entries.
     * Positions from the adapter, the checkboxes and the options sheet all index this list.
     */
    private ArrayList<VideoItem> displayItems;
    /**
     * Locked entries as read from the database, with markers stripped. The delete path saves this
     * list, while the unlock paths save displayItems instead.
     */
    private ArrayList<VideoItem> privateItems;
    /**
     * Items picked in action mode, or the single item from an options sheet. Both SD card resume
     * paths act on this list after the picker returns.
     */
    private ArrayList<VideoItem> selectedItems;
    private VideoListAdapter adapter;
    /**
     * selectedCount is kept by onItemChecked apart from selectedItems.size(). viewMode is 0 for
     * list and 1 for grid, as read from the database.
     */
    private int selectedCount = 0, viewMode;
    public boolean isActionMode = false;
    private FolderLoader folderLoader;
    private ArrayList<FolderItem> folders, unlockedFolders;
    /**
     * Target of the most recent unlock rename. Callers read it right after a successful rename to
     * rescan the new path.
     */
    private File renamedFile;
    /**
     * currentFolderPath holds the parent folder of the first item in the last single unlock.
     * pendingPath holds the path of the file being deleted through the document tree.
     */
    private String currentFolderPath, pendingPath;
    private AppUtils appUtils;
    private AdManager adManager;
    private AlertDialog dialog, hintDialog;
    private SdcardPermissionHelper permissionHelper;
    private ArrayList<VideoItem> localItems, sdcardItems, pendingUnlockItems;
    /**
     * storageName is the SD card volume segment set by resolveStorageRoot and stays null without a
     * card. storageFolderName keeps the last result of getStorageName, so a failed lookup returns
     * the previous value.
     */
    private String storageFolderName, storageName;
    /**
     * isPrivateMode and isListLoaded are set to true on create. pendingUnlock marks that the
     * unlock dialog came from the single-item option rather than from multi-select.
     */
    public static boolean isPrivateMode, isListLoaded, pendingUnlock;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hdmxplayeractivity_private_list);
        try {
            // The steps run in dependency order: views before the toolbar title and the listeners,
            // the database before loading, locked entries before rows, and rows before the
            // adapter. An exception in any step skips every later step and shows a toast.
            adManager = new AdManager(getApplicationContext());
            bindViews();
            initFields();
            resolveStorageRoot();
            setupToolbar();
            loadPrivateItems();
            setupMoreClick();
            loadItems();
            setupAdapter();
            setupClickListeners();

        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * Takes the third slash-separated segment of the first path returned by getStorageVolumes. For
     * a root like /storage/X the split gives "", "storage", "X", so storageName becomes X. Without
     * an SD card it stays null, and splitBySdcard then sends every item to the internal route.
     */
    public void resolveStorageRoot() {
        try {
            if (AppUtils.isSdCardPresent(this)) {
                String storageRoot = HDMXPlayerMainActivity.getStorageVolumes(this)[0];
                String[] parts = storageRoot.split(java.util.regex.Pattern.quote("/"));
                storageName = parts[2];
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * Maps an adapter position, which counts banner and native markers, to the index of the same
     * path in the marker-free sourceItems, rebuilt from displayItems as the player receives it.
     * Paths are compared case-insensitively. Returns 0 when the position is out of range, when no
     * path matches, or when a comparison throws, so a miss plays the first video.
     */
    public int findIndexInSource(int displayPosition) {

        String targetPath = "";
        if (displayItems != null && !displayItems.isEmpty() && displayPosition < displayItems.size()) {
            targetPath = displayItems.get(displayPosition).getPath();
        }

        if (sourceItems == null) return 0;
        // Rebuilt on every call, so markers added and rows removed since the last click are
        // reflected before the loop searches by path.
        sourceItems = VideoItem.withoutAdRows(displayItems);

        for (int i = 0; i < sourceItems.size(); i++) {
            try {
                if (targetPath.equalsIgnoreCase(sourceItems.get(i).getPath())) {
                    return i;
                }
            } catch (Exception e) {
                e.printStackTrace();
                showError();
                return 0;
            }
        }

        return 0;
    }

    /**
     * Old markers are removed first so that repeated calls do not stack them. The count includes
     * the banner and earlier markers, because each insert shifts the current item forward while i
     * still advances by one. Eight videos v0 to v7 become v0, banner, v1, v2, native, v3, v4, v5,
     * v6, native, v7. Lists with zero or one item get no markers.
     */
    private void addListSeparators() {
        removeSeparators();

        if (displayItems == null || displayItems.size() <= 1) {
            return;
        }

        int videoCount = 0;

        for (int i = 0; i < displayItems.size(); i++) {

            // Always add banner at index 1
            if (i == 1) {
                VideoItem bannerMarker = new VideoItem();
                bannerMarker.setViewType(2);
                // After this insert the element at index i is the banner itself, and this pass
                // counts it.
                displayItems.add(1, bannerMarker);
            }

            videoCount++;

            if (videoCount == 5) {
                separatorCount++;

                VideoItem nativeMarker = new VideoItem();
                nativeMarker.setViewType(3);

                // Inserting at i puts the native marker ahead of the item that reached the count.
                // That item moves to i + 1 and is counted again, as the first of the next block.
                displayItems.add(i, nativeMarker);

                videoCount = 0;
            }
        }
    }

    /**
     * Resolves the path canonically, takes its parent and returns the third slash segment. For
     * /storage/X/Movies/a.mp4 the parent /storage/X/Movies gives X. handleUnlockList passes a
     * folder such as /storage/X/Movies, whose parent /storage/X still yields X. On an IOException
     * the previous value of storageFolderName is returned.
     */
    public String getStorageName(String folderPath) {
        File file = new File(folderPath);
        try {
            String parentPath = file.getCanonicalFile().getParent();
            String[] parts = parentPath.split(java.util.regex.Pattern.quote("/"));
            storageFolderName = parts[2];
        } catch (IOException e) {
            e.printStackTrace();

        }
        return storageFolderName;
    }

    /**
     * remove(i--) steps back so that the element sliding into slot i is checked too, which removes
     * two adjacent markers. A list with a single entry is left as it is.
     */
    private void removeSeparators() {
        try {
            if (displayItems != null && displayItems.size() > 1) {
                for (int i = 0; i < displayItems.size(); i++) {
                    if (displayItems.get(i).getViewType() == 2) {
                        displayItems.remove(i--);
                    } else if (displayItems.get(i).getViewType() == 3) {
                        displayItems.remove(i--);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "some error remove", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same pass as removeSeparators but run on privateItems, and it also runs for a list with one
     * entry.
     */
    private void removeSeparatorsFromPrivate() {
        try {
            if (privateItems != null && privateItems.size() >= 1) {
                for (int i = 0; i < privateItems.size(); i++) {
                    if (privateItems.get(i).getViewType() == 2) {
                        privateItems.remove(i--);
                    } else if (privateItems.get(i).getViewType() == 3) {
                        privateItems.remove(i--);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    private void loadPrivateItems() {
        privateItems = dbHelper.getLockedVideos();
        // Unlock paths save displayItems back through saveLockedVideos, and displayItems can hold
        // marker entries. Markers are therefore stripped again after every load.
        removeSeparatorsFromPrivate();
    }


    private void setupToolbar() {
        // titleText must already be bound by bindViews before the title is set below.
        toolbar = (Toolbar) findViewById(R.id.toolbar_videoListPrivate);
        setSupportActionBar(toolbar);
        titleText.setText(R.string.private_video);
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.rv_PrivateVideoList);
        viewToggleButton = findViewById(R.id.img_toolbar);
        titleText = findViewById(R.id.tv_toolbar);
        moreButton = findViewById(R.id.img_toolbarList_more);
        toolbarLayout = findViewById(R.id.rl_toolBarVideoList);
        actionModeLayout = findViewById(R.id.rl_toolBarVideoList_actionMode);
        actionCloseButton = findViewById(R.id.img_toolBarVideoList_actionClose);
        actionDeleteButton = findViewById(R.id.img_tbVideoList_actionDelete);
        actionMoreButton = findViewById(R.id.img_tbVideoList_actionMore);
        backButton = findViewById(R.id.img_tbList_back);
        selectedText = findViewById(R.id.tv_tbSelected);
        // Created here, so the null check in findIndexInSource passes once the views are bound.
        sourceItems = new ArrayList<>();
        hideMultipleButton = findViewById(R.id.img_tbVideoList_hideMultiple);

    }

    private void initFields() {
        // These are static, so they stay true after this activity is gone until other code resets
        // them.
        isPrivateMode = true;
        isListLoaded = true;
        dbHelper = new PrivateVideoDb(this);
        folderNames = new ArrayList<>();
        displayItems = new ArrayList<>();
        privateItems = new ArrayList<>();
        selectedItems = new ArrayList<>();
        appUtils = new AppUtils();
        folders = new ArrayList<>();
        unlockedFolders = new ArrayList<>();
        localItems = new ArrayList<>();
        sdcardItems = new ArrayList<>();
        permissionHelper = new SdcardPermissionHelper();
        pendingUnlockItems = new ArrayList<>();
        // Read once at creation. setupAdapter builds the layout from this value, and the toggle
        // button writes the new mode back.
        viewMode = dbHelper.getViewMode();
    }

    /**
     * The grid branch adds markers and converts type 1 to type 4 before building the adapter.
     * useGridRows leaves types 2 and 3 alone, so the order is safe either way. In both modes no
     * adapter is created when displayItems is empty.
     */
    private void setupAdapter() {
        if (viewMode == 1) {
            addGridSeparators();
            useGridRows();
            if (displayItems != null && !displayItems.isEmpty()) {
                adapter = new VideoListAdapter(displayItems, this, false);

                // Three columns. The lookup below gives each marker all three spans so banner and
                // native rows fill a full line, while each video takes one cell.
                GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        int viewType = adapter.getItemViewType(position);
                        if (viewType == 2 || viewType == 3) {
                            return 3; // full width
                        }
                        return 1; // one column
                    }
                });
                gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
                // Lets the RecyclerView keep as many off-screen views as there are rows instead of
                // rebinding them on scroll.
                recyclerView.setItemViewCacheSize(displayItems.size());
                recyclerView.setLayoutManager(gridLayoutManager);
                recyclerView.setAdapter(adapter);
                adapter.setItemListener(this);
            }
        } else if (viewMode == 0) {
            // In list mode markers are added only after the empty check, while the grid branch
            // adds them before it.
            if (displayItems != null && !displayItems.isEmpty()) {
                addListSeparators();
                adapter = new VideoListAdapter(displayItems, this, true);
                linearLayoutManager = new LinearLayoutManager(this);
                recyclerView.setItemViewCacheSize(displayItems.size());
                recyclerView.setLayoutManager(linearLayoutManager);
                recyclerView.setAdapter(adapter);
                adapter.setItemListener(this);
            }
        }
    }

    /**
     * Places a banner at index 3, then natives at indices 10, 20, 30 and so on, counting markers
     * as addListSeparators does. With three columns this leaves three cells before the banner, six
     * between the banner and the first native, and nine between later natives, so every block ends
     * on a full row.
     */
    private void addGridSeparators() {
        removeSeparators();

        if (displayItems == null || displayItems.size() <= 1) {
            return;
        }

        int videoCount = 0;
        boolean isFirstBlockPattern = true; // true = expecting 11th item marker
        for (int i = 0; i < displayItems.size(); i++) {

            // ---------- Top Banner (After 3 items) ----------
            if (i == 3) {
                VideoItem bannerMarker = new VideoItem();
                bannerMarker.setViewType(2);
                // Inserted while i is 3, so this pass counts the banner as the fourth entry.
                displayItems.add(3, bannerMarker);
            }
            videoCount++;
            // ---------- Native Banner ----------
            if (isFirstBlockPattern) {
                // First pattern → Native after 11 items
                if (videoCount == 11) {
                    separatorCount++;
                    VideoItem nativeMarker = new VideoItem();
                    nativeMarker.setViewType(3);

                    // videoCount reaches 11 at i = 10 because the banner at 3 was counted. The
                    // switch to a limit of 10 keeps later native markers ten indices apart.
                    displayItems.add(i, nativeMarker);

                    videoCount = 0;
                    isFirstBlockPattern = false; // switch to second pattern
                }

            } else {

                // Alternate pattern → Native after 10 items
                if (videoCount == 10) {
                    separatorCount++;
                    VideoItem nativeMarker = new VideoItem();
                    nativeMarker.setViewType(3);
                    displayItems.add(i, nativeMarker);
                    videoCount = 0;
                }
            }
        }
    }

    private void setupMoreClick() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showPopupMenu picks the menu from the id of the clicked view, so this button
                // gets the list menu.
                showPopupMenu(v);
            }
        });
    }

    /**
     * Turns grid rows (type 4) back into list rows (type 1) and leaves marker types alone, so it
     * can run before or after markers are placed.
     */
    public void useListRows() {
        for (int i = 0; i < displayItems.size(); i++) {
            if (displayItems.get(i).getViewType() == 4) {
                displayItems.get(i).setViewType(1);
            }
        }
    }

    /**
     * Reverse of useListRows. The adapter sees the new types only after a notify or when a new
     * adapter is built.
     */
    public void useGridRows() {
        for (int i = 0; i < displayItems.size(); i++) {
            if (displayItems.get(i).getViewType() == 1) {
                displayItems.get(i).setViewType(4);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void setupClickListeners() {
        try {
            viewToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (adapter != null) {
                            // The return value of toggleLayoutMode picks the branch, and true
                            // leads to list mode. Markers are rebuilt for the target layout before
                            // row types change. The chosen mode is stored so the next onCreate
                            // opens in it.
                            if (adapter.toggleLayoutMode()) {
                                addListSeparators();
                                useListRows();
                                // Switch to LinearLayout
                                dbHelper.setViewMode(0);
                                viewToggleButton.setImageResource(R.drawable.ic_view_list);
                                linearLayoutManager = new LinearLayoutManager(HDMXPlayerPrivateList.this);
                                recyclerView.setLayoutManager(linearLayoutManager);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());

                            } else {
                                addGridSeparators();
                                useGridRows();
                                // Switch to GridLayout with 3 columns
                                dbHelper.setViewMode(1);
                                viewToggleButton.setImageResource(R.drawable.ic_view_grid);
                                GridLayoutManager gridLayoutManager = new GridLayoutManager(HDMXPlayerPrivateList.this, 3);
                                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                    @Override
                                    public int getSpanSize(int position) {
                                        int viewType = adapter.getItemViewType(position);
                                        if (viewType == 2 || viewType == 3) {
                                            return 3; // full width
                                        }
                                        return 1; // one column
                                    }
                                });
                                gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
                                recyclerView.setLayoutManager(gridLayoutManager);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                            }
                            // One full refresh after the layout manager swap, since markers moved
                            // and view types changed across the whole list.
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        // Failures are only logged, so the button then has no visible effect.
                        ex.printStackTrace();
                    }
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
                    showPopupMenu(v);

                }
            });

            actionDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // false makes the delete act on the multi-select list, and the position 0 is
                    // ignored.
                    showDeleteDialog(false, 0);
                }
            });

            actionCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitActionMode();
                }
            });

            hideMultipleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the flag routes the dialog's OK to splitBySdcard over the whole
                    // selection instead of to one position.
                    pendingUnlock = false;
                    showUnlockDialog(0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * OK unlocks and leaves action mode. Cancel clears pendingUnlock so that a later multi-select
     * unlock is not taken as a single one. The dialog is kept in a field so the Cancel listener
     * can dismiss it.
     */
    private void showUnlockDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.unLock);
        builder.setMessage(R.string.unlock_des);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unlockSelectedAt(position);
                exitActionMode();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pendingUnlock = false;
                HDMXPlayerPrivateList.this.dialog.dismiss();
                exitActionMode();
            }
        });

        dialog = builder.create();
        dialog.show();

    }

    private void showPopupMenu(View v) {
        try {
            // ContextThemeWrapper applies the PopupMenu style to the menu that is built from it.
            PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(this, R.style.PopupMenu), v);
            try {
                // Force the popup to show menu icons
                Field[] fields = popupMenu.getClass().getDeclaredFields();
                for (Field field : fields) {
                    // Finds the helper field by name and calls its setForceShowIcon. Any failure
                    // is logged and the menu still opens, only without icons.
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popupMenu);
                        Class class_PopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                        Method method_menuIcons = class_PopupHelper.getMethod("setForceShowIcon", boolean.class);
                        method_menuIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            popupMenu.setOnMenuItemClickListener(this);
            MenuInflater inflater = popupMenu.getMenuInflater();
            // The toolbar button gets the list menu and the action-mode button gets the action
            // menu.
            if (v.getId() == R.id.img_toolbarList_more) {
                inflater.inflate(R.menu.hdmxplayermenu_list, popupMenu.getMenu());


            } else if (v.getId() == R.id.img_tbVideoList_actionMore) {
                inflater.inflate(R.menu.hdmxplayermenu_action, popupMenu.getMenu());
                // The first two entries of the action menu are hidden on this screen.
                popupMenu.getMenu().getItem(0).setVisible(false);
                popupMenu.getMenu().getItem(1).setVisible(false);

            }
            popupMenu.show();
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the ad view held by AdManager when one was created.
        if (adManager != null && adManager.adView != null) {
            adManager.adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            // Only select has an effect. Share and properties consume the click without acting,
            // and other ids return false so the click is not consumed.
            case R.id.action_list_select:
                enterActionMode();
                return true;
            case R.id.action_list_action_share:
                return true;

            case R.id.action_list_action_properties:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds one type 1 row per locked entry. When the loader returns videos, a locked entry whose
     * path equals a loaded video's name takes that video's size and duration, and an entry with no
     * match gets size and duration 0. With no loaded videos, entries are copied with name, path
     * and id only.
     */
    private void loadItems() {
        displayItems.clear();
        folderLoader = new FolderLoader(this);
        // Collects the loaded videos' names for the contains test below.
        for (int a = 0; a < folderLoader.getVideos().size(); a++) {
            folderNames.add(folderLoader.getVideos().get(a).getName());
        }
        if (folderNames.isEmpty()) {
            if (privateItems != null && !privateItems.isEmpty()) {
                for (int b = 0; b < privateItems.size(); b++) {
                    VideoItem p = new VideoItem();
                    p.setName(privateItems.get(b).getName());
                    p.setPath(privateItems.get(b).getPath());
                    p.setId(privateItems.get(b).getId());
                    p.setViewType(1);
                    displayItems.add(p);
                }
            }
        } else {
            if (privateItems != null && !privateItems.isEmpty()) {
                for (int b = 0; b < privateItems.size(); b++) {
                    if (folderNames.contains(privateItems.get(b).getPath())) {
                        for (VideoItem videoItem : folderLoader.getVideos()) {
                            // The search stops at the first match, so each locked entry adds at
                            // most one row even if several loaded videos share that name.
                            if (videoItem.getName() != null && videoItem.getName().equals(privateItems.get(b).getPath())) {
                                VideoItem p = new VideoItem();
                                p.setSize(videoItem.getSize());
                                p.setName(videoItem.getName());
                                p.setPath(String.valueOf(videoItem.getId()));
                                p.setDuration(videoItem.getDuration());
                                p.setPath(privateItems.get(b).getPath());
                                p.setId(privateItems.get(b).getId());
                                p.setViewType(1);
                                displayItems.add(p);
                                break;
                            }

                        }
                    } else {
                        VideoItem p = new VideoItem();
                        p.setName(privateItems.get(b).getName());
                        p.setDuration(0);
                        p.setPath(privateItems.get(b).getPath());
                        p.setId(privateItems.get(b).getId());
                        p.setSize(0);
                        p.setViewType(1);
                        displayItems.add(p);
                    }
                }
            }
        }
    }

    /**
     * position indexes displayItems with markers included, so it must come straight from the
     * adapter. Unchecking removes the first equal item from selectedItems.
     */
    public void onItemChecked(View view, int position) {
        if (((CheckBox) view).isChecked()) {
            selectedItems.add(displayItems.get(position));
            selectedCount++;
            updateSelectedCount(selectedCount);
        } else {

            selectedItems.remove(displayItems.get(position));
            selectedCount--;
            updateSelectedCount(selectedCount);
        }
    }

    /**
     * Zero uses a string resource. Other counts go through MessageFormat, so 3 shows as "3  items
     * selected".
     */
    public void updateSelectedCount(int count) {
        if (count == 0) {
            selectedText.setText(R.string.zero_item);
        } else {
            selectedText.setText(MessageFormat.format("{0}  items selected", count));
        }

    }

    /**
     * The empty check also guards adapter, which setupAdapter creates only for a non-empty list.
     * Any previous selection is cleared, and the adapter is redrawn after isActionMode changes.
     */
    private void enterActionMode() {
        if (displayItems.isEmpty()) {
            AppUtils.showToast(this, "No Folder available");
            return;
        }
        selectedItems.clear();
        isActionMode = true;
        toolbarLayout.setVisibility(View.GONE);
        actionModeLayout.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onItemClick(View v, int position) {

        try {
            // A tap on the row card plays the video. A tap on the row's more icon opens the
            // options sheet with the row position.
            if (v.getId() == R.id.cv_row_videoList) {
                // A running floating player is stopped before the full-screen player starts.
                if (isFloatingServiceRunning(this)) {
                    Intent intent = new Intent(this, HDMXPlayerFloatingService.class);
                    stopService(intent);
                }
                exitActionMode();
                Intent intent = new Intent(this, HDMXPlayerPlayer.class);
                // The list sent still contains marker rows, while the position comes from
                // findIndexInSource, which counts videos only.
                intent.putExtra("video_list_private", displayItems);
                intent.putExtra("video_position_private", findIndexInSource(position));
                intent.putExtra("FROM", "private_list");
                startActivity(intent);
                if (adManager != null) {
                    // The ad is requested after the player activity has been started.
                    adManager.showAd();
                }
            } else if ((v.getId() == R.id.img_row_more_videoList)) {
                Bundle args = new Bundle();
                VideoOptionsSheet bottomSheet = new VideoOptionsSheet();
                args.putString("FROM", "private");
                args.putString("name", displayItems.get(position).getName());
                // The position comes back through onBottomMenuAction, so it still indexes
                // displayItems when the user picks an option.
                args.putInt("click_position", position);
                bottomSheet.setArguments(args);
                bottomSheet.show(getSupportFragmentManager(), "bottom_view_video_list");
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }


    /**
     * Checks the running services by class name. Integer.MAX_VALUE asks for the full list. A
     * SecurityException shows a toast and counts as not running.
     */
    private boolean isFloatingServiceRunning(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            try {
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (HDMXPlayerFloatingService.class.getName().equals(service.service.getClassName())) {
                        return true;
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                AppUtils.showToast(getApplicationContext(), "Some Error Occurs");
            }
            return false;
        } catch (SecurityException e) {
            e.printStackTrace();
            AppUtils.showToast(getApplicationContext(), "Some Error Occurs");
            return false;
        }
    }

    @Override
    public void onItemLongClick(View v, int position) {
        // A long press only enters action mode and does not select the pressed row.
        enterActionMode();

    }

    /**
     * Resets the count and the toolbars. selectedItems keeps its contents until enterActionMode or
     * a single-item action replaces them.
     */
    private void exitActionMode() {
        selectedCount = 0;
        updateSelectedCount(selectedCount);
        isActionMode = false;
        toolbarLayout.setVisibility(View.VISIBLE);
        actionModeLayout.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBottomMenuAction(String action, int position) {
        // position is the click_position the sheet was created with. Delete opens the dialog in
        // single mode. Unlock sets pendingUnlock first so that unlockSelectedAt takes only that
        // row.
        switch (action) {

            case "delete_private":
                showDeleteDialog(true, position);
                break;
            case "unlock_private":
                pendingUnlock = true;
                showUnlockDialog(position);
                break;
            // properties_private is accepted but has no effect here.
            case "properties_private":

                break;

            default:
                break;

        }
    }

    /**
     * pendingUnlock is set by the single-item "unlock_private" option. That item replaces
     * selectedItems and is routed by its folder. Otherwise the multi-select list is split item by
     * item.
     */
    private void unlockSelectedAt(int position) {
        if (pendingUnlock) {
            pendingUnlock = false;
            if (selectedItems != null) {
                selectedItems.clear();
                selectedItems.add(displayItems.get(position));
                handleUnlockList(selectedItems);
            }
        } else {
            splitBySdcard(selectedItems);
        }
    }

    /**
     * Each item's own path picks its group: items on the storageName volume take the tree route
     * and the others a plain rename. For /storage/X/Movies/.a.mp4 the name is X, so with
     * storageName X the item goes to sdcardItems. With storageName null nothing matches and every
     * item goes local. Local items are processed before SD card items.
     */
    private void splitBySdcard(ArrayList<VideoItem> mainList) {
        sdcardItems.clear();
        localItems.clear();

        for (int i = 0; i < mainList.size(); i++) {
            String folderStorage = getStorageName(mainList.get(i).getPath());
            if (folderStorage.equalsIgnoreCase(storageName)) {
                sdcardItems.add(mainList.get(i));
            } else {
                localItems.add(mainList.get(i));
            }
        }

        if (localItems != null && !localItems.isEmpty()) {
            unlockInternal(localItems);
        }

        if (sdcardItems != null && !sdcardItems.isEmpty()) {
            unlockOnSdcard(sdcardItems);
        }
    }

    /**
     * Only the first item's location picks the route for the whole list. For
     * /storage/X/Movies/.a.mp4 its folder /storage/X/Movies is stored in currentFolderPath, and
     * getStorageName turns it into X.
     */
    private void handleUnlockList(ArrayList<VideoItem> list) {

        if ((list == null || list.isEmpty())) return;

        File file = new File(list.get(0).getPath());
        currentFolderPath = String.valueOf(file.getParentFile());
        String folderStorage = getStorageName(currentFolderPath);

        if (folderStorage.equalsIgnoreCase(storageName)) {
            unlockOnSdcard(list);
        } else {
            unlockInternal(list);
        }
    }


    /**
     * Uses the first persisted tree grant without comparing it to the saved URI, unlike the delete
     * route. Without any grant it records a pending unlock, clears a pending delete and opens the
     * hint. After the picker, handleSdcardUri resumes with selectedItems.
     */
    private void unlockOnSdcard(ArrayList<VideoItem> list) {
        try {
            List<UriPermission> persistedUris = getContentResolver().getPersistedUriPermissions();
            if (persistedUris.size() > 0) {
                Uri treeUri = persistedUris.get(0).getUri();
                unlockWithUri(list, treeUri);
            } else {
                needSdcardPermission = false;
                pendingSdcardMove = true;
                showSdcardHint();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * The removal runs one second later on a Handler tied to the calling thread's looper. The
     * Runnable captures the list reference, so any change to that list before the delay ends is
     * what the adapter receives.
     */
    public void refreshAdapter(ArrayList<VideoItem> list) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                adapter.removeItems(list);
            }
        }, 1000);
    }

    /**
     * For each item that renames, the new path is scanned, the row leaves displayItems, the
     * remaining rows are saved as the new locked list and reloaded, and a delayed adapter removal
     * is queued. Items whose rename fails stay listed. The batch shares pendingUnlockItems, so
     * each delayed refresh gets every item unlocked so far.
     */
    private void unlockInternal(ArrayList<VideoItem> list) {
        try {
            pendingUnlockItems.clear();
            for (int a = 0; a < list.size(); a++) {
                File from = new File(list.get(a).getPath());
                if (renameToUnlocked(from)) {
                    pendingUnlockItems.add(list.get(a));
                    appUtils.scanFile(renamedFile.getAbsolutePath(), HDMXPlayerPrivateList.this);
                    displayItems.remove(list.get(a));
                    dbHelper.saveLockedVideos(displayItems);
                    loadPrivateItems();
                    refreshAdapter(pendingUnlockItems);
                    AppUtils.showSnackbar(HDMXPlayerPrivateList.this, recyclerView, "Video is unlock");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    // Drops the leading character of the file name (the hidden-file prefix)
    private boolean renameToUnlocked(File currentFile) {
        // The new file stays in the same folder. renamedFile is set before the rename, and the
        // caller reads it only when the rename succeeds.
        String folder = currentFile.getParent();
        String newName = (currentFile.getName().substring(1));
        renamedFile = new File(folder, newName);
        return currentFile.renameTo(renamedFile);
    }

    /**
     * For each item the tree is walked from its root by path segments from index 3.
     * /storage/X/Movies/.a.mp4 splits into "", "storage", "X", "Movies", ".a.mp4", so the walk
     * finds Movies, then .a.mp4, under the granted tree. A missing segment yields null and the
     * item is skipped.
     */
    private void unlockWithUri(ArrayList<VideoItem> list, Uri treeUri) {
        for (int a = 0; a < list.size(); a++) {
            try {
                DocumentFile sdcardFolderDesc = DocumentFile.fromTreeUri(HDMXPlayerPrivateList.this, treeUri);
                File from = new File(list.get(a).getPath());
                // The parsed id is discarded. An id that is not a number throws, which ends the
                // loop for every remaining item.
                Integer.parseInt(String.valueOf(list.get(a).getId()));
                String relativePath = from.getPath();
                String[] segments = relativePath.split("\\/");
                for (int i = 3; i < segments.length; i++) {
                    if (sdcardFolderDesc != null)
                        sdcardFolderDesc = sdcardFolderDesc.findFile(segments[i]);
                }
                if (sdcardFolderDesc != null) {
                    // a is passed on so that unlockDocument can remove list.get(a) from
                    // displayItems.
                    unlockDocument(new File(list.get(a).getPath()), sdcardFolderDesc, list.get(a).getPath(), a, list);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                showError();
                return;
            }
        }
    }

    /**
     * Renames through the DocumentFile to the name without its first character, then scans, saves
     * and reloads as unlockInternal does. Instead of a delayed removal it builds a new adapter, in
     * list form when the stored view mode is 0, and sets it at once.
     */
    private void unlockDocument(File currentFile, DocumentFile document, String filePath, int pos, ArrayList<VideoItem> privateList) {
        try {
            String folder = currentFile.getParent();
            String newName = (currentFile.getName().substring(1));
            renamedFile = new File(folder, newName);

            if (document.renameTo(renamedFile.getName())) {
                appUtils.scanFile(renamedFile.getAbsolutePath(), this);
                displayItems.remove(privateList.get(pos));
                dbHelper.saveLockedVideos(displayItems);
                loadPrivateItems();
                adapter = new VideoListAdapter(displayItems, this, dbHelper.getViewMode() == 0);
                recyclerView.setItemViewCacheSize(displayItems.size());
                recyclerView.setAdapter(adapter);
                adapter.setItemListener(this);
                adapter.notifyDataSetChanged();
                AppUtils.showSnackbar(this, recyclerView, "Video is unlock");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showError();
        }
    }

    /**
     * single and position pass through to deleteSelected. Cancel leaves action mode without
     * deleting anything.
     */
    private void showDeleteDialog(final boolean single, final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete_dialog);
        builder.setMessage(R.string.delete_message);

        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSelected(single, position);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitActionMode();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * In single mode the selection is replaced by the one item at pos. For each success,
     * deleteFile and deleteDocument set the static deleted flag and drop that row. The flag is
     * consumed here, and only then are the list saved and the rows shown again.
     */
    private void deleteSelected(boolean single, int pos) {
        try {
            if (single) {
                if (selectedItems != null && privateItems != null && !privateItems.isEmpty()) {
                    selectedItems.clear();
                    selectedItems.add(displayItems.get(pos));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
            return;
        }
        if (selectedItems != null && !selectedItems.isEmpty()) {
            for (int a = 0; a < selectedItems.size(); a++) {
                deleteFile(selectedItems.get(a).getPath(), a);
            }

            // If no delete succeeded, for example while a grant is still pending, deleted stays
            // false and nothing is saved until handleSdcardUri calls this method again.
            if (deleted) {
                deleted = false;
                dbHelper.saveLockedVideos(privateItems);
                adapter.notifyDataSetChanged();
                AppUtils.showSnackbar(this, recyclerView, "Video is deleted");
            }
        } else {
            Toast.makeText(HDMXPlayerPrivateList.this, "No video selected, no video delete", Toast.LENGTH_SHORT).show();
        }
        // Action mode is left in every outcome except an exception during the single-item setup.
        exitActionMode();
    }


    /**
     * The index a refers to selectedItems, not privateItems. Directories are never deleted. A
     * failed plain delete falls back to the document-tree route.
     */
    private void deleteFile(String path, int a) {
        try {
            File file = new File(path);
            if (!file.isDirectory()) {
                if (file.delete()) {
                    removePrivateAt(a);
                    appUtils.scanFile(path, this);
                    deleted = true;
                } else {
                    // A failed File.delete retries through the document tree with the same
                    // selection index.
                    deleteWithSdcard(path, a);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every private entry whose path matches selected item a, ignoring case, and its row.
     */
    private void removePrivateAt(int a) {
        displayItems.remove(selectedItems.get(a));
        // An exception during the scan shows an error and stops the scan, leaving any later
        // entries in place.
        for (int k = 0; k < privateItems.size(); k++) {
            try {
                if (privateItems.get(k).getPath().equalsIgnoreCase(selectedItems.get(a).getPath())) {
                    privateItems.remove(k);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showError();
                break;
            }
        }
    }

    /**
     * Walks the tree with the same index-3 segment rule as unlockWithUri, so
     * /storage/X/Movies/a.mp4 looks for Movies, then a.mp4. Only when the found document deletes
     * are the path rescanned, the entry removed and deleted set.
     */
    public void deleteDocument(Context context, Uri treeUri, String filePath, int pos) {
        DocumentFile sdcardFolderDesc = DocumentFile.fromTreeUri(context, treeUri);
        File from = new File(filePath);
        String[] segments = from.getPath().split("\\/");
        for (int i = 3; i < segments.length; i++) {
            if (sdcardFolderDesc != null) {
                sdcardFolderDesc = sdcardFolderDesc.findFile(segments[i]);
            }
        }
        if (sdcardFolderDesc != null && sdcardFolderDesc.delete()) {
            appUtils.scanFile(filePath, this);
            removePrivateAt(pos);
            deleted = true;
        }
    }


    /**
     * Without a grant, one hint is shown for the whole selection, and the selection's delete runs
     * again once the folder picker returns. The stored tree is used only if it equals the first
     * persisted permission.
     */
    private void deleteWithSdcard(String path, int a) {
        try {
            // Stored before the grant check and then passed on to deleteDocument.
            pendingPath = path;
            List<UriPermission> persistedUris = getContentResolver().getPersistedUriPermissions();
            if (persistedUris.size() > 0) {
                // A persisted grant that does not match the saved URI skips this file without any
                // message.
                if (hasPermissionForRoot(persistedUris)) {
                    deleteDocument(this, persistedUris.get(0).getUri(), pendingPath, a);
                }
            } else {
                pendingSdcardMove = false;
                needSdcardPermission = true;
                if (hintDialog == null || !hintDialog.isShowing()) showSdcardHint();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * The layout supplies its own buttons, so the builder gets none. Each button dismisses
     * hintDialog, which is assigned below before either button can be tapped. Yes opens the tree
     * picker, and Cancel drops any pending delete or unlock.
     */
    private void showSdcardHint() {
        try {
            final View view = getLayoutInflater().inflate(R.layout.hdmxplayerhint_sdcard_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            TextView yesButton = view.findViewById(R.id.tv_sdcard_hint_yes);
            TextView cancelButton = view.findViewById(R.id.tv_sdcard_hint_cancel);
            builder.setView(view);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestSdcardAccess();
                    hintDialog.dismiss();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    needSdcardPermission = pendingSdcardMove = false;
                    hintDialog.dismiss();
                    Toast.makeText(HDMXPlayerPrivateList.this, "Failed", Toast.LENGTH_SHORT).show();
                }
            });
            hintDialog = builder.create();
            hintDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    private void requestSdcardAccess() {
        // Request code 99 is matched in onActivityResult, and the user picks a directory tree
        // through the system picker.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, 99);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 99 is handled, so a cancelled picker leaves the pending
        // flag set.
        if (resultCode == RESULT_OK && requestCode == 99) {
            if (data != null) {
                try {
                    Uri treeUri = data.getData();
                    if (treeUri == null) {
                        return;
                    }
                    // A tree that isSdCardUri rejects reopens the picker at once, so the user is
                    // asked again until a tree is accepted or the picker is cancelled.
                    if (permissionHelper.isSdCardUri(treeUri)) {
                        // The grant is saved and persisted before resuming, so the resumed delete
                        // can find it in getPersistedUriPermissions and match it in
                        // hasPermissionForRoot.
                        persistUriPermission(data);
                        handleSdcardUri(treeUri);
                    } else {
                        AppUtils.showSnackbar(this, recyclerView, "Please select SDCARD");
                        requestSdcardAccess();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showError();
                }
            }
        }
    }

    public void showError() {
        AppUtils.showToast(this, "Some error occurs ");
    }

    /**
     * Each flag is cleared before it is acted on, so a result resumes one pending request once. A
     * new request clears the other flag, so only the latest one is pending.
     */
    private void handleSdcardUri(Uri treeUri) {
        if (needSdcardPermission) {
            needSdcardPermission = false;
            deleteSelected(false, 0);
        } else if (pendingSdcardMove) {
            pendingSdcardMove = false;
            // The unlock resumes with the picked tree and the current selectedItems, without
            // reading the persisted grants again.
            unlockWithUri(selectedItems, treeUri);
        }
    }

    @SuppressLint("WrongConstant")
    private void persistUriPermission(Intent data) {
        try {
            Uri treeUri = data.getData();
            dbHelper.saveSdCardUri(treeUri.toString());
            getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ex) {
            ex.printStackTrace();
            showError();
        }
    }

    public boolean hasPermissionForRoot(List<UriPermission> persistedUris) {
        // Compares only the first persisted grant with the URI saved by persistUriPermission, and
        // the caller ensures the list is not empty.
        return persistedUris.get(0).getUri().toString().equals(dbHelper.getSdCardUri());
    }
}
