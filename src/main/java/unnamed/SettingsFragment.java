/*
 * Shows a two-choice radio group bound to the stored view mode and writes each change straight
 * back.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.calleno.player.videoplayer.R;

/** Settings screen: the stored list or grid view mode of the video screens. */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        final PrivateVideoDb db = new PrivateVideoDb(getContext());
        RadioGroup group = view.findViewById(R.id.rg_settings_view);
        // Stored mode 1 checks grid and any other value checks list. The check is made before the
        // listener is attached, so showing the stored value does not write it again.
        group.check(db.getViewMode() == 1 ? R.id.rb_settings_grid : R.id.rb_settings_list);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any id other than the grid button saves 0.
                db.setViewMode(checkedId == R.id.rb_settings_grid ? 1 : 0);
            }
        });
        return view;
    }
}
