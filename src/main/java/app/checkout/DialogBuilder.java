package app.checkout;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.c_2;

import com.vmd.vandopulsa.R;

/**
 * Builder that fixes the AlertDialogTheme style and redeclares each setter to return
 * DialogBuilder, so chained calls keep this type.
 */
public class DialogBuilder extends e3.b_2 {
    public DialogBuilder(Context context) {
        // Every dialog built from this builder gets this theme.
        super(context, R.style.AlertDialogTheme);
    }

    @Override
    public DialogBuilder c(ListAdapter listAdapter, DialogInterface.OnClickListener onClickListener) {
        // Overrides keep the parent's short names but forward to differently named parent methods.
        // Each one returns this so chaining continues.
        super.B(listAdapter, onClickListener);
        return this;
    }

    /**
     * The with methods add chainable forms of parent setters. The Res variants take resource ids
     * instead of text.
     */
    public DialogBuilder withCancelable(boolean cancelable) {
        super.C(cancelable);
        return this;
    }

    @Override
    public DialogBuilder e(View view) {
        super.D(view);
        return this;
    }

    public DialogBuilder withIconRes(int resId) {
        super.E(resId);
        return this;
    }

    @Override
    public c_2 a() {
        // Delegates unchanged. The dialog is built by the parent.
        return super.a();
    }

    @Override
    public DialogBuilder g(Drawable drawable) {
        super.F(drawable);
        return this;
    }

    public DialogBuilder withMessageRes(int resId) {
        super.G(resId);
        return this;
    }

    @Override
    public DialogBuilder i(CharSequence charSequence) {
        super.H(charSequence);
        return this;
    }

    @Override
    public DialogBuilder j(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener) {
        // Items and checked flags are passed through as given. Their lengths are not checked here.
        super.I(items, checkedItems, onMultiChoiceClickListener);
        return this;
    }

    public DialogBuilder withPositiveButtonRes(int resId, DialogInterface.OnClickListener onClickListener) {
        super.J(resId, onClickListener);
        return this;
    }

    @Override
    public DialogBuilder l(CharSequence charSequence, DialogInterface.OnClickListener onClickListener) {
        super.K(charSequence, onClickListener);
        return this;
    }

    public DialogBuilder withNegativeButtonRes(int resId, DialogInterface.OnClickListener onClickListener) {
        super.L(resId, onClickListener);
        return this;
    }

    public DialogBuilder withNeutralButton(CharSequence charSequence, DialogInterface.OnClickListener onClickListener) {
        super.M(charSequence, onClickListener);
        return this;
    }

    public DialogBuilder withOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        super.N(onDismissListener);
        return this;
    }

    @Override
    public DialogBuilder p(DialogInterface.OnKeyListener onKeyListener) {
        super.O(onKeyListener);
        return this;
    }

    public DialogBuilder withNeutralButtonRes(int resId, DialogInterface.OnClickListener onClickListener) {
        super.P(resId, onClickListener);
        return this;
    }

    @Override
    public DialogBuilder r(CharSequence charSequence, DialogInterface.OnClickListener onClickListener) {
        super.Q(charSequence, onClickListener);
        return this;
    }

    @Override
    public DialogBuilder s(ListAdapter listAdapter, int checkedItem, DialogInterface.OnClickListener onClickListener) {
        super.R(listAdapter, checkedItem, onClickListener);
        return this;
    }

    @Override
    public DialogBuilder t(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener onClickListener) {
        super.S(items, checkedItem, onClickListener);
        return this;
    }

    public DialogBuilder withTitleRes(int resId) {
        super.T(resId);
        return this;
    }

    @Override
    public DialogBuilder v(CharSequence charSequence) {
        super.U(charSequence);
        return this;
    }

    @Override
    public DialogBuilder w(View view) {
        super.V(view);
        return this;
    }
}
