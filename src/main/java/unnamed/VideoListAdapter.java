/*
 * Shows the video items of one list in a RecyclerView and picks each row's layout from the item's
 * own view type; ad types get a banner row instead. Taps on the card and on the more icon, and
 * long taps on the card, go to the registered VideoItemListener with the adapter position, while
 * checkbox taps go straight to the host activity. Whether checkboxes show is read from the host
 * activity's selection flag on every bind, so the adapter has to be refreshed after that flag
 * changes. The item list is held by reference, so the host and the adapter change the same list.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calleno.player.videoplayer.R;
import com.calleno.player.videoplayer.activity.HDMXPlayerPrivateList;
import com.calleno.player.videoplayer.activity.HDMXPlayerVideoList;

import java.io.File;
import java.util.ArrayList;

/**
 * Videos of a folder or of the private list. Each item's view type picks its row: 1 list row,
 * 4 grid tile, 2 and 3 a banner ad row.
 */
public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<VideoItem> items;
    private final Activity activity;
    private boolean isList;
    private VideoItemListener listener;

    public VideoListAdapter(ArrayList<VideoItem> items, Activity activity, boolean isList) {
        this.items = items;
        this.activity = activity;
        this.isList = isList;
    }

    public void setItemListener(VideoItemListener listener) {
        this.listener = listener;
    }

    /** Flips between list and grid; returns true when it is now a list. */
    public boolean toggleLayoutMode() {
        // Only this flag changes. Row layouts still follow each item's view type, so moving
        // between list rows and grid tiles also needs items that carry type 1 or 4.
        isList = !isList;
        return isList;
    }

    public void removeItems(ArrayList<VideoItem> list) {
        // Drops every element that equals one in list, by VideoItem.equals, then redraws the whole
        // list because the removed positions are not tracked.
        items.removeAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Ad rows get a plain holder, and each created holder starts a new banner load. Binding
        // skips these rows, so a recycled ad row keeps the banner it first loaded.
        if (viewType == 2 || viewType == 3) {
            View view = inflater.inflate(R.layout.row_ad, parent, false);
            new BannerAdManager(activity).loadBanner((LinearLayout) view.findViewById(R.id.ll_row_ad));
            return new RecyclerView.ViewHolder(view) { };
        }
        // Any type other than the ad types and 4, type 1 included, gets the list row layout.
        int layout = viewType == 4 ? R.layout.row_video_grid : R.layout.row_video_list;
        return new VideoHolder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof VideoHolder)) {
            return;
        }
        VideoHolder videoHolder = (VideoHolder) holder;
        VideoItem item = items.get(position);
        // Only the last path segment is shown, so a name of "/sdcard/Trip/b.mp4" shows as "b.mp4".
        videoHolder.name.setText(new File(item.getName()).getName());
        videoHolder.size.setText(sizeOf(item));
        // Unchecking outside selection mode clears ticks left on recycled rows once selection
        // ends.
        if (isSelecting()) {
            videoHolder.checkBox.setVisibility(View.VISIBLE);
        } else {
            videoHolder.checkBox.setChecked(false);
            videoHolder.checkBox.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private String sizeOf(VideoItem item) {
        String text = item.getSizeText();
        // The size text is used only when it is all digits, so "2048" gives 2048 bytes; null,
        // empty or "2 KB" fall back to getSize().
        long bytes = text != null && text.matches("\\d+") ? Long.parseLong(text) : item.getSize();
        return Formatter.formatFileSize(activity, bytes);
    }

    private boolean isSelecting() {
        // Only these two host screens have a selection mode, so under any other host the
        // checkboxes never show.
        if (activity instanceof HDMXPlayerVideoList) {
            return ((HDMXPlayerVideoList) activity).actionMode;
        }
        return activity instanceof HDMXPlayerPrivateList && ((HDMXPlayerPrivateList) activity).isActionMode;
    }

    class VideoHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView size;
        final CheckBox checkBox;

        VideoHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_row_video_name);
            size = itemView.findViewById(R.id.tv_row_video_size);
            checkBox = itemView.findViewById(R.id.cb_row_video);
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The card and the more icon share this listener, so the receiver tells them
                    // apart by the view passed in.
                    listener.onItemClick(v, getAdapterPosition());
                }
            };
            itemView.findViewById(R.id.cv_row_videoList).setOnClickListener(click);
            itemView.findViewById(R.id.img_row_more_videoList).setOnClickListener(click);
            itemView.findViewById(R.id.cv_row_videoList).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemLongClick(v, getAdapterPosition());
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection toggles skip VideoItemListener and go to whichever host screen
                    // owns the selection state.
                    if (activity instanceof HDMXPlayerVideoList) {
                        ((HDMXPlayerVideoList) activity).toggleSelection(v, getAdapterPosition());
                    } else if (activity instanceof HDMXPlayerPrivateList) {
                        ((HDMXPlayerPrivateList) activity).onItemChecked(v, getAdapterPosition());
                    }
                }
            });
        }
    }
}
