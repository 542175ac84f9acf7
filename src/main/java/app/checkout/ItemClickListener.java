/*
 * Handles taps on items in the bottom-sheet menu grid. A tap first dismisses the sheet, then runs
 * the tapped item's action through MenuHelper with the builder's activity and icon flag. Long
 * presses do nothing.
 */
package app.checkout;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import adapter.CategoryAdapter;
import util.MenuHelper;

class ItemClickListener implements CategoryAdapter.OnCategoryItemListener {
    final BottomSheetMenuDialog dialog;
    final BottomSheetDialog sheet;
    final BottomSheetMenuDialog.Builder builder;
    final CategoryAdapter adapter;

    ItemClickListener(BottomSheetMenuDialog dialog, BottomSheetDialog sheet, BottomSheetMenuDialog.Builder builder, CategoryAdapter adapter) {
        this.dialog = dialog;
        this.sheet = sheet;
        this.builder = builder;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(int position) {
        sheet.dismiss();
        // execute the corresponding action
        MenuHelper.performAction(builder.activity, builder.showIcons, adapter.getItem(position));
    }

    @Override
    public void onItemLongClick(int position) {

    }
}
