package app.checkout;

import com.google.android.material.bottomsheet.a_2;

import app.adapter.MenuAdapter;
import app.util.MenuHelper;

/**
 * Dismisses the sheet, then runs the chosen item's action. Long clicks do nothing.
 */
class ItemClickListener implements MenuAdapter.OnItemClickListener {
    final BottomSheetMenuDialog dialog;
    final a_2 sheet;
    final BottomSheetMenuDialog.Builder builder;
    final MenuAdapter adapter;

    ItemClickListener(BottomSheetMenuDialog dialog, a_2 sheet, BottomSheetMenuDialog.Builder builder, MenuAdapter adapter) {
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
