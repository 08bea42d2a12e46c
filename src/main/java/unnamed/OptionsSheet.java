/*
 * A bottom sheet whose four entries each report a fixed action string and the row position to the
 * host activity, then close the sheet. It reads the position and the name shown at its top from
 * its arguments.
 */
package unnamed;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calleno.player.videoplayer.R;

/** Bottom sheet of folder actions (lock, rename, delete, properties) for the main screen. */
public class OptionsSheet extends BottomSheetDialogFragment {

    /**
     * The host activity must implement this; each click casts getActivity() to it.
     */
    public interface Listener {
        void onBottomMenuAction(String action, int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sheet_folder_options, container, false);
        // The arguments must be present and hold "pos" and "name_file"; a missing "pos" reads as
        // 0.
        final int position = getArguments().getInt("pos");
        ((TextView) view.findViewById(R.id.tv_sheet_folder_name)).setText(getArguments().getString("name_file"));
        bind(view, R.id.tv_sheet_folder_lock, "for_hide", position);
        bind(view, R.id.tv_sheet_folder_rename, "rename_main", position);
        bind(view, R.id.tv_sheet_folder_delete, "delete_main", position);
        bind(view, R.id.tv_sheet_folder_properties, "properties_main", position);
        return view;
    }

    private void bind(View root, int id, final String action, final int position) {
        root.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Listener) getActivity()).onBottomMenuAction(action, position);
                // Dismissed only after the callback returns, so the host handles the action first.
                dismiss();
            }
        });
    }
}
