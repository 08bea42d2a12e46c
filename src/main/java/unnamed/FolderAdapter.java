/*
 * Binds folder rows from two parallel lists, names and labels, read at the same position. Taps on
 * the row and on its more button, and long presses, go to the listener, while check-box taps go
 * straight to the main screen's toggleSelection. Whether check boxes show is read from the
 * screen's actionModeActive at bind time, so the screen must refresh the adapter after switching
 * it.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.calleno.player.videoplayer.R;
import com.calleno.player.videoplayer.activity.HDMXPlayerMainActivity;

import java.util.ArrayList;

/**
 * One row per video folder: its name and video count, a more button, and a check box while the
 * main screen is selecting.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.Holder> {
    private final ArrayList<String> folderNames;
    /**
     * Must hold an entry for every folder name; a shorter list fails when the missing row is
     * bound.
     */
    private final ArrayList<String> folderLabels;
    private final HDMXPlayerMainActivity activity;
    /**
     * Must be set before any row is tapped; the click handlers call it without a null check.
     */
    private VideoItemListener listener;
    private ArrayList<String> selectedPaths;

    public FolderAdapter(ArrayList<String> folderNames, ArrayList<String> folderLabels, HDMXPlayerMainActivity activity) {
        this.folderNames = folderNames;
        this.folderLabels = folderLabels;
        this.activity = activity;
    }

    public void setListener(VideoItemListener listener) {
        this.listener = listener;
    }

    public void setSelectedPaths(ArrayList<String> selectedPaths) {
        this.selectedPaths = selectedPaths;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_folder, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.name.setText(folderNames.get(position));
        holder.count.setText(folderLabels.get(position));
        // When selection ends, boxes are unchecked as well as hidden, so a recycled row starts the
        // next selection unchecked.
        if (activity.actionModeActive) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setChecked(false);
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return folderNames.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView count;
        final CheckBox checkBox;

        Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_row_folder_name);
            count = itemView.findViewById(R.id.tv_row_folder_count);
            checkBox = itemView.findViewById(R.id.cb_row_folder);
            ImageView more = itemView.findViewById(R.id.img_row_more);
            View root = itemView.findViewById(R.id.cv_roe_main);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Row and more button both call onItemClick; the listener tells them apart by
                    // the view passed in.
                    listener.onItemClick(v, getAdapterPosition());
                }
            });
            root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemLongClick(v, getAdapterPosition());
                    // Returning true consumes the press so no ordinary click follows it.
                    return true;
                }
            });
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(v, getAdapterPosition());
                }
            });
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is
                    // being removed, and it is passed on as is.
                    activity.toggleSelection(v, getAdapterPosition());
                }
            });
        }
    }
}
