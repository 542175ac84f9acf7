/*
 * Wraps MaterialAlertDialogBuilder so that every dialog it builds uses the app's AlertDialogTheme
 * style. It redeclares the builder's setters with DialogBuilder as the return type. Each one
 * passes its arguments unchanged to the superclass and adds no behaviour of its own.
 */
package app.checkout;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.vmd.vandopulsa.R;

public class DialogBuilder extends MaterialAlertDialogBuilder {
    /**
     * The theme is fixed here, so callers cannot pick another style through this class.
     */
    public DialogBuilder(Context context) {
        super(context, R.style.AlertDialogTheme);
    }

    @Override
    public DialogBuilder setAdapter(ListAdapter listAdapter, DialogInterface.OnClickListener onClickListener) {
        // Each override returns this so chaining continues.
        super.setAdapter(listAdapter, onClickListener);
        return this;
    }

    /**
     * This has the same signature as the superclass method, so it overrides it even without the
     * annotation, like the other unannotated setters below.
     */
    public DialogBuilder setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    @Override
    public DialogBuilder setCustomTitle(View view) {
        super.setCustomTitle(view);
        return this;
    }

    /**
     * The resource-id overload; the Drawable overload further down reaches the same icon slot.
     */
    public DialogBuilder setIcon(int resId) {
        super.setIcon(resId);
        return this;
    }

    /**
     * This returns the superclass's AlertDialog as is, so only the setters are narrowed to
     * DialogBuilder.
     */
    @Override
    public AlertDialog create() {
        return super.create();
    }

    @Override
    public DialogBuilder setIcon(Drawable drawable) {
        super.setIcon(drawable);
        return this;
    }

    /**
     * The string resource is resolved by the superclass against the builder's context.
     */
    public DialogBuilder setMessage(int resId) {
        super.setMessage(resId);
        return this;
    }

    @Override
    public DialogBuilder setMessage(CharSequence charSequence) {
        super.setMessage(charSequence);
        return this;
    }

    @Override
    public DialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener) {
        super.setMultiChoiceItems(items, checkedItems, onMultiChoiceClickListener);
        return this;
    }

    /**
     * The resource-id button overloads, like this one, take the label from a string resource; the
     * CharSequence variants take literal text.
     */
    public DialogBuilder setNegativeButton(int resId, DialogInterface.OnClickListener onClickListener) {
        super.setNegativeButton(resId, onClickListener);
        return this;
    }

    @Override
    public DialogBuilder setNegativeButton(CharSequence charSequence, DialogInterface.OnClickListener onClickListener) {
        super.setNegativeButton(charSequence, onClickListener);
        return this;
    }

    public DialogBuilder setNeutralButton(int resId, DialogInterface.OnClickListener onClickListener) {
        super.setNeutralButton(resId, onClickListener);
        return this;
    }

    public DialogBuilder setNeutralButton(CharSequence charSequence, DialogInterface.OnClickListener onClickListener) {
        super.setNeutralButton(charSequence, onClickListener);
        return this;
    }

    /**
     * The listener is kept by the superclass and attached to the dialog it creates.
     */
    public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        super.setOnDismissListener(onDismissListener);
        return this;
    }

    @Override
    public DialogBuilder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        super.setOnKeyListener(onKeyListener);
        return this;
    }

    public DialogBuilder setPositiveButton(int resId, DialogInterface.OnClickListener onClickListener) {
        super.setPositiveButton(resId, onClickListener);
        return this;
    }

    @Override
    public DialogBuilder setPositiveButton(CharSequence charSequence, DialogInterface.OnClickListener onClickListener) {
        super.setPositiveButton(charSequence, onClickListener);
        return this;
    }

    @Override
    public DialogBuilder setSingleChoiceItems(ListAdapter listAdapter, int checkedItem, DialogInterface.OnClickListener onClickListener) {
        // The checkedItem index is passed through without any range check here.
        super.setSingleChoiceItems(listAdapter, checkedItem, onClickListener);
        return this;
    }

    @Override
    public DialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener onClickListener) {
        super.setSingleChoiceItems(items, checkedItem, onClickListener);
        return this;
    }

    public DialogBuilder setTitle(int resId) {
        super.setTitle(resId);
        return this;
    }

    @Override
    public DialogBuilder setTitle(CharSequence charSequence) {
        super.setTitle(charSequence);
        return this;
    }

    @Override
    public DialogBuilder setView(View view) {
        // A custom view set here is placed by the superclass inside the themed dialog.
        super.setView(view);
        return this;
    }
}
