/*
 * Collects the rate dialog's texts, colours, icon, animation and callbacks through chained
 * setters, then build() creates, fills and shows a plain Dialog from them. Anything not set keeps
 * its Java default: colours 0, cancelable false, no icon, no animation and null callbacks that
 * just close the dialog. Each build() makes a new Dialog, so one builder can show the prompt
 * again.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.calleno.player.videoplayer.R;

/** Exit prompt offering to rate the app: icon, title, message and two coloured buttons. */
public class RateDialogBuilder {

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String negativeText;
        private String positiveText;
        /**
         * Colour ints go straight to setBackgroundColor, so an unset 0 is fully transparent.
         */
        private int backgroundColor;
        private int negativeColor;
        private int positiveColor;
        private RateAnimation animation;
        /**
         * False unless set, so back presses and outside taps do not close the dialog.
         */
        private boolean cancelable;
        private int icon;
        private IconVisibility iconVisibility;
        private RateCallback positiveListener;
        private RateCallback negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeButtonText(String text) {
            this.negativeText = text;
            return this;
        }

        public Builder setNegativeButtonColor(int color) {
            this.negativeColor = color;
            return this;
        }

        public Builder setPositiveButtonText(String text) {
            this.positiveText = text;
            return this;
        }

        public Builder setPositiveButtonColor(int color) {
            this.positiveColor = color;
            return this;
        }

        public Builder setAnimation(RateAnimation animation) {
            this.animation = animation;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setIcon(int drawableRes, IconVisibility visibility) {
            this.icon = drawableRes;
            this.iconVisibility = visibility;
            return this;
        }

        public Builder setPositiveListener(RateCallback listener) {
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeListener(RateCallback listener) {
            this.negativeListener = listener;
            return this;
        }

        /** Creates the dialog and shows it. */
        public void build() {
            final Dialog dialog = new Dialog(context);
            // Window features must be requested before setContentView, which is why this comes
            // first.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_rate);
            dialog.setCancelable(cancelable);
            dialog.findViewById(R.id.ll_rate_header).setBackgroundColor(backgroundColor);
            ImageView iconView = dialog.findViewById(R.id.iv_rate_icon);
            // Only Visible sets the image and shows the view; any other value leaves the layout's
            // own setting.
            if (iconVisibility == IconVisibility.Visible) {
                iconView.setImageResource(icon);
                iconView.setVisibility(View.VISIBLE);
            }
            ((TextView) dialog.findViewById(R.id.tv_rate_title)).setText(title);
            ((TextView) dialog.findViewById(R.id.tv_rate_message)).setText(message);
            bindButton(dialog, R.id.tv_rate_negative, negativeText, negativeColor, negativeListener);
            bindButton(dialog, R.id.tv_rate_positive, positiveText, positiveColor, positiveListener);
            // Shown before the animation starts, so the root view is attached when it begins.
            dialog.show();
            if (animation == RateAnimation.POP) {
                // Scales from 60% to full size about the view's own centre, over 200 ms.
                Animation pop = new ScaleAnimation(0.6f, 1f, 0.6f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                pop.setDuration(200);
                dialog.findViewById(R.id.ll_rate_root).startAnimation(pop);
            }
        }

        private void bindButton(final Dialog dialog, int id, String text, int color, final RateCallback callback) {
            TextView button = dialog.findViewById(id);
            button.setText(text);
            button.setBackgroundColor(color);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the callback runs; a null callback only closes it.
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onClick();
                    }
                }
            });
        }
    }
}
