/*
 * Shows the titles of a list of FolderItems, one row each, and passes a row tap to the listener
 * with that row's position in the same list.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calleno.player.videoplayer.R;

import java.util.List;

/** Search results: one row per matching video, showing its title. */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.Holder> {
    /**
     * Held by reference; after it changes, the adapter must be notified for the rows to match.
     */
    private final List<FolderItem> items;
    private final Context context;
    private VideoItemListener listener;

    public SearchAdapter(List<FolderItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setListener(VideoItemListener listener) {
        // Must be set before any tap; the row handler calls it without a null check.
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's stored context rather than the parent's.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.row_search, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.title.setText(items.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        final TextView title;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_row_search_title);
            itemView.findViewById(R.id.cv_row_videoList).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is
                    // being removed.
                    listener.onItemClick(v, getAdapterPosition());
                }
            });
        }
    }
}
