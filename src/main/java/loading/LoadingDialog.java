/*
 * A modal dialog with a spinner and a message beside it, built only through LoadingDialogBuilder
 * because the constructor is private. The builder gathers the message and the cancel flag and
 * passes them to the constructor, which lays out the views and applies the flag.
 */
package loading;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small modal dialog with a spinner and a message, shown while a request runs.
 */
public class LoadingDialog extends Dialog {

    private LoadingDialog(Context context, String message, boolean cancelable) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        // 24 dp converted to pixels: at density 2 this gives 48 px, used around the layout and
        // between spinner and text.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        setContentView(layout);
        // When false, the back key and outside touches do not dismiss the dialog.
        setCancelable(cancelable);
    }

    /**
     * Defaults to an empty message and a dialog the user can cancel.
     */
    public static class LoadingDialogBuilder {
        private final Context context;
        private String message = "";
        private boolean cancelable = true;

        public LoadingDialogBuilder(Context context) {
            this.context = context;
        }

        public LoadingDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public LoadingDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public LoadingDialog build() {
            return new LoadingDialog(this.context, this.message, this.cancelable);
        }
    }
}
