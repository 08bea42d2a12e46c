/*
 * Runs the main screen of a video player: it scans device videos, groups them by folder name into
 * a list, and lets the user open, search, multi-select, delete, rename and hide folders. onCreate,
 * or the permission callback once storage is granted, runs one setup chain. That chain binds
 * views, creates lists, scans into allVideos, derives the index-aligned folderNames, folderPaths
 * and folderLabels, then builds the adapter and the last-played bar. Changes on the removable
 * volume go through a persisted document-tree grant; without one, the action is parked in the
 * pending fields until onActivityResult resumes it. Other paths use direct File operations
 * followed by a rescan.
 */
package com.calleno.player.videoplayer.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.calleno.player.videoplayer.R;
import com.calleno.player.videoplayer.classes.HDMXPlayerFloatingService;
import com.calleno.player.videoplayer.classes.HDMXPlayerMyAppClass;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import unnamed.AdManager;
import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.BannerAdManager;
import unnamed.FolderAdapter;
import unnamed.FolderItem;
import unnamed.FolderLoader;
import unnamed.IconVisibility;
import unnamed.NetworkUtils;
import unnamed.OptionsSheet;
import unnamed.PrivateVideoDb;
import unnamed.RateAnimation;
import unnamed.RateCallback;
import unnamed.RateDialogBuilder;
import unnamed.SdcardPermissionHelper;
import unnamed.SearchAdapter;
import unnamed.SettingsFragment;
import unnamed.VideoItem;
import unnamed.VideoItemListener;
import unnamed.VideoScanner;

public class HDMXPlayerMainActivity extends AppCompatActivity implements VideoItemListener, PopupMenu.OnMenuItemClickListener, OptionsSheet.Listener,
        android.widget.PopupMenu.OnMenuItemClickListener
{

    /**
     * Parent directory of the last video matched by loadFolderVideos; lockVideos reads it to
     * decide which volume the folder is on, so loadFolderVideos must set it first.
     */
    private String currentFolderPath;
    /**
     * Third slash-separated segment of the first removable storage root, set by
     * loadPrimaryStorageRoot only when a card is present. Otherwise it stays null, every
     * equalsIgnoreCase comparison against it is false, and paths take the direct-file branches.
     */
    private String primaryStorageRoot;
    /**
     * Holds the last result of parseStorageRoot, which returns this field, so a parse that throws
     * yields the previous path's value.
     */
    private String storageRootOfPath;
    private EditText searchInput;
    private Dialog rateDialog;
    private ImageView moreButton;
    /**
     * Number of checked folders in selection mode, kept in step with selectedPaths by
     * toggleSelection and reset to zero by clearSelection.
     */
    private int selectedCount;
    /**
     * Whether showLastPlayed last found the stored last-played video among the scanned ones;
     * closeSearch uses it to restore the player bar.
     */
    private boolean lastPlayedVisible;
    /**
     * Path of the most recent dot-prefixed name built by hideFile or hideFolderWithUri; callers
     * read it right after the rename to record the hidden video.
     */
    private String hiddenFilePath;
    /**
     * Counts permission results that arrive with a request code other than permissionRequestCode;
     * the snackbar is shown only when this count reaches one.
     */
    private int permissionDenyCount = 0;
    /*
        ImageView
    */
    private ImageView thumbnailView;
    private ImageView deleteSelectedButton;
    private ImageView closeSelectionButton;
    private ImageView moreActionButton;
    private ImageView openSearchButton;
    private ImageView searchBackButton;
    private ImageView searchCloseButton;
    private ImageView hideMultipleButton;
    private ImageView privateFolderButton;
    /*
        ArrayList
    */
    private ArrayList<VideoItem> lockedFolders;
    /**
     * Folder paths checked in selection mode, taken from folderPaths; splitSelectedByFolder
     * rewrites them to folder names before matching.
     */
    private ArrayList<String> selectedPaths;
    /**
     * Videos whose volume matches primaryStorageRoot, locked through the document tree;
     * handlePendingAction rereads this list after the picker, so it must still hold the same
     * videos by then.
     */
    private ArrayList<FolderItem> cardVideos;
    /**
     * Videos on other volumes, locked by renaming their files directly.
     */
    private ArrayList<FolderItem> otherVideos;
    /**
     * allVideos is the scan result every other list is derived from; searchResults backs the
     * search adapter, and onItemClick indexes it for search rows.
     */
    private ArrayList<FolderItem> allVideos, selectedVideos, searchResults, folderVideos;
    /*
        RecyclerView
    */
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView                videoRecyclerView;
    private RecyclerView                searchResultList;
    /*
        Dialog
    */
    private AlertDialog sdCardDialog;
    /**
     * The lock confirmation currently shown; its Cancel handler dismisses it through this field.
     */
    private AlertDialog activeDialog;
    AlertDialog alertDialog = null;
    /*
        TextView
    */
    private TextView titleText;
    private TextView durationText;
    private TextView noVideoText;
    private TextView selectedCountText;
    /*
        ProgressBar
    */
    private ProgressBar progressBar;
    /*
        Layout
    */
    private RelativeLayout containerLayout,
            playerLayout,
            selectionActionBar,
            searchBar,
            mainToolbarLayout;

    private FragmentManager     fragmentManager;
    /**
     * Built again by each setupFolderList run that finds folders; stays null if no scan has found
     * a folder yet.
     */
    private FolderAdapter       videoAdapter;
    private SearchAdapter       searchAdapter;
    private Toolbar             toolbar;
    /**
     * Play history store; dropMissingHistory deletes entries whose paths the latest scan no longer
     * contains.
     */
    private FolderLoader        historyStore;
    /**
     * Persists the last-played video, the list of hidden videos and the saved document-tree URI
     * string.
     */
    private PrivateVideoDb      playbackStore;
    /**
     * Used for its scanFile call after deletes, renames and hides, so the media index reflects
     * each change.
     */
    private AppUtils            mediaScanner;
    private SwipeRefreshLayout  swipeRefresh;
    private SdcardPermissionHelper sdCardChecker;
    private DividerItemDecoration itemDivider;

    /**
     * True while the selection action bar replaces the toolbar; set by enterSelectionMode, cleared
     * by clearSelection, and each change is followed by a list redraw.
     */
    public  boolean             actionModeActive = false;

    /**
     * False until the first onResume after setup, which skips refreshing because onCreate has just
     * drawn the last-played bar.
     */
    private boolean             hasResumed;
    /**
     * The pending flags record which action waits for the document-tree picker; a new request
     * clears the others, and handlePendingAction consumes at most one per grant.
     */
    private boolean             pendingSdCardLock;
    /**
     * Set only once storage read access is confirmed; onResume refreshes nothing without it,
     * because on that path the views and stores were never set up.
     */
    private boolean             storageGranted;
    /**
     * True between openSearch and closeSearch; onResume leaves the player bar alone while it is
     * set, so the bar stays hidden under the search results.
     */
    private boolean             searchActive;
    private boolean             pendingSdCardDelete;
    private boolean             pendingRenameAfterSdCard;

    /**
     * folderNames, folderPaths and folderLabels share indices: entry i of each describes the same
     * folder, and positions from the adapter and options sheet index all three.
     */
    private ArrayList<String>   folderPaths;
    private ArrayList<String>   folderNames;
    private ArrayList<String>   folderLabels;

    /**
     * pendingDeletePaths, pendingOldPath and pendingNewName hold the arguments of an action
     * deferred until the picker returns.
     */
    private ArrayList<String>   pendingDeletePaths = new ArrayList<>();
    private String              pendingOldPath;
    private String              pendingNewName;

    /**
     * Destination File of the latest rename, set by buildRenamedFile or renameFile and passed to
     * the media scanner after a successful rename.
     */
    private File                renamedFile;

    private AdManager interstitialAdManager;
    private BannerAdManager bannerAdManager;

    private long lastClickTime = 0;
    /**
     * Request code for the storage permission request; onRequestPermissionsResult handles grants
     * only when they carry it.
     */
    private int permissionRequestCode = 100;
    private HDMXPlayerMyAppClass app;


    /**
     * Ads are set up before the permission check, so the banner loads even when storage is not yet
     * granted. With permission missing, setup is deferred to onRequestPermissionsResult, which
     * runs the same chain through initAfterAds. Any exception during setup ends in a toast instead
     * of crashing the activity.
     */
    @Override
    public  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hdmxplayeractivity_main);
        try {
            AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID");
            LinearLayout adContainer = findViewById(R.id.adView);
            bannerAdManager = new BannerAdManager(this);
            bannerAdManager.loadBanner(adContainer);
            interstitialAdManager = new AdManager(this);
            findContainerView();
            if (hasStoragePermission()) {
                // The cast requires the application class to be HDMXPlayerMyAppClass; the
                // permission path through initAfterAds does not set this field.
                app = (HDMXPlayerMyAppClass) getApplicationContext();
                createAppFolder();
                storageGranted = true;
                // The steps below depend on order: views and lists must exist before scanVideos
                // fills them, the scan must run before setupFolderList and showLastPlayed read it,
                // and dropMissingHistory compares the stored history against the fresh scan.
                showProgress();
                historyStore = new FolderLoader(this);
                hasResumed = false;
                setupToolbar();
                bindViews();
                initLists();
                setupMoreClick();
                setupClickListeners();
                scanVideos();
                setupFolderList();
                showLastPlayed();
                dropMissingHistory();
                setupSwipeRefresh();
                loadPrimaryStorageRoot();
                setupSearch();
            } else {
                storageGranted = false;
                requestStoragePermission();
            }
        } catch (Exception e) {
            AppUtils.showToast(this, "Some Error Occurs");
            e.printStackTrace();
        }
    }

    private void findContainerView() {
        containerLayout = findViewById(R.id.rl_container_main);
    }

    @Override

    public void onPause() {
        super.onPause();
    }

    /**
     * Destroys the interstitial when one was created, so its resources are released with the
     * activity.
     */
    @Override

    public void onDestroy() {
        super.onDestroy();
        if (interstitialAdManager != null && interstitialAdManager.interstitialAd != null) {
            interstitialAdManager.interstitialAd.destroy();
        }
    }

    private void showError() {
        AppUtils.showToast(this, "Some error occur");
    }

    /**
     * Takes the first removable root returned by getStorageVolumes and keeps its third slash
     * segment: a root "/storage/card" splits into "", "storage", "card", giving "card". With no
     * card present the field is left unset.
     */
    public void loadPrimaryStorageRoot() {
        try {
            if (AppUtils.isSdCardPresent(this)) {
                primaryStorageRoot = getStorageVolumes(this)[0].split(Pattern.quote("/"))[2];
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * Canonicalises path, takes its parent and returns the third slash segment, the volume name.
     * For example, "/storage/emulated/0/Movies/a.mp4" has parent "/storage/emulated/0/Movies",
     * which splits into "", "storage", "emulated", "0", "Movies", giving "emulated". Callers
     * compare the result with primaryStorageRoot to choose the document-tree route or the direct
     * File route.
     */
    public String parseStorageRoot(String path) {
        try {
            storageRootOfPath = new File(path).getCanonicalFile().getParent().split(Pattern.quote("/"))[2];
        } catch (IOException e) {
            e.printStackTrace();
        }
        return storageRootOfPath;
    }

    /**
     * Derives volume roots from the app's external files directories by cutting each at
     * "/Android": "/storage/emulated/0/Android/data/pkg/files" becomes "/storage/emulated/0". A
     * root is kept if the platform reports it removable (API 21 and up) or the SECONDARY_STORAGE
     * variable contains it, so the built-in volume is normally left out.
     */
    public static String[] getStorageVolumes(Context context) {
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        List<String> roots = new ArrayList<>();
        for (File file : context.getExternalFilesDirs(null)) {
            String root = file.getPath().split("/Android")[0];
            if ((Build.VERSION.SDK_INT >= 21 && Environment.isExternalStorageRemovable(file)) || (secondaryStorage != null && secondaryStorage.contains(root))) {
                roots.add(root);
            }
        }
        return roots.toArray(new String[0]);
    }

    /**
     * Drops history entries whose path no longer appears among the scanned videos.
     */
    private void dropMissingHistory() {
        // Both sides are reduced to path lists first, so each history path is checked with a plain
        // contains against the scan; this must run after scanVideos has refilled allVideos.
        ArrayList<VideoItem> historyItems = historyStore.getVideos();
        ArrayList<String> historyPaths = new ArrayList<>();
        ArrayList<String> scannedPaths = new ArrayList<>();
        Iterator<FolderItem> it = allVideos.iterator();
        while (it.hasNext()) {
            scannedPaths.add(it.next().getPath());
        }
        Iterator<VideoItem> it2 = historyItems.iterator();
        while (it2.hasNext()) {
            historyPaths.add(it2.next().getPath());
        }
        // One VideoItem is reused for every delete; only its id changes between calls.
        VideoItem videoItem = new VideoItem();
        for (int i = 0; i < historyPaths.size(); i++) {
            if (!scannedPaths.contains(historyPaths.get(i))) {
                // findIdByPath returns 0 when no stored item has this path, so the delete is then
                // issued with id 0.
                videoItem.setId(findIdByPath(historyItems, historyPaths.get(i)));
                historyStore.deleteItem(videoItem);
            }
        }
    }

    /**
     * Returns the id of the first item whose path equals path, or 0 if none does.
     */
    int findIdByPath(ArrayList<VideoItem> items, String path) {
        Iterator<VideoItem> it = items.iterator();
        while (it.hasNext()) {
            VideoItem videoItem = it.next();
            if (videoItem.getPath().equals(path)) {
                return videoItem.getId();
            }
        }
        return 0;
    }

    /**
     * Shows the bar when any scanned path contains the stored last-played path, and hides it when
     * scanned items exist but none match. With an empty stored path or an empty scan, the bar and
     * lastPlayedVisible are left as they were.
     */
    private void showLastPlayed() {
        if (!playbackStore.getLastPlayedPath().equalsIgnoreCase("")) {
            lastPlayedVisible = true;
            String lastPath = playbackStore.getLastPlayedPath();
            Iterator<FolderItem> it = allVideos.iterator();
            while (it.hasNext()) {
                FolderItem item = it.next();
                // Matching uses contains, so a scanned path that merely includes the stored path
                // as a substring also counts.
                if (item.getPath() != null && item.getPath().contains(lastPath)) {
                    playerLayout.setVisibility(View.VISIBLE);
                    String name = new File(playbackStore.getLastPlayedPath()).getName();
                    // Drops the extension after the last dot, so "clip.mp4" is shown as "clip".
                    titleText.setText(name.substring(0, name.lastIndexOf(".")));
                    Glide.with(this).load(playbackStore.getLastPlayedPath()).into(thumbnailView);
                    // Shows position and duration exactly as stored, joined by a slash, such as
                    // "01:20/05:00".
                    durationText.setText(String.format("%s/%s", playbackStore.getLastPlayedPosition(), playbackStore.getLastPlayedDuration()));
                    return;
                }
                // Reached for each item before a match; a later match makes the bar visible again
                // and returns, so the end state depends only on whether any item matched.
                lastPlayedVisible = false;
                playerLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On newer platforms getRunningServices lists only this app's own services, which is all this
     * check needs.
     */
    private boolean isFloatingServiceRunning(Context context) {
        for (RunningServiceInfo runningServiceInfo : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            // Compares fully qualified class names, so only the floating player service counts
            // among the listed running services.
            if (HDMXPlayerFloatingService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refuses to start when there are no folder labels, meaning the scan found no folders.
     * Otherwise it swaps the toolbar for the selection action bar and redraws the list.
     */
    private void enterSelectionMode() {
        try {
            if (folderLabels.isEmpty()) {
                AppUtils.showToast(this, "No Folder Available");
                return;
            }
            actionModeActive = true;
            selectionActionBar.setVisibility(View.VISIBLE);
            mainToolbarLayout.setVisibility(View.GONE);
            videoAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * The first resume after setup only sets hasResumed. Later ones redraw the last-played bar, so
     * a return from another screen picks up the stored last-played video, unless search is open or
     * storage was never granted.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (!hasResumed) {
                hasResumed = true;
            } else if (!searchActive && storageGranted) {
                showLastPlayed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupMoreClick() {
        moreButton.setOnClickListener(new OnClickListener(){
            public void onClick(View view) {
                HDMXPlayerMainActivity.this.showPopupMenu(view);
            }
        });
    }

    /**
     * Builds a themed framework PopupMenu anchored at view. The toolbar's more button gets the
     * main menu, any other anchor gets the action menu, and clicks route to onMenuItemClick.
     */
    private void showPopupMenu(View view) {
        android.widget.PopupMenu popupMenu = new android.widget.PopupMenu(new ContextThemeWrapper(this, R.style.PopupMenu), view);
        try {
            // force the popup to show menu icons
            Field[] declaredFields = popupMenu.getClass().getDeclaredFields();
            int length = declaredFields.length;
            int i = 0;
            while (i < length) {
                Field field = declaredFields[i];
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    // If the field or the setForceShowIcon method is absent, the exception is only
                    // logged and the menu still opens, just without icons.
                    Object obj = field.get(popupMenu);
                    Class.forName(obj.getClass().getName()).getMethod("setForceShowIcon", boolean.class).invoke(obj, true);
                    break;
                } else {
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        popupMenu.setOnMenuItemClickListener(this);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        if (view.getId() == R.id.img_toolbar_main) {
            menuInflater.inflate(R.menu.hdmxplayermenu_main, popupMenu.getMenu());
        } else {
            menuInflater.inflate(R.menu.hdmxplayermenu_action, popupMenu.getMenu());
        }
        popupMenu.show();
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.tb_main);
        setSupportActionBar(toolbar);
    }

    /**
     * A fragment on the back stack, such as settings, is popped first. Otherwise the exit flow
     * depends on the "rate" preference: while it is unset, the rate prompt from RateDialogBuilder
     * is built, and once it is set, Back simply finishes the activity.
     */
    @Override
    public void onBackPressed() {
        try {
            if (fragmentManager == null || fragmentManager.getBackStackEntryCount() <= 0) {
                rateDialog = new Dialog(this);
                rateDialog.setCancelable(false);
                rateDialog.setContentView(R.layout.rate_us);

                // The "rate" key in "MyPref" is written with a non-null string when the user
                // chooses Rate; only whether it is null is checked below.
                final SharedPreferences sharedPreferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                TextView textView = (TextView) rateDialog.findViewById(R.id.rate);
                ((TextView) rateDialog.findViewById(R.id.cancel)).setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        HDMXPlayerMainActivity.this.rateDialog.dismiss();
                        HDMXPlayerMainActivity.this.finish();
                    }
                });
                textView.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        Editor edit = sharedPreferences.edit();
                        edit.putString("rate", "hi");
                        edit.commit();
                        String packageName = HDMXPlayerMainActivity.this.getPackageName();
                        // Tries the store app's market: scheme first; ActivityNotFoundException
                        // means no app handles it, so the web store page is opened instead.
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            HDMXPlayerMainActivity.this.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            HDMXPlayerMainActivity mainActivity = HDMXPlayerMainActivity.this;
                            StringBuilder sb = new StringBuilder();
                            sb.append("http://play.google.com/store/apps/details?id=");
                            sb.append(HDMXPlayerMainActivity.this.getPackageName());
                            mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(sb.toString())));
                        }
                    }
                });
                RateDialogBuilder.Builder builder = new RateDialogBuilder.Builder(this).setTitle("Rate us if you like the app").setBackgroundColor(Color.parseColor("#2d4ffa")).setMessage("Do you really want to Exit ?").setNegativeButtonText("Exit").setNegativeButtonColor(Color.parseColor("#2d4ffa")).setPositiveButtonText("Rate").setPositiveButtonColor(Color.parseColor("#992d4ffa")).setAnimation(RateAnimation.POP).setCancelable(true).setIcon(R.drawable.rate, IconVisibility.Visible).setPositiveListener(new RateCallback() {
                    @Override
                    public void onClick() {
                        // Records the rating choice so the prompt is not built again, then opens
                        // the store page with the same web fallback as the handler above.
                        Editor edit = sharedPreferences.edit();
                        edit.putString("rate", "hi");
                        edit.commit();
                        String packageName = HDMXPlayerMainActivity.this.getPackageName();
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                           HDMXPlayerMainActivity.this.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            HDMXPlayerMainActivity mainActivity = HDMXPlayerMainActivity.this;
                            StringBuilder sb = new StringBuilder();
                            sb.append("http://play.google.com/store/apps/details?id=");
                            sb.append(HDMXPlayerMainActivity.this.getPackageName());
                            mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(sb.toString())));
                        }
                    }
                }).setNegativeListener(new RateCallback() {
                    @Override
                    public void onClick() {
                        // Exit launches the home screen and then finishes this activity.
                        HDMXPlayerMainActivity.this.rateDialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.MAIN");
                        intent.addCategory("android.intent.category.HOME");
                        HDMXPlayerMainActivity.this.startActivity(intent);
                        HDMXPlayerMainActivity.this.finish();
                    }
                });
                // build() is called only while the preference is unset.
                if (sharedPreferences.getString("rate", null) == null) {
                    builder.build();
                } else {
                    finish();
                }
            } else {
                fragmentManager.popBackStackImmediate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for write and read together, and only while write is missing; the order of this array
     * fixes the grantResults indices used in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, permissionRequestCode);
        }
    }

    /**
     * Setup is gated on read access alone, so a device that grants read without write still runs
     * the full setup.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Leaves selection mode fully: count, label and selectedPaths are reset and the normal toolbar
     * returns. It dereferences videoAdapter, so it needs setupFolderList to have built one.
     */
    public void clearSelection() {
        selectedCount = 0;
        actionModeActive = false;
        selectedCountText.setText(R.string.zero_item);
        mainToolbarLayout.setVisibility(View.VISIBLE);
        selectionActionBar.setVisibility(View.GONE);
        selectedPaths.clear();
        videoAdapter.notifyDataSetChanged();
    }

    /**
     * Posts to the refresh layout's message queue, so the reload runs on the UI thread after the
     * current callback returns. The spinner is switched on and off within that one run, around the
     * synchronous reload.
     */
    public void refreshWithIndicator() {
        swipeRefresh.post(new Runnable() {
            public void run() {
                HDMXPlayerMainActivity.this.swipeRefresh.setRefreshing(true);
                HDMXPlayerMainActivity.this.reloadVideos();
                HDMXPlayerMainActivity.this.swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * On a pull gesture the spinner is stopped at once and the list is reloaded synchronously.
     */
    private void setupSwipeRefresh() {
        swipeRefresh.setOnRefreshListener(new OnRefreshListener() {
            public void onRefresh() {
           HDMXPlayerMainActivity.this.swipeRefresh.setRefreshing(false);
                HDMXPlayerMainActivity.this.reloadVideos();
            }
        });
    }

    /**
     * Repeats the scan-dependent part of setup: rescan, rebuild the folder adapter, then
     * re-evaluate the last-played bar. The final notify is guarded because videoAdapter is null
     * while no scan has found a folder.
     */
    private void reloadVideos() {
        videoRecyclerView.removeItemDecoration(itemDivider);
        scanVideos();
        setupFolderList();
        showLastPlayed();
        try {
            if (videoAdapter != null) {
                videoAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialises the ad SDK, then runs the same setup chain as onCreate. The chain is skipped
     * when isInAdsProcess reports that this is the ad SDK's separate process.
     */
    private void initAfterAds() {
        AudienceNetworkAds.initialize(getApplicationContext());
        if (!AudienceNetworkAds.isInAdsProcess(getApplicationContext())) {
            showProgress();
            historyStore = new FolderLoader(this);
            hasResumed = false;
            setupToolbar();
            bindViews();
            initLists();
            setupMoreClick();
            setupClickListeners();
            scanVideos();
            setupFolderList();
            showLastPlayed();
            dropMissingHistory();
            setupSwipeRefresh();
            loadPrimaryStorageRoot();
            setupSearch();
        }
    }

    /**
     * Looks up the progress bar here because this is the first setup step, and later steps hide
     * the bar through this field.
     */
    private void showProgress() {
        progressBar = findViewById(R.id.pb_main);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * For this activity's request, a rationale snackbar is shown for each permission the platform
     * says needs explanation. Write access creates the app folder, and read access runs the
     * deferred setup. Results with any other code only count toward the one-time snackbar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            if (requestCode == permissionRequestCode) {
                for (String permission : permissions) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                       showPermissionSnackbar();
                    }
                }
                // grantResults[0] is WRITE and [1] is READ, matching the order passed in
                // requestStoragePermission; an empty result array, as with a cancelled request,
                // throws here and lands in the catch.
                if (requestCode == permissionRequestCode && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   createAppFolder();
                }
                // Read access is what gates setup, matching the hasStoragePermission check in
                // onCreate.
                if (requestCode == permissionRequestCode && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    storageGranted = true;
                    initAfterAds();
                    return;
                }
                return;
            }
            permissionDenyCount++;
            if (permissionDenyCount == 1) {
                showPermissionSnackbar();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * Ensures a dot-prefixed app folder exists at the external storage root; if it already exists,
     * nothing changes.
     */
    private void createAppFolder() {
        String filePath = String.valueOf(Environment.getExternalStorageDirectory());
        File file = new File(filePath + "/.MyVideoPlayer");
        if (!file.exists()) {
            file.mkdir();
        }
    }

    private void showPermissionSnackbar() {
        try {
            // The bar stays until "OK" asks for the permissions again.
            Snackbar.make(containerLayout, R.string.req_perm, Snackbar.LENGTH_INDEFINITE).setAction("OK", new OnClickListener() {
                public void onClick(View view) {
                    HDMXPlayerMainActivity.this.requestStoragePermission();
                }
            }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the player bar and the selection-bar and toolbar buttons; it needs bindViews to have
     * run, since each listener is set on a bound view.
     */
    private void setupClickListeners() {
        try {
            playerLayout.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                   HDMXPlayerMainActivity mainActivity = HDMXPlayerMainActivity.this;
                    // Stopping the floating service first means the full-screen player opens with
                    // no floating window left running.
                    if (isFloatingServiceRunning(mainActivity)) {
                        mainActivity.stopService(new Intent(mainActivity, HDMXPlayerFloatingService.class));
                    }
                    mainActivity.startActivity(new Intent(mainActivity, HDMXPlayerPlayer.class));
                }
            });
            deleteSelectedButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // The "action" source makes deleteAction delete every selected folder; the
                    // position argument is not used for it.
                    confirmDelete("action", 0);
                }
            });
            closeSelectionButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    clearSelection();
                }
            });
            moreActionButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    showPopupMenu(view);
                }
            });
            privateFolderButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(HDMXPlayerMainActivity.this, HDMXPlayerPrivateList.class);
                    startActivity(intent);
                }

            });
            hideMultipleButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    showLockConfirm();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * OK hides the videos of every selected folder and then leaves selection mode; Cancel leaves
     * selection mode without hiding anything.
     */
    private void showLockConfirm() {
        AlertDialog.Builder appDialog = new AlertDialog.Builder(this);
        appDialog.setTitle(R.string.lock_conform);
        appDialog.setMessage(R.string.lock_conform_desc);
        appDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                splitSelectedByFolder();
                clearSelection();
            }
        });
        appDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                activeDialog.dismiss();
                clearSelection();
            }
        });
        activeDialog = appDialog.create();
        activeDialog.show();
    }

    /**
     * Turns the selected folders into the list of their videos, then splits that list by volume.
     * Videos on the volume named by primaryStorageRoot go to cardVideos and the document-tree lock
     * path; the rest go to otherVideos and direct renames.
     */
    private void splitSelectedByFolder() {
        try {
            selectedVideos.clear();
            int i = 0;
            int i2 = 0;
            // reduce the selected paths to their last path segment
            for (int i3 = 0; i3 < selectedPaths.size(); i3++) {
                i2++;
                selectedPaths.add(selectedPaths.get(i3).substring(selectedPaths.get(i3).lastIndexOf("/") + 1));
                selectedPaths.remove(i3);
                if (i2 < selectedPaths.size()) {
                    i3--;
                }
            }
            // Matching is by folder name, so videos in any folder sharing a selected folder's name
            // are included. ArrayList.contains uses equals, so this comparison is case-sensitive,
            // unlike the grouping in scanVideos.
            for (int i4 = 0; i4 < allVideos.size(); i4++) {
                if (selectedPaths.contains(allVideos.get(i4).getFolderName())) {
                    selectedVideos.add(allVideos.get(i4));
                }
            }
            // Both lists are reused across calls, so they are emptied before the split.
            if (otherVideos != null && cardVideos != null) {
                cardVideos.clear();
                otherVideos.clear();
            }
            while (i < selectedVideos.size()) {
                if (parseStorageRoot(selectedVideos.get(i).getPath()).equalsIgnoreCase(primaryStorageRoot)) {
                    cardVideos.add(selectedVideos.get(i));
                } else {
                    otherVideos.add(selectedVideos.get(i));
                }
                i++;
            }
            // The card branch may only set pendingSdCardLock and open the hint, while the
            // direct-rename branch below still runs at once.
            if (cardVideos != null && !cardVideos.isEmpty()) {
                lockWithSdCard(cardVideos);
            }
            if (otherVideos != null && !otherVideos.isEmpty()) {
                lockFiles(otherVideos);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * source is "action" for the current selection, or "Bottom" for the folder at position from
     * the options sheet.
     */
    private void confirmDelete(final String source, final int position) {
        try {
            AlertDialog.Builder appDialog = new AlertDialog.Builder(this);
            appDialog.setTitle(R.string.delete_dialog);
            appDialog.setMessage(R.string.delete_message);
            appDialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    deleteAction(source, position);
                }
            });
            appDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    clearSelection();
                }
            });
            appDialog.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after the Delete button. Each path goes through deleteVideo, which picks the file route
     * per path, and selection mode ends afterwards even when nothing was selected.
     */
    private void deleteAction(String source, int position) {
        try {
            int i2 = 0;
            if (source.equalsIgnoreCase("action")) {
                if (selectedPaths.isEmpty()) {
                    Toast.makeText(this, "No video selected, no video delete", Toast.LENGTH_SHORT).show();
                } else {
                    while (i2 < selectedPaths.size()) {
                        deleteVideo(selectedPaths.get(i2));
                        i2++;
                    }
                }
            } else if (source.equalsIgnoreCase("Bottom")) {
                // "Bottom" deletes the folder at the options-sheet position, indexed into
                // folderPaths.
                deleteVideo(folderPaths.get(position));
            }
            clearSelection();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * Paths on the card volume go to the document-tree route; others are deleted on disk and the
     * list is refreshed. deleteAction calls it with folder paths.
     */
    private void deleteVideo(String path) {
        try {
            if (parseStorageRoot(path).equalsIgnoreCase(primaryStorageRoot)) {
                deleteWithSdCardPermission(path);
                return;
            }
            try {
                deleteRecursively(new File(path));
                refreshWithIndicator();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    private void deleteWithSdCardPermission(String path) {
        try {
            List<UriPermission> persistedUriPermissions = getContentResolver().getPersistedUriPermissions();
            // With no persisted grant one hint dialog is shown for the whole selection, and the
            // path is kept so handlePendingAction can finish the delete once the picker returns;
            // with grants present only the first one is checked against the stored tree URI.
            if (persistedUriPermissions.size() <= 0) {
                pendingSdCardLock = pendingRenameAfterSdCard = false;
                pendingSdCardDelete = true;
                if (sdCardDialog == null || !sdCardDialog.isShowing()) {
                    pendingDeletePaths.clear();
                    showSdCardHint();
                }
                // Adding after the clear keeps the path of the call that opened the dialog. Later
                // calls in the same loop append to the same list while the hint is still showing.
                pendingDeletePaths.add(path);
            } else if (hasPermissionFor(persistedUriPermissions)) {
                // The delete runs at once only when the first grant is the saved tree URI; a
                // different grant leaves the path untouched.
                deleteDocumentFile(this, persistedUriPermissions.get(0).getUri(), path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * Request code 99 is what onActivityResult checks before treating the result as the picked
     * tree.
     */
    private void requestSdCardAccess() {
        try {
            startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 99);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * Each call replaces sdCardDialog with a new dialog. Yes opens the picker and keeps the
     * pending flags, so handlePendingAction can resume. Cancel clears every flag, ends selection
     * mode and reports failure.
     */
    private void showSdCardHint() {
        View inflate = getLayoutInflater().inflate(R.layout.hdmxplayerhint_sdcard_dialog, null);
        AlertDialog.Builder appDialog = new AlertDialog.Builder(this);
        TextView textView = (TextView) inflate.findViewById(R.id.tv_sdcard_hint_yes);
        TextView textView2 = (TextView) inflate.findViewById(R.id.tv_sdcard_hint_cancel);
        appDialog.setView(inflate);
        textView.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                HDMXPlayerMainActivity.this.requestSdCardAccess();
                HDMXPlayerMainActivity.this.sdCardDialog.dismiss();
            }
        });
        textView2.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                HDMXPlayerMainActivity.this.sdCardDialog.dismiss();
                pendingSdCardLock = pendingSdCardDelete = pendingRenameAfterSdCard = false;
                HDMXPlayerMainActivity.this.clearSelection();
                Toast.makeText(HDMXPlayerMainActivity.this, "Failed", Toast.LENGTH_SHORT).show();
            }
        });
        sdCardDialog = appDialog.create();
        sdCardDialog.show();
    }

    /**
     * Resolves path to a DocumentFile by walking down from the tree root. The path
     * "/storage/card/Movies/Trip" splits into "", "storage", "card", "Movies", "Trip", so "Movies"
     * and then "Trip" are looked up. This relies on the grant being for the volume root; any
     * missing segment yields null and nothing is deleted.
     */
    public void deleteDocumentFile(Context context, Uri uri, String path) {
        try {
            DocumentFile fromTreeUri = DocumentFile.fromTreeUri(context, uri);
            String[] parts = new File(path).getPath().split("\\/");
            // the leading segments of the path are covered by the tree uri
            for (int i = 3; i < parts.length; i++) {
                if (fromTreeUri != null) {
                    fromTreeUri = fromTreeUri.findFile(parts[i]);
                }
            }
            if (fromTreeUri != null) {
                // The child count is read before delete because the document is gone afterwards;
                // for a folder it counts the folder's entries, which the toast reports as videos.
                int videoCount = fromTreeUri.listFiles().length;
                if (fromTreeUri.delete()) {
                    Toast.makeText(this, videoCount + " Video Is Deleted", Toast.LENGTH_SHORT).show();
                    refreshWithIndicator();
                }
                // The adapter is refreshed even when delete returns false.
                videoAdapter.setSelectedPaths(selectedPaths);
                videoAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks directories depth-first; each plain file that deletes successfully is passed to the
     * media scanner, and the adapter is redrawn once per file.
     */
    private void deleteRecursively(File file) throws IOException {
        try {
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    deleteRecursively(child);
                }
            } else if (file.delete()) {
                mediaScanner.scanFile(file.getAbsolutePath(), this);
                videoAdapter.setSelectedPaths(selectedPaths);
                videoAdapter.notifyDataSetChanged();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the tree picker's result. A card tree is saved and persisted before the pending
     * action runs, because the rename path reads the stored URI. A tree that is not on the card
     * triggers a snackbar and reopens the picker, keeping the pending flags for the retry.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Other results leave every pending flag set.
        if (resultCode == RESULT_OK && requestCode == 99 && intent != null) {
            Uri treeUri = intent.getData();
            if (treeUri != null) {
                if (sdCardChecker.isSdCardUri(treeUri)) {
                     saveTreeUri(intent);
                    handlePendingAction(treeUri);
                } else {
                    AppUtils.showSnackbar(this, videoRecyclerView, "Please select SDCARD");
                    requestSdCardAccess();
                }
            }
        }
        if (Build.VERSION.SDK_INT >= 23 && requestCode == permissionRequestCode) {
            Settings.System.canWrite(this);
        }
    }

    /**
     * Runs at most one deferred action, checked in the order lock, delete, rename, and clears that
     * flag first so a later grant does not repeat it. Lock reuses cardVideos, delete walks every
     * parked path, and rename reads the URI that saveTreeUri just stored instead of uri.
     */
    private void handlePendingAction(Uri uri) {
        if (pendingSdCardLock) {
            pendingSdCardLock = false;
            lockFilesWithUri(cardVideos, uri);
            return;
        }
        if (pendingSdCardDelete) {
            pendingSdCardDelete = false;
            for (String path : pendingDeletePaths) {
                deleteDocumentFile(this, uri, path);
            }
        } else if (pendingRenameAfterSdCard) {
            pendingRenameAfterSdCard = false;
            renameDocument(Uri.parse(playbackStore.getSdCardUri()), pendingOldPath, pendingNewName);
        }
    }

    /**
     * Reads the checkbox state after the click: checked adds folderPaths[i] to the selection,
     * unchecked removes its first occurrence. Either way the count moves by one and the label is
     * updated.
     */
    public void toggleSelection(View view, int i) {
        try {
            if (((CheckBox) view).isChecked()) {
                selectedPaths.add(folderPaths.get(i));
              selectedCount++;
                updateSelectedCount(selectedCount);
            } else {
                selectedPaths.remove(folderPaths.get(i));
                selectedCount--;
                updateSelectedCount(selectedCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * Zero shows the zero-items string. Any other count is formatted with MessageFormat, which
     * applies locale grouping: 3 gives "3  items selected", and 1500 in an English locale gives
     * "1,500  items selected".
     */
    public void updateSelectedCount(int i) {
        if (i == 0) {
            try {
                selectedCountText.setText(R.string.zero_item);
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.showToast(this, "Some Error Occurs");
            }
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(MessageFormat.format("{0}", i));
            sb.append("  items selected");
            selectedCountText.setText(sb.toString());
        }
    }

    /**
     * Creates every list and helper that the later setup steps fill, so it must run before
     * scanVideos; it also fetches the fragment manager that onBackPressed and openSettings use.
     */
    private void initLists() {
        mediaScanner = new AppUtils();
        allVideos = new ArrayList();
        folderNames = new ArrayList();
        folderPaths = new ArrayList();
        playbackStore = new PrivateVideoDb(this);
        selectedPaths = new ArrayList();
        folderVideos = new ArrayList();
        selectedVideos = new ArrayList();
        searchResults = new ArrayList();
        lockedFolders = new ArrayList();
        otherVideos = new ArrayList();
        cardVideos = new ArrayList();
        itemDivider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        sdCardChecker = new SdcardPermissionHelper();
        folderLabels = new ArrayList();
        fragmentManager = getSupportFragmentManager();
    }

    /**
     * Looks up the views once; every listener setup and scan step dereferences these fields, so
     * this runs early in the chain.
     */
    private void bindViews() {
        videoRecyclerView = (RecyclerView) findViewById(R.id.rv_main);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.srl_main);
        moreButton = (ImageView) findViewById(R.id.img_toolbar_main);
        playerLayout = (RelativeLayout) findViewById(R.id.rl_player);
        titleText = (TextView) findViewById(R.id.tv_videoTitle_main);
        durationText = (TextView) findViewById(R.id.tv_duration_main);
        thumbnailView = (ImageView) findViewById(R.id.img_videoThumb_main);
        noVideoText = (TextView) findViewById(R.id.tv_main_noVideo);
        selectionActionBar = (RelativeLayout) findViewById(R.id.rl_tbMain_actionMode);
        mainToolbarLayout = (RelativeLayout) findViewById(R.id.rl_tbMain);
        moreActionButton = (ImageView) findViewById(R.id.img_tbMain_actionMore);
        closeSelectionButton = (ImageView) findViewById(R.id.img_tbMainAction_Close);
        deleteSelectedButton = (ImageView) findViewById(R.id.img_tbMain_actionDelete);
        selectedCountText = (TextView) findViewById(R.id.tv_tbMainSelected);
        openSearchButton = (ImageView) findViewById(R.id.img_tbMain_OpenSearch);
        searchBackButton = (ImageView) findViewById(R.id.img_tbMainSearch_back);
        searchCloseButton = (ImageView) findViewById(R.id.img_tbMainSearch_close);
        searchBar = (RelativeLayout) findViewById(R.id.rl_tbMainSearch);
        searchInput = (EditText) findViewById(R.id.et_tbMainSearch);
        searchResultList = (RecyclerView) findViewById(R.id.rv_search_main);
        privateFolderButton = findViewById(R.id.img_tbMainPrivateFolder);
        hideMultipleButton = findViewById(R.id.img_tbMain_hideMultiple);
    }

    /**
     * Close only empties the input, which through the watcher refilters with an empty query and so
     * lists every video; Back leaves search mode.
     */
    public void setupSearch() {
        try {
            openSearchButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    HDMXPlayerMainActivity.this.openSearch();
                }

            });
            searchCloseButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    searchInput.setText("");
                }
            });
            searchBackButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    closeSearch();
                }
            });
            setupSearchWatcher();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    private void setupSearchWatcher() {
        try {
            searchInput.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void afterTextChanged(Editable editable) {
                    // Filtering runs only while the input has focus, so text changes made while
                    // focus is elsewhere do not open the result list.
                    if (HDMXPlayerMainActivity.this.getCurrentFocus() == HDMXPlayerMainActivity.this.searchInput) {
                        HDMXPlayerMainActivity.this.filterVideos(editable.toString());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * Matches each video title as a case-insensitive substring, so "trip" finds "My Trip 2" and an
     * empty query finds every video. Each keystroke builds a fresh list, adapter and layout
     * manager, and shows the result list in place of the folder list and player bar.
     */
    private void filterVideos(String str) {
        searchResults = new ArrayList();
        try {
            Iterator<FolderItem> it = allVideos.iterator();
            while (it.hasNext()) {
                FolderItem item = it.next();
                if (item.getTitle().toLowerCase().contains(str.toLowerCase())) {
                    searchResults.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
        layoutManager = new LinearLayoutManager(this);
        searchAdapter = new SearchAdapter(searchResults, this);
        searchResultList.setVisibility(View.VISIBLE);
        playerLayout.setVisibility(View.GONE);
        videoRecyclerView.setVisibility(View.GONE);
        searchResultList.setAdapter(searchAdapter);
        searchResultList.setLayoutManager(layoutManager);
        searchAdapter.setListener(this);
    }

    /**
     * Clearing the input may trigger the watcher while it still has focus, which shows the result
     * list. The visibility calls that follow hide it again, so they must stay after setText.
     */
    private void closeSearch() {
        searchActive = false;
        swipeRefresh.setEnabled(true);
        searchInput.setText("");
        searchResults.clear();
        videoRecyclerView.setVisibility(View.VISIBLE);
        mainToolbarLayout.setVisibility(View.VISIBLE);
        searchBar.setVisibility(View.GONE);
        searchResultList.setVisibility(View.GONE);
        AppUtils.hideKeyboard(this);
        if (lastPlayedVisible) {
            playerLayout.setVisibility(View.VISIBLE);
        }
        if (hasResumed) {
            showLastPlayed();
        }

    }

    /**
     * Disables pull-to-refresh so a reload cannot run beneath the results, focuses the input so
     * the watcher will filter, and hides the toolbar and player bar.
     */
    private void openSearch() {
        try {
            searchActive = true;
            swipeRefresh.setEnabled(false);
            searchInput.requestFocus();
            mainToolbarLayout.setVisibility(View.GONE);
            searchBar.setVisibility(View.VISIBLE);
            playerLayout.setVisibility(View.GONE);
            AppUtils.showKeyboard(this, searchInput);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * With no folders it only swaps the spinner for the empty message and keeps any previous
     * adapter. Otherwise a new adapter over folderNames and folderLabels replaces the old one, and
     * this activity receives its clicks.
     */
    private void setupFolderList() {
        try {
            if (folderNames == null || folderNames.isEmpty()) {
               progressBar.setVisibility(View.GONE);
               noVideoText.setVisibility(View.VISIBLE);
                return;
            }
           noVideoText.setVisibility(View.GONE);
         videoAdapter = new FolderAdapter(folderNames, folderLabels, this);
         layoutManager = new LinearLayoutManager(this);
         videoRecyclerView.setLayoutManager(layoutManager);
            videoRecyclerView.setAdapter(videoAdapter);
            videoAdapter.setListener(this);
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the clicked view's id. The row's more icon opens the options sheet for that
     * folder, the row itself opens the folder's video list, and a search row plays that result.
     * The folder branch shows the interstitial for positions 0, 3, 6 and so on; the search branch
     * shows it every time.
     */
    @Override
    public void onItemClick(View view, final int i) {
        try {
            if (view.getId() == R.id.img_row_more) {
                OptionsSheet bottomSheet = new OptionsSheet();
                Bundle bundle = new Bundle();
                bundle.putInt("pos", i);
                bundle.putString("name_file", folderNames.get(i));
                bottomSheet.setArguments(bundle);
                bottomSheet.show(getSupportFragmentManager(), "exampleBottomSheet");
            } else if (view.getId() == R.id.cv_roe_main) {
                // Selection mode is ended before the folder screen opens, so the list is back to
                // normal on return.
                clearSelection();
                try {
                    String str = folderNames.get(i);
                    Intent intent = new Intent(this, HDMXPlayerVideoList.class);
                    intent.putExtra("FROM", "main_page");
                    intent.putExtra("mName", str);
                    startActivity(intent);
                    if (i % 3 == 0) {
                        if (interstitialAdManager != null) {
                            interstitialAdManager.showAd();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (view.getId() == R.id.cv_row_videoList) {
                Intent intent2 = new Intent(this, HDMXPlayerPlayer.class);
                intent2.putExtra("FROM", "main_search");
                intent2.putExtra("video_url_search", searchResults.get(i).getPath());
                startActivity(intent2);

                if (interstitialAdManager != null) {
                    interstitialAdManager.showAd();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }

    }

    /**
     * A long press on any row enters selection mode; the position is not used.
     */
    @Override
    public void onItemLongClick(View view, int i) {
        enterSelectionMode();
    }

    /**
     * Refills allVideos from the scanner, drops entries whose files no longer exist, then builds
     * one folder entry per distinct folder name, compared case-insensitively. The first video seen
     * with a name supplies that folder's path, so two directories with the same name share one
     * entry with the first one's path.
     */
    public void scanVideos() {
        try {
            allVideos.clear();
            folderNames.clear();
            folderPaths.clear();
            folderLabels.clear();
            progressBar.setVisibility(View.VISIBLE);
            new VideoScanner().loadVideos(this, allVideos);
            for (int i2 = 0; i2 < allVideos.size(); i2++) {
                if (!new File(allVideos.get(i2).getPath()).exists()) {
                    // Decrementing keeps the index on the element that shifted into this slot
                    // after the removal.
                    allVideos.remove(i2);
                    i2--;
                }
            }
            for (int i4 = 0; i4 < allVideos.size(); i4++) {
                int i5 = 0;
                while (i5 < folderNames.size() && !folderNames.get(i5).equalsIgnoreCase(allVideos.get(i4).getFolderName())) {
                    i5++;
                }
                // Reaching the end of folderNames means no name matched, so this is a new folder.
                if (i5 == folderNames.size()) {
                    folderNames.add(allVideos.get(i4).getFolderName());
                    folderPaths.add(String.valueOf(new File(allVideos.get(i4).getPath()).getParentFile()));
                }
            }
            // Labels are built in folderNames order, so folderLabels stays index-aligned with it.
            for (String folderName : folderNames) {
                buildFolderLabel(folderName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * Counts the videos whose folder name matches str case-insensitively and appends that count as
     * text: a folder holding 3 videos leaves i at 4 and str2 at "3". A name with no videos would
     * give "", which cannot happen for names taken from the scan.
     */
    private void buildFolderLabel(String str) {
        try {
            String str2 = "";
            int i = 1;
            for (int i2 = 0; i2 < allVideos.size(); i2++) {
                if (str.equalsIgnoreCase(allVideos.get(i2).getFolderName())) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(i);
                    sb.append("");
                    str2 = sb.toString();
                    i++;
                }
            }
            folderLabels.add(str2);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * Routes options-sheet actions by string for the folder at position i. Hide, rename and delete
     * each open a dialog first, "properties_main" does nothing, and unknown strings are ignored.
     */
    @Override
    public void onBottomMenuAction(String str, int i) {
        try {
            if (str.equalsIgnoreCase("for_hide")) {
                showLockDialog(i);
            } else if (str.equalsIgnoreCase("properties_main")) {
                doNothing(i);
            } else if (str.equalsIgnoreCase("rename_main")) {
                showRenameDialog(i, getFolderName(i));
            } else if (str.equalsIgnoreCase("delete_main")) {
                deleteFolderAt(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    private void deleteFolderAt(int i) {
        confirmDelete("Bottom", i);
    }

    private String getFolderName(int i) {
        return folderNames.get(i);
    }

    /**
     * Prefills the field with the folder name; Rename passes the edited text and the position on,
     * and Cancel only shows a toast.
     */
    private void showRenameDialog(final int i, String str) {
        try {
            AlertDialog.Builder appDialog = new AlertDialog.Builder(this);
            final EditText editText = new EditText(this);
            editText.setText(str);
            appDialog.setView(editText);
            appDialog.setTitle("Rename to");
            appDialog.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    renameFolder(editText.getText().toString(), i);
                }
            });
            appDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    Toast.makeText(HDMXPlayerMainActivity.this, "Cancel", Toast.LENGTH_SHORT).show();
                }
            });
            appDialog.create().show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * Skips blank names and names equal, ignoring case, to the folder's current last path segment;
     * that segment comes from folderPaths, not folderNames.
     */
    private void renameFolder(String newName, int i) {
        try {
            String path = folderPaths.get(i);
            String name = new File(folderPaths.get(i)).getName();
            if (newName.trim().length() != 0 && !newName.equalsIgnoreCase(name)) {
                renameFolderPath(path, newName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * Same volume test as deleteVideo: card paths need the document tree, and other paths are
     * renamed with File.
     */
    private void renameFolderPath(String path, String newName) {
        try {
            if (parseStorageRoot(path).equalsIgnoreCase(primaryStorageRoot)) {
                requestRenameFolder(path, newName);
            } else {
                renameInternal(path, newName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * With a matching grant it renames at once through the saved URI; otherwise it makes rename
     * the only pending flag and opens the hint. The arguments are saved first either way.
     */
    private void requestRenameFolder(String path, String newName) {
        try {
            pendingOldPath = path;
            pendingNewName = newName;
            if (hasSdCardPermission()) {
                renameDocument(Uri.parse(playbackStore.getSdCardUri()), path, newName);
                return;
            }
            pendingSdCardLock = pendingSdCardDelete = false;
            pendingRenameAfterSdCard = true;
            promptSdCard();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * Walks the tree from its root the same way as deleteDocumentFile, skipping the first three
     * path segments; if any segment is not found, nothing is renamed.
     */
    private void renameDocument(Uri uri, String path, String newName) {
        try {
            DocumentFile fromTreeUri = DocumentFile.fromTreeUri(this, uri);
            String[] parts = new File(path).getPath().split("\\/");
            for (int i = 3; i < parts.length; i++) {
                if (fromTreeUri != null) {
                    fromTreeUri = fromTreeUri.findFile(parts[i]);
                }
            }
            if (fromTreeUri != null) {
                applyRename(fromTreeUri, path, newName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * DocumentFile.renameTo takes only a display name, so the new File is built to get that name
     * and to give the media scanner the new path. On success the spinner shows until the delayed
     * refresh.
     */
    private void applyRename(DocumentFile documentFile, String path, String newName) {
        try {
            if (documentFile.renameTo(buildRenamedFile(documentFile, path, newName).getName())) {
                mediaScanner.scanFile(renamedFile.getAbsolutePath(), this);
                progressBar.setVisibility(View.VISIBLE);
                refreshAfterDelay();
                return;
            }
            AppUtils.showSnackbar(this, videoRecyclerView, "some Error occurs");
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * Waits 1000 ms on the calling thread's looper, then reloads the list, hides the spinner and
     * confirms the rename. Both rename paths call this only after a successful rename.
     */
    public void refreshAfterDelay() {
        try {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    HDMXPlayerMainActivity.this.refreshWithIndicator();
                    progressBar.setVisibility(View.GONE);
                    AppUtils.showSnackbar(HDMXPlayerMainActivity.this, videoRecyclerView, "Folder is Renamed");
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * Places newName beside the old folder: "/storage/card/Movies" with "Films" gives
     * "/storage/card/Films". The result is also kept in renamedFile.
     */
    private File buildRenamedFile(DocumentFile documentFile, String path, String newName) {
        renamedFile = new File(new File(path).getParent(), newName);
        return renamedFile;
    }

    private void promptSdCard() {
        showSdCardHint();
    }

    /**
     * The size check runs first, so hasPermissionFor is never called on an empty list, where
     * get(0) would throw.
     */
    private boolean hasSdCardPermission() {
        List<UriPermission> persistedUriPermissions = getContentResolver().getPersistedUriPermissions();
        return persistedUriPermissions.size() > 0 && hasPermissionFor(persistedUriPermissions);
    }

    /**
     * Renames directly on disk; on success the new path is scanned and a delayed refresh follows,
     * otherwise a snackbar reports the error.
     */
    private void renameInternal(String path, String newName) {
        if (renameFile(path, newName)) {
            mediaScanner.scanFile(renamedFile.getAbsolutePath(), this);
            progressBar.setVisibility(View.VISIBLE);
            refreshAfterDelay();
            return;
        }
        AppUtils.showSnackbar(this, videoRecyclerView, "Some error occurs");
    }

    private boolean renameFile(String path, String newName) {
        File file = new File(path);
        if (file.exists()) {
            renamedFile = new File(file.getParent(), newName);
        }
        return file.renameTo(renamedFile);
    }

    /**
     * Collects the videos of the folder at position i by case-insensitive folder name and records
     * the parent of the last match as currentFolderPath. It then drops entries whose files are
     * gone and hands the list to lockVideos. An empty name or an empty scan sends an empty list
     * on.
     */
    private void loadFolderVideos(int i) {
        try {
            folderVideos.clear();
            String str = folderNames.get(i);
            if (allVideos == null || allVideos.isEmpty() || str.isEmpty()) {
                lockVideos(folderVideos);
                return;
            }
            for (int i2 = 0; i2 < allVideos.size(); i2++) {
                if (str.equalsIgnoreCase(allVideos.get(i2).getFolderName())) {
                    folderVideos.add(allVideos.get(i2));
                    currentFolderPath = String.valueOf(new File(allVideos.get(i2).getPath()).getParentFile());
                }
            }
            for (int i3 = 0; i3 < folderVideos.size(); i3++) {
                if (!new File(folderVideos.get(i3).getPath()).exists()) {
                    folderVideos.remove(i3);
                    i3--;
                }
            }
            lockVideos(folderVideos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * OK hides all videos of the folder at position i; Cancel dismisses through activeDialog,
     * which holds this dialog.
     */
    private void showLockDialog(final int i) {
        try {
            AlertDialog.Builder appDialog = new AlertDialog.Builder(this);
            appDialog.setTitle(R.string.lock_conform);
            appDialog.setMessage(R.string.lock_conform_desc);
            appDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    loadFolderVideos(i);
                }
            });
            appDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    activeDialog.dismiss();
                }
            });
            activeDialog = appDialog.create();
            activeDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * For the card volume the list is copied into cardVideos so handlePendingAction can lock
     * the same videos after the picker.
     */
    private void lockVideos(ArrayList<FolderItem> arrayList) {
        try {
            // Depends on loadFolderVideos having set currentFolderPath; with no card,
            // primaryStorageRoot is null and this test is false.
            if (parseStorageRoot(currentFolderPath).equalsIgnoreCase(primaryStorageRoot)) {
                if (!(arrayList == null || cardVideos == null)) {
                    cardVideos.clear();
                    cardVideos.addAll(arrayList);
                }
                lockWithSdCard(arrayList);
                return;
            }
            lockFiles(arrayList);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * Hides each video by renaming it to a dot-prefixed name beside the original, then scans the
     * old path so the media index drops it. It appends a record with the media id and new path to
     * the stored hidden list. A non-numeric id stops the loop, leaving earlier videos hidden.
     */
    private void lockFiles(ArrayList<FolderItem> arrayList) {
        for (int i = 0; i < arrayList.size(); i++) {
            try {
                if (hideFile(new File(arrayList.get(i).getPath()))) {
                    mediaScanner.scanFile(arrayList.get(i).getPath(), this);
                    VideoItem videoItem = new VideoItem();
                    videoItem.setMediaId(Long.parseLong(arrayList.get(i).getId()));
                    videoItem.setPath(hiddenFilePath);
                    videoItem.setName(new File(hiddenFilePath).getName());
                    // The list is replaced by a fresh read from the store before appending, so
                    // each save extends the stored list as it currently is.
                    lockedFolders.clear();
                    lockedFolders = playbackStore.getLockedVideos();
                    lockedFolders.add(videoItem);
                    playbackStore.saveLockedVideos(lockedFolders);
                    AppUtils.showSnackbar(this, videoRecyclerView, "Folder is locked");
                    // The list is refreshed once per hidden video, not once per batch.
                    refreshWithIndicator();
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                AppUtils.showToast(this, "Some Error Occurs");
                return;
            }
        }
    }

    /**
     * Mirrors deleteWithSdCardPermission. With no grant it makes lock the only pending action and
     * opens the hint; with a matching first grant it locks at once; a non-matching grant does
     * nothing.
     */
    private void lockWithSdCard(ArrayList<FolderItem> arrayList) {
        try {
            List<UriPermission> persistedUriPermissions = getContentResolver().getPersistedUriPermissions();
            if (persistedUriPermissions.size() <= 0) {
                pendingSdCardDelete = pendingRenameAfterSdCard = false;
                pendingSdCardLock = true;
                showSdCardHint();
            } else if (hasPermissionFor(persistedUriPermissions)) {
                lockFilesWithUri(arrayList, persistedUriPermissions.get(0).getUri());
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * For each video a fresh DocumentFile is built from the tree root and walked down past the
     * first three path segments. Videos that cannot be found are skipped, and a non-numeric id
     * stops the remaining ones.
     */
    private void lockFilesWithUri(ArrayList<FolderItem> arrayList, Uri uri) {
        for (int i = 0; i < arrayList.size(); i++) {
            try {
                DocumentFile fromTreeUri = DocumentFile.fromTreeUri(this, uri);
                File file = new File(arrayList.get(i).getPath());
                int id = Integer.parseInt(arrayList.get(i).getId());
                String[] parts = file.getPath().split("\\/");
                for (int i1 = 3; i1 < parts.length; i1++) {
                    if (fromTreeUri != null) {
                        fromTreeUri = fromTreeUri.findFile(parts[i1]);
                    }
                }
                if (fromTreeUri != null) {
                    hideFolderWithUri(new File(arrayList.get(i).getPath()), fromTreeUri, arrayList.get(i).getPath(), id);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                AppUtils.showToast(this, "Some Error Occurs");
                return;
            }
        }
    }

    /**
     * Builds the dot-prefixed sibling path and renames the document to its last segment:
     * "/storage/card/Movies/clip.mp4" becomes "/storage/card/Movies/.clip.mp4", renamed to
     * ".clip.mp4". On success it records the hidden video the same way lockFiles does.
     */
    private void hideFolderWithUri(File file, DocumentFile documentFile, String str, int i) {
        try {
            String parent = file.getParent();
            String name = file.getName();
            StringBuilder sb = new StringBuilder();
            sb.append(".");
            sb.append(name);
            hiddenFilePath = new File(parent, sb.toString()).getPath();
            if (documentFile.renameTo(hiddenFilePath.substring(hiddenFilePath.lastIndexOf("/") + 1))) {
                mediaScanner.scanFile(str, this);
                VideoItem videoItem = new VideoItem();
                videoItem.setMediaId(i);
                videoItem.setPath(hiddenFilePath);
                videoItem.setName(new File(hiddenFilePath).getName());
                lockedFolders.clear();
                lockedFolders = playbackStore.getLockedVideos();
                lockedFolders.add(videoItem);
                playbackStore.saveLockedVideos(lockedFolders);
                AppUtils.showSnackbar(this, videoRecyclerView, "Folder is locked");
                refreshWithIndicator();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * Builds the same dot-prefixed sibling name as hideFolderWithUri and stores its path in
     * hiddenFilePath before renaming, so lockFiles can read the new path right after a true
     * result.
     */
    public boolean hideFile(File file) {
        File file2 = null;
        try {
            if (file.exists()) {
                String parent = file.getParent();
                String name = file.getName();
                StringBuilder sb = new StringBuilder();
                sb.append(".");
                sb.append(name);
                file2 = new File(parent, sb.toString());
                hiddenFilePath = file2.getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
        return file.renameTo(file2);
    }

    /**
     * Serves both popup menus. Properties and share from the action menu are consumed without
     * effect; the select item enters selection mode; privacy policy needs a network connection;
     * rate and share point at this package's store page. Unknown items return false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_list_action_properties:
                return true;

            case R.id.action_list_action_share:
                return true;

            case R.id.action_main_:
                enterSelectionMode();
                return true;

            case R.id.action_main_settings:
                try {
                    openSettings();
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showToast(this, "Some Error Occurs");
                }
                return true;

            case R.id.more_apps:
                // The developer page is built from AppConfig.developerId.
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/developer?id=" + AppConfig.developerId)));
                return true;

            case R.id.privacy_policy:
                if (!NetworkUtils.isConnected(this)) {
                    Toast.makeText(this, "No Internet Connection..", Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(getApplicationContext(), PrivacyPolicyActivity.class));
                    if (interstitialAdManager != null) {
                        interstitialAdManager.showAd();
                    }

                }

                return true;

            case R.id.rate:
                try {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                return true;

            case R.id.share:
                try {
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", "Best Android HD Video Player\nHD Video Player is one of the most flexible and customizable video player available on Play Store\nhttps://play.google.com/store/apps/details?id=" + getPackageName());
                    startActivity(Intent.createChooser(intent, "Share Via:"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Adds the settings fragment over the main container and onto the back stack, which lets
     * onBackPressed pop it before reaching the exit prompt.
     */
    private void openSettings() {
        try {
            SettingsFragment settingsFragment = new SettingsFragment();
            FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
            beginTransaction.add(R.id.rl_container_main, settingsFragment);
            beginTransaction.addToBackStack("");
            beginTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    private void saveTreeUri(Intent intent) {
        try {
            Uri data = intent.getData();
            // The URI string is stored first; hasPermissionFor later compares the first persisted
            // grant against exactly this string.
            playbackStore.saveSdCardUri(data.toString());
            // Persisting the grant keeps it across restarts, so later operations can reuse it
            // without the picker.
            getContentResolver().takePersistableUriPermission(data, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    /**
     * Checks only the first persisted grant, comparing its URI string with the saved one; callers
     * must pass a non-empty list because get(0) throws on an empty one.
     */
    public boolean hasPermissionFor(List<UriPermission> list) {
        return list.get(0).getUri().toString().equals(playbackStore.getSdCardUri());
    }

    private void doNothing(int i) {
    }
}
