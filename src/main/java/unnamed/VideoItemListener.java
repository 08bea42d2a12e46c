/*
 * Callback a list adapter calls with the tapped row's view and adapter position.
 */
package unnamed;

import android.view.View;

/**
 * Click callbacks for list rows.
 */
public interface VideoItemListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
