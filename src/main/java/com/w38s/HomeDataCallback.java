/*
 * Applies the reply to the home screen's batched request. It saves config and fills the drawer
 * header, notification badge, top and bottom menus, popup, cached account fields, balance item,
 * drawer entries and payments, in that order. Then it either shows the privacy policy for
 * acceptance or, when the balance is positive, asks for an in-app review. It writes straight into
 * HomeActivity fields, so it relies on onCreate having set them. A JSONException stops at the
 * failing step and keeps the earlier ones.
 */
package com.w38s;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.vmd.vandopulsa.R;

import org.json.JSONException;
import org.json.JSONObject;

import util.ApiClient;
import util.BottomMenuHelper;

class HomeDataCallback implements ApiClient.ApiCallback {
    final HomeActivity activity;
    final Toolbar toolbar;
    final BottomNavigationView topNav, bottomNav;

    private static void onVoidResult(Void unused) {

    }

    /**
     * Asks Play for the review flow with the info fetched before; the success result carries
     * nothing and is ignored.
     */
    private void launchReview(ReviewManager reviewManager, ReviewInfo reviewInfo) {
        reviewManager.launchReviewFlow(activity, reviewInfo).addOnSuccessListener(unused -> onVoidResult(unused));
    }

    @Override
    public void onSuccess(String response) {
        try {
            JSONObject apiResponse = new JSONObject(response);
            boolean success = apiResponse.getBoolean("success");
            if (success) {
                activity.appConfig.saveConfig(apiResponse);

                // The account results are required. If they are missing, nothing after saveConfig
                // is applied.
                JSONObject account = apiResponse.getJSONObject("account").getJSONObject("results");
                activity.navHeaderName.setText(account.getString("name"));
                activity.navHeaderEmail.setText(account.getString("phone"));

                if (apiResponse.has("unread_notification_count")) {
                    int count = apiResponse.getJSONObject("unread_notification_count").getInt("result");
                    // The badge appears only for a non-zero count, and an existing badge is never
                    // cleared here. The badge holds up to 3 characters.
                    if (count != 0) {
                        BadgeDrawable badge = topNav.getOrCreateBadge(R.id.navt_notifikasi);
                        badge.setMaxCharacterCount(3);
                        badge.setNumber(count);
                    }
                }

                // A successful menu is cached and applied at once. Any other reply removes the
                // cached copy, so the next onCreate starts with the default layout.
                if (apiResponse.has("top_menu") && apiResponse.getJSONObject("top_menu").getBoolean("success")) {
                    JSONObject customTopMenu = apiResponse.getJSONObject("top_menu").getJSONObject("results");
                    activity.appConfig.getPrefs().edit().putString("custom_top_menu", customTopMenu.toString()).apply();
                    activity.buildTopMenu(customTopMenu);
                    activity.showTopMenu();
                } else {
                    activity.appConfig.getPrefs().edit().remove("custom_top_menu").apply();
                }

                if (apiResponse.has("bottom_menu") && apiResponse.getJSONObject("bottom_menu").getBoolean("success")) {
                    JSONObject customBottomMenu = apiResponse.getJSONObject("bottom_menu").getJSONObject("results");
                    activity.appConfig.getPrefs().edit().putString("custom_bottom_menu", customBottomMenu.toString()).apply();
                    BottomMenuHelper.buildMenu(activity.context, bottomNav, customBottomMenu);
                } else {
                    activity.appConfig.getPrefs().edit().remove("custom_bottom_menu").apply();
                }

                // The popup key may hold a non-object value, so its type is checked before it is
                // read.
                if (apiResponse.has("popup")
                        && apiResponse.get("popup") instanceof JSONObject
                        && apiResponse.getJSONObject("popup").getBoolean("success")) {
                    activity.showPopup(apiResponse.getJSONObject("popup").getJSONObject("results"));
                }

                // These values become the placeholders that onCreate shows on the next start,
                // before this reply arrives.
                activity.appConfig.getPrefs().edit()
                        .putString("balance_str", account.getString("balance_str"))
                        .putString("user_name", account.getString("name"))
                        .putString("user_email", account.getString("email"))
                        .putString("user_phone", account.getString("phone"))
                        .apply();

                MenuItem balance = activity.topNavMenu.findItem(R.id.navt_saldo);
                balance.setTitle(account.getString("balance_str"));
                activity.styleMenuItem(balance);

                // With override true, the drawer is cleared and rebuilt; otherwise the entries are
                // appended to the built-in ones.
                if (apiResponse.has("navigation_menu") && apiResponse.getJSONObject("navigation_menu").getBoolean("success")) {
                    boolean override = apiResponse.getJSONObject("navigation_menu").has("override") && apiResponse.getJSONObject("navigation_menu").getBoolean("override");
                    if (override) {
                        activity.buildOverrideNavigationMenu(apiResponse.getJSONObject("navigation_menu").getJSONArray("results"));
                    } else {
                        activity.buildNavigationMenu(apiResponse.getJSONObject("navigation_menu").getJSONArray("results"));
                    }
                }

                // The payments results are required. If they are missing, the policy and review
                // steps below are skipped.
                activity.appConfig.savePayments(apiResponse.getJSONObject("payments").getJSONArray("results"));

                // The policy is present only while acceptance is pending and is shown with accept
                // and decline buttons. A review is requested only when no policy was shown and the
                // balance is above zero.
                if (apiResponse.has("privacy_policy")) {
                    activity.showPrivacyPolicy(apiResponse.getJSONObject("privacy_policy").getString("content"), true);
                } else if (account.getLong("balance") > 0) {
                    ReviewManager reviewManager = ReviewManagerFactory.create(activity);
                    reviewManager.requestReviewFlow().addOnSuccessListener(reviewInfo -> launchReview(reviewManager, reviewInfo));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String errorMessage) {

    }

    HomeDataCallback(HomeActivity homeActivity, Toolbar toolbar, BottomNavigationView topNavigationView, BottomNavigationView bottomNavigationView) {
        activity = homeActivity;
        this.toolbar = toolbar;
        topNav = topNavigationView;
        bottomNav = bottomNavigationView;
    }
}
