/*
 * Builds a toast tinted by a style constant, changing only the background of the toast's view when
 * it has one.
 */
package utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.Toast;

/**
 * Toasts whose background colour tells their kind apart where the platform still shows a toast
 * view.
 */
public class ToastHelper {
    public static final int DEFAULT_STYLE = 0;
    public static final int SUCCESS = 1;
    public static final int ERROR = 2;
    public static final int INFO = 3;
    public static final int WARNING = 4;
    /**
     * Indexed by the style constants above, so the order of the colours must match them.
     */
    private static final int[] COLORS = {0xFF424242, 0xFF2E7D32, 0xFFC62828, 0xFF1565C0, 0xFFEF6C00};

    public static Toast makeText(Context context, String message, int length, int style) {
        Toast toast = Toast.makeText(context, message, length);
        // On platforms where text toasts have no custom view, getView returns null and the toast
        // keeps its default look.
        if (toast.getView() != null && toast.getView().getBackground() != null) {
            // A style outside 0 to 4 falls back to DEFAULT_STYLE's colour; SRC_IN replaces the
            // background's colour but keeps its shape.
            toast.getView().getBackground().setColorFilter(COLORS[style >= 0 && style < COLORS.length ? style : DEFAULT_STYLE], PorterDuff.Mode.SRC_IN);
        }
        return toast;
    }
}
