/*
 * Routes navigation menu clicks to their screens and opens products. A product with a link opens
 * that link through ConfigStore; a product without one opens the order screen with its id.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;

import com.vmd.vandopulsa.R;
import com.w38s.BalanceActivity;
import com.w38s.HomeActivity;
import com.w38s.NotificationsActivity;

import app.model.ConfigStore;
import app.model.Product;

public class MenuHelper {

    public static void handleMenuItem(Context context, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.navb_home) {
            // CLEAR_TOP with SINGLE_TOP returns to a Home already in the task and drops the
            // screens above it, instead of stacking a new Home.
            context.startActivity(new Intent(context, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } else if (id == R.id.navt_saldo) {
            context.startActivity(new Intent(context, BalanceActivity.class));
        } else if (id == R.id.navt_notifikasi) {
            context.startActivity(new Intent(context, NotificationsActivity.class));
        }
    }

    /**
     * Same as openProduct.
     */
    public static void performAction(Activity activity, boolean showIcons, Product product) {
        openProduct(activity, showIcons, product);
    }

    /**
     * Same as openProduct.
     */
    public static void openProductDetail(Activity activity, boolean showIcons, Product product, boolean isProductDetail) {
        openProduct(activity, showIcons, product);
    }

    public static void openProduct(Activity activity, boolean showIcons, Product product) {
        ConfigStore config = ConfigStore.getInstance(activity);
        // A null or empty link counts as no link and leads to the order intent with "product_id".
        if (TextUtils.isEmpty(product.getLink())) {
            activity.startActivity(config.createOrderIntent().putExtra("product_id", product.getId()));
        } else {
            config.openLink(product.getLink());
        }
    }
}
