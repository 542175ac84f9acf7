/*
 * Reports changes in whether the soft keyboard appears to be shown, going by how much of the
 * window stays visible after each layout pass.
 */
package keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

public class KeyboardVisibility {

    public interface Listener {
        void onVisibilityChanged(boolean visible);
    }

    public static void addListener(Activity activity, Listener listener) {
        View root = activity.findViewById(android.R.id.content).getRootView();
        // A one-element array lets the lambda keep state between layouts, so the listener hears
        // only changes, not every pass.
        boolean[] wasVisible = {false};
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect frame = new Rect();
            root.getWindowVisibleDisplayFrame(frame);
            // With a 2000 px root and a 1600 px visible frame, 400 > 300, so the keyboard counts
            // as shown.
            boolean visible = root.getHeight() - frame.height() > root.getHeight() * 0.15;
            if (visible != wasVisible[0]) {
                wasVisible[0] = visible;
                listener.onVisibilityChanged(visible);
            }
        });
    }
}
