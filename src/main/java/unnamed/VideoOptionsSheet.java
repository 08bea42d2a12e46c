/*
 * Bottom sheet that shows one video's name and a set of actions chosen by the FROM argument. Each
 * action reports its action key and the original click position to the host activity, then closes
 * the sheet. The fragment needs the arguments FROM, click_position and name before it is shown,
 * and its host activity must implement OptionsListener.
 */
package unnamed;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calleno.player.videoplayer.R;

/**
 * Bottom sheet of actions for one video. FROM "video_list" offers hide, properties, rename and
 * share; FROM "private" offers unlock, delete and properties.
 */
public class VideoOptionsSheet extends BottomSheetDialogFragment {

    public interface OptionsListener {
        void onBottomMenuAction(String action, int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sheet_video_options, container, false);
        Bundle args = getArguments();
        // Any FROM other than exactly "private", a missing one included, gives the video-list set
        // of actions.
        boolean isPrivate = "private".equals(args.getString("FROM"));
        int position = args.getInt("click_position");
        ((TextView) view.findViewById(R.id.tv_sheet_video_name)).setText(args.getString("name"));
        bind(view, R.id.tv_sheet_video_hide, "hide", position, !isPrivate);
        // Properties is shown in both modes but reports a different key, so the host can tell
        // which list asked.
        bind(view, R.id.tv_sheet_video_properties, isPrivate ? "properties_private" : "properties", position, true);
        bind(view, R.id.tv_sheet_video_rename, "rename_video_list", position, !isPrivate);
        bind(view, R.id.tv_sheet_video_share, "share_video", position, !isPrivate);
        bind(view, R.id.tv_sheet_video_unlock, "unlock_private", position, isPrivate);
        bind(view, R.id.tv_sheet_video_delete, "delete_private", position, isPrivate);
        return view;
    }

    private void bind(View root, int id, final String action, final int position, boolean shown) {
        View actionView = root.findViewById(id);
        // Hidden entries also get a listener, but they cannot be tapped while they are GONE.
        actionView.setVisibility(shown ? View.VISIBLE : View.GONE);
        // The host is cast on every tap, so a host that does not implement OptionsListener throws
        // ClassCastException here. The callback runs before dismiss.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OptionsListener) getActivity()).onBottomMenuAction(action, position);
                dismiss();
            }
        });
    }
}
