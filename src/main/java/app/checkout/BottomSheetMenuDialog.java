package app.checkout;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.vmd.vandopulsa.R;

import java.util.ArrayList;

import adapter.CategoryAdapter;

/**
 * Bottom sheet showing menu items in a four-column grid. It can only be created through Builder,
 * since the constructor is private.
 */
public class BottomSheetMenuDialog extends BottomSheetDialog {
    public static class Builder {
        final boolean showIcons;
        final Activity activity;
        private final String title;
        private final ArrayList items;

        /**
         * The title must be non-null because the constructor calls isEmpty on it. An empty title
         * hides the title view.
         */
        public Builder(Activity activity, String title, ArrayList items, boolean showIcons) {
            this.activity = activity;
            this.title = title;
            this.items = items;
            this.showIcons = showIcons;
        }

        public BottomSheetMenuDialog create() {
            return new BottomSheetMenuDialog(this);
        }
    }

    private BottomSheetMenuDialog(Builder builder) {
        super(builder.activity);

        // inflate a custom layout containing a title and a RecyclerView
        View layout = View.inflate(builder.activity,R.layout.bottom_sheet_dialog_menu, null);
        // An empty title removes the title row instead of leaving a blank line.
        if (!builder.title.isEmpty()) {
            ((TextView) layout.findViewById(R.id.title)).setText(builder.title);
        } else {
            layout.findViewById(R.id.title).setVisibility(View.GONE);
        }

        // get a reference to the RecyclerView in the custom layout
        RecyclerView list = layout.findViewById(R.id.recyclerView);
        // show the items in a four-column grid
        // set the adapter for the RecyclerView

        final CategoryAdapter adapter = new CategoryAdapter(builder.items, 0, builder.showIcons, false);

        list.setLayoutManager(new GridLayoutManager(builder.activity, 4));
        list.setItemAnimator(new DefaultItemAnimator());
        list.setAdapter(adapter);

        // now that we have the view, set it on the dialog
        super.setContentView(layout);

        // enhance the dialog's view once the dialog has been fully initialized
        super.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                onSheetShown(layout, adapter, builder, dialog);
            }
        });
    }

    /**
     * Runs once the sheet is shown, when the layout has been measured, so getHeight returns the
     * real content height rather than 0.
     */
    private void onSheetShown(View dialogView, CategoryAdapter adapter, Builder builder, DialogInterface dialog) {

        BottomSheetDialog sheet = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = sheet.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // Passes the content height to the sheet's behavior. This is skipped when the
            // design_bottom_sheet container is absent.
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(dialogView.getHeight());
        }

        // close the slide-up dialog after clicking on an item
        adapter.setItemListener(new ItemClickListener(this, sheet, builder, adapter));
    }

    @Override
    public void show() {
        super.show();
    }
}
