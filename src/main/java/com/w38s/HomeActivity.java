/*
 * Builds and runs the home screen. Drawer, bottom and top menus are first drawn from values cached
 * in preferences, then one batched API request fetches account, menus, popup and config, and
 * HomeDataCallback applies the reply. The main page is a JSON array of sections: banner, category,
 * text marquee, product list and webview. Cached sections render only after the top card has a
 * measured width, because banner sizes are clamped to it; otherwise loadMainPage fetches and
 * caches them. Each product section sends its own voucher request, and onResume re-fetches config
 * and restarts the activity when the category mode has changed.
 */
package com.w38s;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.vmd.vandopulsa.R;
import com.w38s.carouselview.CarouselView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import adapter.CategoryAdapter;
import app.adapter.HorizontalProductAdapter;
import app.adapter.MenuAdapter;
import app.adapter.ProductListAdapter;
import carousel.CarouselOffset;
import carousel.IndicatorAnimationType;
import app.checkout.BottomSheetMenuDialog;
import app.checkout.DialogBuilder;
import app.checkout.SessionErrorDialog;
import app.checkout.UrlOpener;
import app.checkout.OrderCheckout;
import loading.LoadingDialog;
import model.Banner;
import app.model.ConfigStore;
import app.model.Product;
import app.model.Voucher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ApiClient;
import util.BottomMenuHelper;
import util.MenuHelper;
import utils.ToastHelper;

public class HomeActivity extends ContactPickerActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Marker copied into permissionRequestState when onCreate launches the notification permission
     * request. handlePermissionResult acts only while the two values match.
     */
    static int permissionRequestCode;
    /**
     * Cap on product ids sent per product-section voucher request. List sections show a view-more
     * button beyond it, and horizontal sections pass it to the adapter as its threshold.
     */
    final int maxPreviewItems = 10;
    /**
     * Pixel width of the visible top card, recorded once by the global layout listener in
     * onCreate. createBannerView shrinks any banner wider than this, so sections must render only
     * after it is set.
     */
    long topMenuWidth;
    ApiClient apiClient;
    ActivityResultLauncher permissionLauncher;
    /**
     * Product objects from the cached config. addCategorySection copies them when a category
     * section has no contents of its own.
     */
    ArrayList categoryItems;
    TextView navHeaderName, navHeaderEmail;
    /**
     * Widths measured from the shimmer and frame of the first horizontal product section that lays
     * out. They are stored on the activity, so every later section reuses them. toggleImages does
     * nothing until both are non-zero.
     */
    int shimmerWidth, frameWidth;
    /**
     * Read once from appConfig in onCreate. The toggle methods write the new preference to
     * appConfig and not to these fields.
     */
    boolean imagesShown, showImageToggle;
    /**
     * Product layout name. "grid" together with shown images makes horizontal items use
     * frameWidth; any other combination uses shimmerWidth.
     */
    String viewMode;
    /**
     * Set by the first back press and cleared by resetExitFlag 2000 ms later. A second press
     * inside that window exits the app.
     */
    boolean exitPending = false;
    /**
     * -1 until onCreate launches the notification permission request.
     */
    int permissionRequestState = -1;
    /**
     * Kept as fields because HomeDataCallback updates the balance item and rebuilds the drawer
     * after the batch reply arrives.
     */
    Menu topNavMenu, drawerMenu;
    /**
     * True once the combined default-category sections have rendered. Once a category entry has
     * rendered, loadConfig compares the server's "xproducts.show" flag with it to decide whether
     * the page is stale.
     */
    boolean categoriesLoaded = false;
    /**
     * Set whenever a "category" section renders, in either mode. loadConfig compares modes only
     * when this is true, so pages without a category section are never restarted for it.
     */
    boolean categoryRendered = false;

    /**
     * An open drawer is closed first. Otherwise leaving needs two presses within 2000 ms: the
     * first press sets exitPending, shows the hint and schedules resetExitFlag.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (exitPending) {
                ExitActivity.exitApp(context);
                return;
            }
            exitPending = true;
            Toast.makeText(this, getString(R.string.click2exit), 2000).show();
            new Handler().postDelayed(this::resetExitFlag, 2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        overridePendingTransition(0, 0);

        // The launcher has to be registered while the activity is being created.
        // handlePermissionResult receives the map of permission name to granted flag.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> handlePermissionResult(result));
        // POST_NOTIFICATIONS is a runtime permission only from API 33. It is requested here only
        // if not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!appConfig.hasPermissions(Manifest.permission.POST_NOTIFICATIONS)) {
                permissionRequestState = permissionRequestCode;
                permissionLauncher.launch(new String[]{Manifest.permission.POST_NOTIFICATIONS});
            }
        }

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // A pull waits one second (scheduleRefresh) and then restarts the whole activity instead
        // of reloading the sections in place.
        swipeRefreshLayout.setOnRefreshListener(() -> scheduleRefresh(swipeRefreshLayout));

        // In dark theme the configured colour is ignored and the background is transparent. A null
        // colour leaves the layout's own background.
        String backgroundColor = appConfig.getMainPageBgColor();
        if (backgroundColor != null) {
            if (!appConfig.isDarkTheme()) {
                swipeRefreshLayout.setBackgroundColor(Color.parseColor(backgroundColor));
            } else {
                swipeRefreshLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // Snapshots of the cached config, taken before any network reply. loadMainPage and the
        // batch callback later overwrite the stored config, but not these fields.
        categoryItems = appConfig.getProducts();
        viewMode = appConfig.getProductLayout();
        imagesShown = appConfig.showProductImage();
        showImageToggle = appConfig.showProductImageButton();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Links the toolbar's navigation button to the drawer. syncState draws the icon for the
        // current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu drawerNavMenu = navigationView.getMenu();
        // Config flags default to false, so the testimonial entry, the sidebar button and the
        // bottom bar show unless the server asks to hide them.
        boolean hideTestimonial = (boolean) appConfig.getConfig("hide_testimonial", false);
        drawerNavMenu.findItem(R.id.navd_testimonial).setVisible(!hideTestimonial);
        navigationView.setNavigationItemSelectedListener(this);
        drawerMenu = navigationView.getMenu();
        for (int i = 0; i < drawerMenu.size(); i++) {
            MenuItem item = drawerMenu.getItem(i);
            styleMenuItem(item);
        }

        boolean hideSidebarMenu = (boolean) appConfig.getConfig("hide_sidebar_menu", false);
        // Removing the navigation icon hides the toolbar button the drawer toggle installed.
        if (hideSidebarMenu) toolbar.setNavigationIcon(null);

        BottomNavigationView bottomNavigation = findViewById(R.id.navigation_bottom);
        boolean hideBottomMenu = (boolean) appConfig.getConfig("hide_bottom_menu", false);
        if (!hideBottomMenu) {
            Menu bottomMenu = bottomNavigation.getMenu();
            // A bottom menu cached from an earlier reply is rebuilt before any network call. If
            // parsing fails, the stack trace is printed and the default menu stays.
            if (appConfig.getPrefs().getString("custom_bottom_menu", null) != null) {
                try {
                    JSONObject customBottomMenu = new JSONObject(appConfig.getPrefs().getString("custom_bottom_menu", "{}"));
                    BottomMenuHelper.buildMenu(context, bottomNavigation, customBottomMenu);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            bottomMenu.findItem(R.id.navb_home).setChecked(true);
            for (int i = 0; i < bottomMenu.size(); i++) {
                MenuItem item = bottomMenu.getItem(i);
                styleMenuItem(item);
            }
        } else {
            bottomNavigation.setVisibility(GONE);
        }

        View headerView = navigationView.getHeaderView(0);
        navHeaderName = headerView.findViewById(R.id.navHeaderName);
        navHeaderEmail = headerView.findViewById(R.id.navHeaderEmail);

        BottomNavigationView topNavigationView = findViewById(R.id.navigation_top);
        // getIdentifier returns 0 when no drawable named custom_top_menu_1 exists. If one does
        // exist, the icon tint is cleared so the custom icons keep their own colours.
        boolean hasCustomBgIcon = getResources().getIdentifier("custom_top_menu_1", "drawable", getPackageName()) != 0;
        if (hasCustomBgIcon) {
            topNavigationView.setItemIconTintList(null);
        }
        topNavMenu = topNavigationView.getMenu();
        // onResume checks navt_hidden again each time the screen returns.
        topNavMenu.findItem(R.id.navt_hidden).setChecked(true);
        // Balance, name and email come from preferences written by the previous batch reply. Until
        // the new reply arrives, the dot3 placeholder shows when nothing is cached.
        topNavMenu.findItem(R.id.navt_saldo).setTitle(appConfig.getPrefs().getString("balance_str", getString(R.string.dot3)));
        navHeaderName.setText(appConfig.getPrefs().getString("user_name", getString(R.string.dot3)));
        navHeaderEmail.setText(appConfig.getPrefs().getString("user_email", getString(R.string.dot3)));
        for (int i = 0; i < topNavMenu.size(); i++) {
            MenuItem item = topNavMenu.getItem(i);
            styleMenuItem(item);
        }

        // topMenuSet becomes true only when the cached top menu parses and buildTopMenu completes.
        // Any JSONException, for example a missing key, falls back to the default top layout.
        boolean topMenuSet = false;
        if (appConfig.getPrefs().getString("custom_top_menu", null) != null) {
            try {
                JSONObject customTopMenu = new JSONObject(appConfig.getPrefs().getString("custom_top_menu", "{}"));
                buildTopMenu(customTopMenu);
                showTopMenu();
                topMenuSet = true;
            } catch (JSONException ignored) {
            }
        }
        if (!topMenuSet) showDefaultTopLayout();

        // Indexed request keys make up one batched call. privacy_policy is asked for only while
        // show_privacy_policy is true; onPolicyAgree writes false there once the user accepts.
        Map<String, String> params = appConfig.buildRequestParams();
        apiClient = new ApiClient(this);
        params.put("requests[0]", "account");
        params.put("requests[1]", "navigation_menu");
        params.put("requests[2]", "unread_notification_count");
        params.put("requests[3]", "payments");
        params.put("requests[4]", "popup");
        if (appConfig.getPrefs().getBoolean("show_privacy_policy", true))
            params.put("requests[5]", "privacy_policy");
        params.put("requests[7]", "top_menu");
        params.put("requests[8]", "bottom_menu");
        params.put("requests[9]", "config");
        // The reply is handled by HomeDataCallback, which writes back into this activity's fields
        // and views.
        apiClient.request(appConfig.buildApiUrl("get"), params, new HomeDataCallback(this, toolbar, topNavigationView, bottomNavigation));

        // Without a cached top menu the default top card is the one shown; both have the same width.
        MaterialCardView topMenuCardView = findViewById(topMenuSet ? R.id.topMenuCardView : R.id.cardView);
        // Runs on each layout pass until the card has a non-zero width, then unregisters itself so
        // it runs once. It records the width and renders the cached sections. An empty cache, or
        // any JSONException while parsing or rendering, falls through to loadMainPage.
        topMenuCardView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (topMenuCardView.getWidth() != 0) {
                    topMenuCardView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    topMenuWidth = topMenuCardView.getWidth();
                    try {
                        String mainPageString = appConfig.getMainPage();
                        LinearLayout pagesLayout = findViewById(R.id.pages);
                        JSONArray pages = new JSONArray(mainPageString);
                        if (pages.length() == 0) {
                            loadMainPage();
                        } else {
                            renderSections(pagesLayout, pages);
                        }
                    } catch (JSONException e) {
                        loadMainPage();
                    }
                }
            }
        });
        // Requests a layout pass so the listener above gets a measured card.
        topMenuCardView.requestLayout();

        // Only one launch extra is handled, in the order webview, popup_webview, popup,
        // share_message. Each is removed after use because refreshActivity and loadConfig restart
        // with this same intent; left in place, the restart would repeat the action.
        if (getIntent().hasExtra("webview")) {
            appConfig.openLink(getIntent().getStringExtra("webview"));
            getIntent().removeExtra("webview");
        } else if (getIntent().hasExtra("popup_webview")) {
            showWebviewPopup(getIntent().getStringExtra("popup_webview"));
            getIntent().removeExtra("popup_webview");
        } else if (getIntent().hasExtra("popup")) {
            try {
                String popupData = getIntent().getStringExtra("popup");
                if (popupData != null) showPopup(new JSONObject(popupData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            getIntent().removeExtra("popup");
        } else if (getIntent().hasExtra("share_message")) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("share_message"));
            sendIntent.setType("text/plain");
            // The chooser title is null when share_title is absent.
            Intent shareIntent = Intent.createChooser(sendIntent, getIntent().hasExtra("share_title") ? getIntent().getStringExtra("share_title") : null);
            getIntent().removeExtra("share_message");
            if (getIntent().hasExtra("share_title")) getIntent().removeExtra("share_title");
            startActivity(shareIntent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadConfig runs on every resume, including the first one right after onCreate, so a
        // change in category mode on the server is caught when the user comes back.
        topNavMenu.findItem(R.id.navt_hidden).setChecked(true);
        loadConfig();
    }

    /**
     * The home item is ignored because this screen is already home. Every other bottom item is
     * passed to MenuHelper.
     */
    public void menuClickListener(MenuItem item) {
        if (item.getItemId() != R.id.navb_home) {
            MenuHelper.handleMenuItem(this, item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Maps the fixed drawer entries to their screens. The privacy entry fetches the policy
     * instead. Every path closes the drawer and returns true. Entries added at runtime have their
     * own click listeners that return true, which consumes the click before it reaches here.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();
        if (id == R.id.navd_profile) {
            intent = new Intent(this, AccountActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_testimonial) {
            intent = new Intent(this, TestimonialActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_blog) {
            intent = new Intent(this, BlogActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_tos) {
            intent = new Intent(this, TosActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_privacy) {
            loadPrivacyPolicy();
        } else if (id == R.id.navd_faq) {
            intent = new Intent(this, FaqActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_contact_us) {
            intent = new Intent(this, ContactUsActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_transaction) {
            intent = new Intent(this, TransactionsActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_balance) {
            intent = new Intent(this, BalanceActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_notification) {
            intent = new Intent(this, NotificationsActivity.class);
            startActivity(intent);
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Appends server-supplied entries to the existing drawer, so each call adds them again. An
     * entry whose label equals the localised contact_us text does not get a new item; its URL is
     * attached to the built-in contact item. A JSONException stops the loop and keeps the entries
     * already added.
     */
    final void buildNavigationMenu(JSONArray menuItems) {
        if (menuItems.length() > 0) {
            try {
                BottomMenuHelper bottomMenuHelper = new BottomMenuHelper(context);
                for (int i = 0; i < menuItems.length(); i++) {
                    JSONObject item = menuItems.getJSONObject(i);
                    String url = item.getString("url");
                    String label = item.getString("label");
                    if (label.equals(getString(R.string.contact_us))) {
                        MenuItem contactUs = drawerMenu.findItem(R.id.navd_contact_us);
                        contactUs.setOnMenuItemClickListener(item_ -> this.onContactItemClicked(url, item_));
                        styleMenuItem(contactUs);
                    } else {
                        MenuItem menuItem = drawerMenu.add(label);
                        menuItem.setIcon(bottomMenuHelper.getIcon(label));
                        menuItem.setOnMenuItemClickListener(item_ -> this.onDrawerMenuItemClicked(url, item_));
                        styleMenuItem(menuItem);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs keys icon, text (an array), button (an object with text) and menu. span_count defaults
     * to 4, and flash_info is optional. A missing required key throws part way through, with the
     * views above it already changed, and the caller decides the fallback.
     */
    final void buildTopMenu(JSONObject data) throws JSONException {
        Picasso.get()
                .load(appConfig.appendThemeParam(data.getString("icon")))
                .into((ImageView) findViewById(R.id.topMenuIcon));
        TextView topMenuText1 = findViewById(R.id.topMenuText1);
        TextView topMenuText2 = findViewById(R.id.topMenuText2);
        // Text lines show only when the array has exactly two entries, and each one only if
        // non-empty. Any other length hides both lines.
        if (data.getJSONArray("text").length() == 2) {
            if (!data.getJSONArray("text").getString(0).isEmpty()) {
                topMenuText1.setText(data.getJSONArray("text").getString(0));
                topMenuText1.setVisibility(VISIBLE);
            } else {
                topMenuText1.setVisibility(GONE);
            }
            if (!data.getJSONArray("text").getString(1).isEmpty()) {
                topMenuText2.setText(data.getJSONArray("text").getString(1));
                topMenuText2.setVisibility(VISIBLE);
            } else {
                topMenuText2.setVisibility(GONE);
            }
        } else {
            topMenuText1.setVisibility(GONE);
            topMenuText2.setVisibility(GONE);
        }
        MaterialButton topMenuButton = findViewById(R.id.topMenuButton);
        // The button appears only with non-empty text. Its URL is read when clicked, in
        // openTopMenuButton.
        if (!data.getJSONObject("button").getString("text").isEmpty()) {
            topMenuButton.setText(data.getJSONObject("button").getString("text"));
            topMenuButton.setVisibility(VISIBLE);
            topMenuButton.setOnClickListener(v -> openTopMenuButton(data, v));
        } else {
            topMenuButton.setVisibility(GONE);
        }
        RecyclerView recyclerView = findViewById(R.id.topMenuMenu);
        int spanCount = data.has("span_count") ? data.getInt("span_count") : 4;
        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        MenuAdapter menuAdapter = new MenuAdapter("grid", spanCount, appConfig.isDarkTheme());
        menuAdapter.setOnItemClickListener(this::onTopMenuItemClick);
        recyclerView.setAdapter(menuAdapter);
        // Each menu entry is parsed into a Product and shown in a grid of spanCount columns. A
        // click opens it through MenuHelper.openProduct.
        JSONArray menusArray = data.getJSONArray("menu");
        for (int i = 0; i < menusArray.length(); i++)
            menuAdapter.addItem(Product.parse(menusArray.getJSONObject(i)));
        if (data.has("flash_info")) {
            JSONObject flashInfo = data.getJSONObject("flash_info");
            TextView topMenuInfo = findViewById(R.id.topMenuInfo);
            String infoIcon = flashInfo.getString("icon");
            String title = flashInfo.getString("title");
            String message = flashInfo.getString("message");
            String text = flashInfo.getJSONObject("button").getString("text");
            String url = flashInfo.getJSONObject("button").getString("url");
            // Bold title, four non-breaking spaces, then the italic message, all on one line. For
            // example, title "Info" and message "Promo" give a single scrolling line "Info
            // Promo".
            String finalText = "<b>" + title + "</b>&nbsp;&nbsp;&nbsp;&nbsp;<i>" + message + "</i>";
            // The Html.fromHtml overload with flags exists from API 24; older releases use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                topMenuInfo.setText(Html.fromHtml(finalText, Html.FROM_HTML_MODE_LEGACY));
            } else {
                topMenuInfo.setText(Html.fromHtml(finalText));
            }
            // A TextView set to marquee ellipsizing scrolls only while it is selected.
            topMenuInfo.setSelected(true);
            if (!infoIcon.isEmpty()) {
                Picasso.get()
                        .load(appConfig.appendThemeParam(infoIcon))
                        .into((ImageView) findViewById(R.id.topMenuInfoIcon));
            }
            // A tap opens the same info popup with the icon, title, message and button that were
            // read here.
            findViewById(R.id.topMenuInfoLayout).setOnClickListener(v -> showInfoPopup(infoIcon, title, message, text, url, v));
        } else {
            findViewById(R.id.topMenuInfoDivider).setVisibility(GONE);
            findViewById(R.id.topMenuInfoLayout).setVisibility(GONE);
        }
    }

    private void showWebviewPopup(String data) {
        new UrlOpener(this).showUrl(data);
    }

    /**
     * The popup JSON needs icon, title, message and a button object with text and url. There is no
     * source view to pass.
     */
    final void showPopup(JSONObject data) throws JSONException {
        showInfoPopup(data.getString("icon"), data.getString("title"), data.getString("message"), data.getJSONObject("button").getString("text"), data.getJSONObject("button").getString("url"), null);
    }

    /**
     * Renders every default category as its own section, with up to 32 visible items, circle icons
     * and product-detail opening. The categoriesLoaded guard keeps a second category section from
     * adding them again. The flag is set only after the loop, so an exception part way leaves it
     * false.
     */
    private void addCategorySections(LinearLayout parent) throws JSONException {
        if (!categoriesLoaded) {
            JSONArray categories = appConfig.getDefaultCategories();
            for (int i = 0; i < categories.length(); i++) {
                ArrayList productItems = Product.parseList(categories.getJSONObject(i).getJSONArray("contents"));
                View itemView = createCategoryView(categories.getJSONObject(i).getString("title"), null, productItems, 32, true, true);
                parent.addView(itemView);
            }
        }
        categoriesLoaded = true;
    }

    /**
     * Dispatches on each section's "id"; unknown ids are skipped. Any JSONException aborts the
     * remaining sections. From onCreate's listener that leads to loadMainPage, and from
     * loadMainPage it leads to an error dialog.
     */
    private void renderSections(LinearLayout parent, JSONArray pages) throws JSONException {
        for (int i = 0; i < pages.length(); i++) {
            View itemView;
            JSONObject pageObject = pages.getJSONObject(i);
            String pageType = pageObject.getString("id");
            switch (pageType) {
                // Banners with an empty data array add nothing. Each banner needs image and url,
                // and config is optional.
                case "banner":
                    JSONArray bannerArray = pageObject.getJSONArray("data");
                    if (bannerArray.length() > 0) {
                        ArrayList banners = new ArrayList();
                        for (int j = 0; j < bannerArray.length(); j++) {
                            Banner banner = new Banner();
                            banner.setImage(bannerArray.getJSONObject(j).getString("image"));
                            banner.setUrl(bannerArray.getJSONObject(j).getString("url"));
                            banners.add(banner);
                        }
                        JSONObject config = pageObject.has("config") ? pageObject.getJSONObject("config") : new JSONObject();
                        itemView = createBannerView(banners, config);
                        parent.addView(itemView);
                    }
                    break;
                case "category":
                    // When xproducts.show is present it picks the mode. When it is absent, the
                    // combined default-category mode is used only for the user "demo", ignoring
                    // case.
                    JSONObject xproducts = (JSONObject) appConfig.getConfig("xproducts", new JSONObject());
                    boolean showAllCategories = xproducts.has("show") ? xproducts.getBoolean("show") : appConfig.getUsername().equalsIgnoreCase("demo");
                    categoryRendered = true;
                    if (showAllCategories) {
                        addCategorySections(parent);
                    } else {
                        addCategorySection(parent, pageObject);
                    }
                    break;
                case "text_marquee":
                    JSONObject textMarqueeConfig = pageObject.has("config") ? pageObject.getJSONObject("config") : new JSONObject();
                    itemView = createTextMarqueeView(pageObject.getString("text"), textMarqueeConfig);
                    parent.addView(itemView);
                    break;
                case "product":
                    // Product sections are skipped for the "demo" user. The data array holds
                    // integer product ids, and an empty array adds nothing.
                    if (!appConfig.getUsername().equalsIgnoreCase("demo")) {
                        JSONArray productList = pageObject.getJSONArray("data");
                        if (productList.length() > 0) {
                            List productIds = new ArrayList();
                            for (int j = 0; j < productList.length(); j++)
                                productIds.add(j, productList.getInt(j));
                            // Any orientation other than "horizontal" gives the vertical list with
                            // a view-more button.
                            boolean isHorizontal = pageObject.getString("orientation").equals("horizontal");
                            String sectionTitle = pageObject.getString("title");
                            itemView = isHorizontal ?
                                    createHorizontalProductView(sectionTitle, productIds) :
                                    createProductView(sectionTitle, productIds);
                            parent.addView(itemView);
                        }
                    }
                    break;
                case "webview":
                    itemView = createWebView(pageObject.getString("data"));
                    parent.addView(itemView);
                    break;
            }
        }
    }

    /**
     * Renders one category section. The "data" key must exist because get throws without it. When
     * it is an object, max_visible and circle_icon are both required; otherwise they stay 0 and
     * true.
     */
    private void addCategorySection(LinearLayout parent, JSONObject pageObject) throws JSONException {
        String title = pageObject.has("title") ? pageObject.getString("title") : getString(R.string.category);
        ArrayList productItems;
        JSONArray moreData = null;
        int max_visible = 0;
        boolean circle_icon = true;
        if (pageObject.get("data") instanceof JSONObject) {
            JSONObject data = pageObject.getJSONObject("data");
            max_visible = data.getInt("max_visible");
            circle_icon = data.getBoolean("circle_icon");
        }
        // Non-empty contents are used as given, along with an optional "more" array of label and
        // URL. Without contents, the cached categories are copied with name, image and price and
        // an empty description, and no more button.
        if (pageObject.has("contents") && pageObject.getJSONArray("contents").length() > 0) {
            if (pageObject.has("more")) moreData = pageObject.getJSONArray("more");
            productItems = Product.parseList(pageObject.getJSONArray("contents"));
        } else {
            productItems = new ArrayList();
            for (Product category : (ArrayList<Product>) categoryItems) {
                Product product = new Product();
                product.setName(category.getName());
                product.setImageUrl(category.getImageUrl());
                product.setPrice(category.getPrice());
                product.setDescription("");
                productItems.add(product);
            }
        }
        View categoryView = createCategoryView(title, moreData, productItems, max_visible, circle_icon, false);
        parent.addView(categoryView);
    }

    /**
     * Missing config keys are filled with defaults, which changes the caller's object: 280×120 dp,
     * left offset, no auto play or scaling, indicator hidden, first item. Width and height are in
     * dp and converted to pixels by screen density. topMenuWidth must already be measured; at 0,
     * every banner is shrunk to zero size.
     */
    private View createBannerView(ArrayList carouselItems, JSONObject config) throws JSONException {
        if (!config.has("offset_type")) config.put("offset_type", "left");
        if (!config.has("scale_on_scroll")) config.put("scale_on_scroll", false);
        if (!config.has("auto_play")) config.put("auto_play", false);
        if (!config.has("hide_indicator")) config.put("hide_indicator", true);
        if (!config.has("current_item")) config.put("current_item", 0);
        if (!config.has("width")) config.put("width", 280);
        if (!config.has("height")) config.put("height", 120);
        float dp = context.getResources().getDisplayMetrics().density;
        int finalWidth = (int) (config.getInt("width") * dp);
        int finalHeight = (int) (config.getInt("height") * dp);
        boolean scale_on_scroll = config.getBoolean("scale_on_scroll");
        View carouselView = View.inflate(context, R.layout.home_banner_content, null);
        CarouselView carouselViewLayout = carouselView.findViewById(R.id.carouselView);
        // START alignment is used only for a non-scaling carousel whose offset_type is "left";
        // every other case is centred.
        CarouselOffset carouselOffset = (scale_on_scroll || !config.getString("offset_type").equals("left")) ? CarouselOffset.CENTER : CarouselOffset.START;
        // Wider than the available space: shrink to fit while keeping the aspect ratio
        if (finalWidth > topMenuWidth) {
            // The ratio is rounded to two decimals before the height is derived. For example, at
            // density 3 the default 280×120 dp becomes 840×360 px, with ratio 2.33. With a 720 px
            // card the banner becomes 720 px wide and (int)(720/2.33) = 309 px high.
            BigDecimal bd = new BigDecimal(String.valueOf((double) finalWidth / finalHeight));
            bd = bd.setScale(2, RoundingMode.HALF_UP);
            double ratio = bd.doubleValue();
            finalWidth = (int) topMenuWidth;
            finalHeight = (int) (topMenuWidth / ratio);
        }
        carouselViewLayout.setSize(carouselItems.size());
        carouselViewLayout.setResource(R.layout.center_carousel_item);
        carouselViewLayout.setIndicatorAnimationType(IndicatorAnimationType.THIN_WORM);
        carouselViewLayout.setCarouselOffset(carouselOffset);
        carouselViewLayout.setSpacing(0);
        carouselViewLayout.setAutoPlay(config.getBoolean("auto_play"));
        carouselViewLayout.setHideIndicator(config.getBoolean("hide_indicator"));
        carouselViewLayout.setInfinite(true);
        carouselViewLayout.setScaleOnScroll(scale_on_scroll);
        final int bannerHeight = finalHeight;
        final int bannerWidth = finalWidth;
        // The carousel calls styleBannerItem for each item view it binds, with the final pixel
        // size captured here.
        carouselViewLayout.setCarouselViewListener((view, position) -> styleBannerItem(bannerWidth, bannerHeight, scale_on_scroll, carouselOffset, carouselItems, view, position));
        carouselViewLayout.show();
        // current_item counts from 1: a value of 3 selects index 2, and 0 or a negative value
        // selects the first banner.
        carouselViewLayout.setCurrentItem(config.getInt("current_item") > 0 ? config.getInt("current_item") - 1 : 0);
        return carouselView;
    }

    /**
     * An empty title hides the whole header row (the title's parent) and the divider, so no more
     * button can show either. A more array is read as label at index 0 and URL at index 1; the
     * chip opens a link only when the URL is non-empty.
     */
    private View createCategoryView(String title, JSONArray more, ArrayList contents, int max_visible, boolean circle_icon, boolean isProductDetail) throws JSONException {
        View categoryView = View.inflate(context, R.layout.home_category_content, null);
        if (title.isEmpty()) {
            RelativeLayout header = (RelativeLayout) categoryView.findViewById(R.id.title).getParent();
            header.setVisibility(GONE);
            categoryView.findViewById(R.id.divider).setVisibility(GONE);
        } else {
            TextView titleText = categoryView.findViewById(R.id.title);
            titleText.setText(title);
            if (more != null) {
                Chip moreButton = categoryView.findViewById(R.id.more);
                moreButton.setText(more.getString(0));
                moreButton.setVisibility(VISIBLE);
                if (!more.getString(1).isEmpty()) {
                    moreButton.setOnClickListener(v -> openLinkFromArray(more, v));
                }
            }
        }
        RecyclerView categoryRecyclerView = categoryView.findViewById(R.id.recyclerView);
        CategoryAdapter categoryAdapter = new CategoryAdapter(contents, max_visible, circle_icon, false);
        // A tap opens the chosen item; isProductDetail tells MenuHelper whether it came from the
        // combined default categories. A long press lists the whole section in a bottom sheet.
        categoryAdapter.setItemListener(new CategoryAdapter.OnCategoryItemListener() {
            @Override
            public void onItemClick(int position) {
                MenuHelper.openProductDetail(HomeActivity.this, circle_icon, categoryAdapter.getItem(position), isProductDetail);
            }

            @Override
            public void onItemLongClick(int position) {
                new BottomSheetMenuDialog.Builder(HomeActivity.this, title, contents, circle_icon).create().show();
            }
        });
        // Categories always lay out four per row, whatever max_visible is.
        categoryRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        categoryRecyclerView.setItemAnimator(new DefaultItemAnimator());
        categoryRecyclerView.setAdapter(categoryAdapter);
        return categoryView;
    }

    /**
     * Horizontal product strip. A shimmer shows until the voucher reply arrives, 400 ms after
     * success. A failed request, a false success flag or a parse error hides the whole section.
     */
    private View createHorizontalProductView(String title, List items) {
        View productView = View.inflate(context, R.layout.home_product_content_horizontal, null);
        TextView titleText = productView.findViewById(R.id.title);
        titleText.setText(title);
        RecyclerView recyclerView = productView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        final ShimmerFrameLayout shimmer = productView.findViewById(R.id.shimmer);
        final FrameLayout frameLayout = productView.findViewById(R.id.frameLayout);
        final HorizontalProductAdapter adapter = new HorizontalProductAdapter(this);
        adapter.setCount(items.size());
        adapter.setThreshold(maxPreviewItems);
        // The first section to lay out with a real width stores it in shimmerWidth; later sections
        // find the field set and reuse it. The shimmer width is applied only outside
        // grid-with-images mode. notifyDataSetChanged runs only when products are already in the
        // adapter; otherwise they arrive later and use the width set here.
        shimmer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (shimmerWidth == 0) {
                    if (shimmer.getWidth() == 0) return;
                    shimmerWidth = shimmer.getWidth();
                    shimmer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (viewMode.equals("grid") && imagesShown) return;
                    adapter.setItemWidth(shimmerWidth);
                    if (0 == adapter.getItemCount()) return;
                } else {
                    shimmer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (viewMode.equals("grid") && imagesShown) return;
                    adapter.setItemWidth(shimmerWidth);
                    if (0 == adapter.getItemCount()) return;
                }
                adapter.notifyDataSetChanged();
            }
        });
        // Mirror of the shimmer listener for frameWidth. It applies the width only in grid layout
        // with images shown, so exactly one of the two listeners sets the item width.
        frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (frameWidth == 0) {
                    if (frameLayout.getWidth() == 0) return;
                    frameWidth = frameLayout.getWidth();
                    frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!viewMode.equals("grid")) return;
                    if (!imagesShown) return;
                    adapter.setItemWidth(frameWidth);
                    if (0 == adapter.getItemCount()) return;
                } else {
                    frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!viewMode.equals("grid")) return;
                    if (!imagesShown) return;
                    adapter.setItemWidth(frameWidth);
                    if (0 == adapter.getItemCount()) return;
                }
                adapter.notifyDataSetChanged();
            }
        });
        // View-more hands the title and the list's toString form, for example "[5, 9]", to
        // ProductChoicesActivity.
        adapter.setViewMoreListener(new HorizontalProductAdapter.OnViewMoreListener() {
            @Override
            public void onViewMore(int position) {
                Intent intent = new Intent(context, ProductChoicesActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("product", items.toString());
                startActivity(intent);
            }

            // A tap opens checkout for the chosen voucher with no phone or customer id filled in.
            // Both contact-pick paths write the picked phone number into the field and ignore name
            // and photo. Showing transaction details finishes this activity.
            @Override
            public void onItemClick(final int position) {
                OrderCheckout topupDialog = new OrderCheckout(HomeActivity.this);
                topupDialog.setVoucher(adapter.getProduct(position));
                topupDialog.setPhoneNumber(null);
                topupDialog.setCustomerId(null);
                topupDialog.setActionListener(new OrderCheckout.OrderActionListener() {
                    @Override
                    public void onError(String message) {
                        SessionErrorDialog.showErrorDialog(context, message, false);
                    }

                    @Override
                    public void onClearPhone(final TextInputEditText editText) {
                        ContactPickerActivity.ContactPickListener contactListener = (phoneNumber, name, photoUri) -> pickForName(editText, phoneNumber, name, photoUri);
                        setPickListener(contactListener);
                    }

                    @Override
                    public void onClearField(final TextInputEditText editText) {
                        ContactPickerActivity.ContactPickListener contactListener = (phoneNumber, name, photoUri) -> pickForPhone(editText, phoneNumber, name, photoUri);
                        setPickListener(contactListener);
                    }

                    @Override
                    public void onShowDetails(int transactionId, String responseData) {
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", transactionId);
                        if (responseData != null) intent.putExtra("data", responseData);
                        startActivity(intent);
                        finish();
                    }

                    private void pickForName(TextInputEditText editText, String phoneNumber, String name, String photoUri) {
                        setTextKeepCursor(editText, phoneNumber);
                    }

                    private void pickForPhone(TextInputEditText editText, String phoneNumber, String name, String photoUri) {
                        setTextKeepCursor(editText, phoneNumber);
                    }
                });
                topupDialog.show();
            }
        });
        recyclerView.setAdapter(adapter);
        // Without the toggle option the show/hide image button is removed.
        if (showImageToggle) {
            productView.findViewById(R.id.showHideImage).setOnClickListener(v -> toggleImages(adapter, v));
        } else {
            productView.findViewById(R.id.showHideImage).setVisibility(GONE);
        }
        // Each of the first ten ids gets a leading comma. For example, ids 5 and 9 give ",5,9",
        // and from an eleventh id on, ids are not sent.
        StringBuilder productIds = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i < maxPreviewItems) {
                productIds.append(",");
                productIds.append(items.get(i));
            }
        }
        Map<String, String> params = appConfig.buildRequestParams();
        params.put("requests[vouchers_by_id][id]", productIds.toString());
        apiClient.request(appConfig.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            // Swaps the shimmer for the list, then adds each voucher. Descriptions are collected
            // by id string and saved in one call, and only when at least one result has a
            // description.
            private void applyVouchers(RecyclerView recyclerView, ShimmerFrameLayout shimmer, String response, HorizontalProductAdapter adapter, View productView) {
                recyclerView.setVisibility(VISIBLE);
                shimmer.stopShimmer();
                shimmer.setVisibility(GONE);
                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.getBoolean("success") && responseJson.getJSONObject("vouchers_by_id").getBoolean("success")) {
                        JSONArray data = responseJson.getJSONObject("vouchers_by_id").getJSONArray("results");
                        Map<String, String> descriptions = new HashMap<>();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject product = data.getJSONObject(i);
                            if (product.has("description"))
                                descriptions.put(String.valueOf(product.getInt("id")), product.getString("description"));
                            adapter.addProduct(Voucher.fromJson(context, product));
                        }
                        if (descriptions.size() > 0) appConfig.saveVoucherDescriptions(descriptions);
                    } else {
                        productView.setVisibility(GONE);
                    }
                } catch (JSONException e) {
                    productView.setVisibility(GONE);
                }
            }

            @Override
            public void onSuccess(String response) {
                // Results are applied 400 ms after the reply, not at once.
                new Handler().postDelayed(() -> applyVouchers(recyclerView, shimmer, response, adapter, productView), 400);
            }

            @Override
            public void onError(String message) {
                shimmer.stopShimmer();
                productView.setVisibility(GONE);
            }
        });
        return productView;
    }

    /**
     * Defaults are white background and black text, filled into the caller's config. The colours
     * are applied only in light theme, so dark theme keeps the layout's own colours. The text is
     * HTML and scrolls as a single-line marquee.
     */
    private View createTextMarqueeView(String text, JSONObject config) throws JSONException {
        if (!config.has("background_color")) config.put("background_color", "#ffffff");
        if (!config.has("text_color")) config.put("text_color", "#000000");
        View marqueeView = View.inflate(context, R.layout.home_text_marquee_content, null);
        MaterialCardView materialCardLayout = marqueeView.findViewById(R.id.materialCardView);
        TextView marqueeText = marqueeView.findViewById(R.id.text);
        if (!appConfig.isDarkTheme()) {
            materialCardLayout.setCardBackgroundColor(Color.parseColor(config.getString("background_color")));
            marqueeText.setTextColor(Color.parseColor(config.getString("text_color")));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            marqueeText.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        } else {
            marqueeText.setText(Html.fromHtml(text));
        }
        marqueeText.setSelected(true);
        marqueeText.setSingleLine();
        return marqueeView;
    }

    /**
     * Vertical product list. It follows the same voucher flow as the horizontal strip, but applies
     * results as soon as they arrive. The layout manager comes from the current image preference
     * at build time.
     */
    private View createProductView(String title, List items) {
        View productView = View.inflate(context, R.layout.home_product_content, null);
        TextView titleText = productView.findViewById(R.id.title);
        titleText.setText(title);
        RecyclerView recyclerView = productView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(appConfig.createLayoutManager(appConfig.showProductImage()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        final ShimmerFrameLayout shimmer = productView.findViewById(R.id.shimmer);
        final ProductListAdapter adapter = new ProductListAdapter(this);
        adapter.setClickListener(new ProductListAdapter.OnProductClickListener() {
            @Override
            public void onItemClick(final int position) {
                OrderCheckout orderDialog = new OrderCheckout(HomeActivity.this);
                orderDialog.setVoucher(adapter.getProduct(position));
                orderDialog.setPhoneNumber(null);
                orderDialog.setCustomerId(null);
                orderDialog.setActionListener(new OrderCheckout.OrderActionListener() {
                    @Override
                    public void onError(String message) {
                        SessionErrorDialog.showErrorDialog(context, message, false);
                    }

                    @Override
                    public void onClearPhone(final TextInputEditText editText) {
                        ContactPickerActivity.ContactPickListener contactListener = (phoneNumber, name, photoUri) -> pickForName(editText, phoneNumber, name, photoUri);
                        setPickListener(contactListener);
                    }

                    @Override
                    public void onClearField(final TextInputEditText editText) {
                        ContactPickerActivity.ContactPickListener contactListener = (phoneNumber, name, photoUri) -> pickForPhone(editText, phoneNumber, name, photoUri);
                        setPickListener(contactListener);
                    }

                    @Override
                    public void onShowDetails(int transactionId, String responseData) {
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", transactionId);
                        if (responseData != null) intent.putExtra("data", responseData);
                        startActivity(intent);
                        finish();
                    }

                    private void pickForName(TextInputEditText editText, String phoneNumber, String name, String photoUri) {
                        setTextKeepCursor(editText, phoneNumber);
                    }

                    private void pickForPhone(TextInputEditText editText, String phoneNumber, String name, String photoUri) {
                        setTextKeepCursor(editText, phoneNumber);
                    }
                });
                orderDialog.show();
            }
        });
        recyclerView.setAdapter(adapter);
        if (showImageToggle) {
            productView.findViewById(R.id.showHideImage).setOnClickListener(v -> toggleImagesGrid(recyclerView, adapter, v));
        } else {
            productView.findViewById(R.id.showHideImage).setVisibility(GONE);
        }
        // Only the first ten ids are sent. When there are more, a view-more button appears whose
        // label is the view_more text with {NAME} replaced by the lowercased title, and it opens
        // the full id list.
        StringBuilder productIds = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i < maxPreviewItems) {
                productIds.append(",");
                productIds.append(items.get(i));
            }
        }
        if (items.size() > maxPreviewItems) {
            MaterialButton viewMore = productView.findViewById(R.id.viewMore);
            viewMore.setText(getString(R.string.view_more).replace("{NAME}", title.toLowerCase()));
            viewMore.setVisibility(VISIBLE);
            viewMore.setOnClickListener(v -> openProductList(title, items, v));
        }
        Map<String, String> params = appConfig.buildRequestParams();
        params.put("requests[vouchers_by_id][id]", productIds.toString());
        apiClient.request(appConfig.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                recyclerView.setVisibility(VISIBLE);
                shimmer.stopShimmer();
                shimmer.setVisibility(GONE);
                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.getBoolean("success") && responseJson.getJSONObject("vouchers_by_id").getBoolean("success")) {
                        JSONArray data = responseJson.getJSONObject("vouchers_by_id").getJSONArray("results");
                        Map<String, String> descriptions = new HashMap<>();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject product = data.getJSONObject(i);
                            if (product.has("description"))
                                descriptions.put(String.valueOf(product.getInt("id")), product.getString("description"));
                            adapter.addProduct(Voucher.fromJson(context, product));
                        }
                        if (descriptions.size() > 0) appConfig.saveVoucherDescriptions(descriptions);
                    } else {
                        productView.setVisibility(GONE);
                    }
                } catch (JSONException e) {
                    productView.setVisibility(GONE);
                }
            }

            @Override
            public void onError(String message) {
                shimmer.stopShimmer();
                productView.setVisibility(GONE);
            }
        });
        return productView;
    }

    /**
     * Embedded page section. A load or HTTP error of the page itself hides the whole section.
     * Navigation away from the start URL opens through openLink instead of inside the card.
     */
    private View createWebView(final String url) {
        View webView = View.inflate(context, R.layout.home_webview_content, null);
        WebView wvContent = webView.findViewById(R.id.webView);
        ProgressBar progressBar = webView.findViewById(R.id.progressBar);
        wvContent.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only failures of the page itself hide the section; errors in images, scripts or
                // frames inside it are ignored.
                if (request.isForMainFrame()) webView.setVisibility(GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) webView.setVisibility(GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress bar hides when any page load finishes, including one that failed.
                progressBar.setVisibility(GONE);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Only the app's own host gets the stored username and token; other hosts get
                // the default handling, which cancels.
                if (ConfigStore.stripWwwPrefix(host.toLowerCase()).equals(appConfig.getHost())) {
                    handler.proceed(appConfig.getUsername(), appConfig.getToken());
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String requestURL) {
                // The comparison ignores case and a trailing slash, so "…/Page" and "…/page/"
                // count as the same start page. The link itself is opened as it was.
                String backUrl = appConfig.toAbsoluteUrl(url).toLowerCase();
                if (!backUrl.endsWith("/")) backUrl += "/";
                String comparedUrl = requestURL;
                if (!comparedUrl.endsWith("/")) comparedUrl += "/";
                if (comparedUrl.toLowerCase().equals(backUrl)) return false;
                appConfig.openLink(requestURL);
                return true;
            }
        });
        // The auto-login URL is what loads. shouldOverrideUrlLoading still compares against the
        // plain section URL made absolute.
        appConfig.configureWebView(this, wvContent);
        wvContent.loadUrl(appConfig.buildAutoLoginUrl(url));
        return webView;
    }

    /**
     * Re-fetches config and saves it. If a category section rendered and the server's show flag
     * now differs from the mode used, the activity restarts with the same intent. For example,
     * combined mode rendered (categoriesLoaded true) and a reply with show false gives a restart;
     * with show true nothing happens. Errors are ignored.
     */
    private void loadConfig() {
        Map<String, String> params = appConfig.buildRequestParams();
        params.put("requests[0]", "config");
        apiClient.request(appConfig.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject apiResponse = new JSONObject(response);
                    boolean success = apiResponse.getBoolean("success");
                    if (success) {
                        appConfig.saveConfig(apiResponse);
                        JSONObject xproducts = (JSONObject) appConfig.getConfig("xproducts", new JSONObject());
                        // Restart when the category mode no longer matches the rendered page
                        if (categoryRendered && xproducts.has("show") && xproducts.getBoolean("show") != categoriesLoaded) {
                            startActivity(getIntent().putExtra("animation", "none"));
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message) {

            }
        });
    }

    /**
     * Fetches the products, main page and both menus behind a non-cancellable loading dialog. It
     * runs when no main page is cached or the cache cannot be used. On success it caches
     * everything, so the next onCreate renders from the cache without this request.
     */
    private void loadMainPage() {
        final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        Map<String, String> params = appConfig.buildRequestParams();
        params.put("requests[0]", "products");
        params.put("requests[1]", "main_page");
        params.put("requests[2]", "top_menu");
        params.put("requests[3]", "bottom_menu");
        params.put("requests[4]", "config");
        apiClient.request(appConfig.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject apiResponse = new JSONObject(response);
                    boolean success = apiResponse.getBoolean("success");
                    if (success) {
                        appConfig.saveConfig(apiResponse);
                        appConfig.saveProducts(apiResponse.getJSONObject("products").getJSONArray("results"));

                        // other_menu is only stored here, as its results array in string form.
                        if (apiResponse.has("other_menu")) {
                            appConfig.getPrefs().edit().putString("other_menu", apiResponse.getJSONObject("other_menu").getJSONArray("results").toString()).apply();
                        }

                        // Same caching rule as the batch reply: a successful menu is stored and
                        // applied, and anything else removes the cached copy so the next start
                        // uses the default.
                        if (apiResponse.has("top_menu") && apiResponse.getJSONObject("top_menu").getBoolean("success")) {
                            JSONObject customTopMenu = apiResponse.getJSONObject("top_menu").getJSONObject("results");
                            appConfig.getPrefs().edit().putString("custom_top_menu", customTopMenu.toString()).apply();
                            buildTopMenu(customTopMenu);
                            showTopMenu();
                        } else {
                            appConfig.getPrefs().edit().remove("custom_top_menu").apply();
                        }

                        if (apiResponse.has("bottom_menu") && apiResponse.getJSONObject("bottom_menu").getBoolean("success")) {
                            JSONObject customBottomMenu = apiResponse.getJSONObject("bottom_menu").getJSONObject("results");
                            appConfig.getPrefs().edit().putString("custom_bottom_menu", customBottomMenu.toString()).apply();
                            BottomNavigationView bottomNavigation = findViewById(R.id.navigation_bottom);
                            BottomMenuHelper.buildMenu(context, bottomNavigation, customBottomMenu);
                        } else {
                            appConfig.getPrefs().edit().remove("custom_bottom_menu").apply();
                        }

                        // An empty page list shows an error and leaves the cache unchanged.
                        // Otherwise the list is cached and the sections are rebuilt from an
                        // emptied container.
                        JSONArray pages = apiResponse.getJSONObject("main_page").getJSONArray("results");
                        if (pages.length() == 0) {
                            SessionErrorDialog.showErrorDialog(context, "Tidak ada konten yang ditampilkan.", false);
                        } else {
                            appConfig.saveMainPage(pages);
                            LinearLayout pagesLayout = findViewById(R.id.pages);
                            pagesLayout.removeAllViews();
                            renderSections(pagesLayout, pages);
                        }
                    } else {
                        // A reply with success false shows the server message. The true flag is
                        // passed through to SessionErrorDialog, unlike the other error paths here.
                        SessionErrorDialog.showErrorDialog(context, apiResponse.getString("message"), true);
                    }
                } catch (JSONException e) {
                    SessionErrorDialog.showErrorDialog(context, e.getMessage() != null ? e.getMessage() : getString(R.string.error_connecting), false);
                }
            }

            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                SessionErrorDialog.showErrorDialog(context, message == null ? getString(R.string.error_connecting) : message, false);
            }
        });
    }

    /**
     * Fetches the policy text and shows it without accept buttons. A reply without a
     * privacy_policy section, a parse failure or a network error opens the configured privacy_url
     * instead, or "privacy-policy" when none is set. A reply with success false only dismisses the
     * loading dialog. Each call replaces the apiClient field with a new client.
     */
    private void loadPrivacyPolicy() {
        Map<String, String> params = appConfig.buildRequestParams();
        apiClient = new ApiClient(this);
        final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        params.put("requests[0]", "privacy_policy");
        loadingDialog.show();
        apiClient.request(appConfig.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject apiResponse = new JSONObject(response);
                    boolean success = apiResponse.getBoolean("success");
                    if (success) {
                        if (apiResponse.has("privacy_policy")) {
                            showPrivacyPolicy(apiResponse.getJSONObject("privacy_policy").getString("content"), false);
                        } else {
                            appConfig.openLink(appConfig.getConfig("privacy_url", "privacy-policy").toString());
                        }
                    }
                } catch (JSONException e) {
                    appConfig.openLink(appConfig.getConfig("privacy_url", "privacy-policy").toString());
                }
            }

            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                appConfig.openLink(appConfig.getConfig("privacy_url", "privacy-policy").toString());
            }
        });
    }

    /**
     * The default top card and the custom top menu are opposites: each method shows one pair of
     * views and hides the other.
     */
    private void showDefaultTopLayout() {
        findViewById(R.id.cardView).setVisibility(VISIBLE);
        findViewById(R.id.topLayout).setVisibility(VISIBLE);
        findViewById(R.id.topMenuLayout).setVisibility(GONE);
        findViewById(R.id.topMenuCardView).setVisibility(GONE);
    }

    final void showTopMenu() {
        findViewById(R.id.cardView).setVisibility(GONE);
        findViewById(R.id.topLayout).setVisibility(GONE);
        findViewById(R.id.topMenuLayout).setVisibility(VISIBLE);
        findViewById(R.id.topMenuCardView).setVisibility(VISIBLE);
    }

    private void openBannerLink(ArrayList<Banner> carouselItems, int position, View view) {
        appConfig.openLink(carouselItems.get(position).getUrl());
    }

    /**
     * Sets each banner card to the computed pixel size. Scaling carousels get no side margins, and
     * start-aligned ones double the layout's left margin on the first item and right margin on the
     * last. For example, 8 px becomes 16 px at the two ends. A failed image shows the broken-image
     * drawable, and a tap opens the link only when the URL is non-empty.
     */
    private void styleBannerItem(int finalWidth, int finalHeight, boolean scale_on_scroll, CarouselOffset carouselOffset, ArrayList<Banner> carouselItems, View view, final int position) {
        MaterialCardView materialCardLayout = view.findViewById(R.id.materialCardView);
        ImageView imageView = view.findViewById(R.id.imageView);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) materialCardLayout.getLayoutParams();
        params.width = finalWidth;
        params.height = finalHeight;
        if (scale_on_scroll) {
            params.leftMargin = 0;
            params.rightMargin = 0;
        } else if (carouselOffset == CarouselOffset.START) {
            if (position == 0) params.leftMargin *= 2;
            if (position == carouselItems.size() - 1) params.rightMargin *= 2;
        }
        RequestCreator requestCreator = Picasso.get()
                .load(appConfig.appendThemeParam(carouselItems.get(position).getImage()));
        requestCreator.error(R.drawable.image_broken);
        requestCreator.into(imageView);
        if (!carouselItems.get(position).getUrl().isEmpty()) {
            materialCardLayout.setOnClickListener(v -> openBannerLink(carouselItems, position, v));
        }
    }

    /**
     * The more array holds the label at index 0 and the URL at index 1.
     */
    private void openLinkFromArray(JSONArray array, View view) {
        try {
            appConfig.openLink(array.getString(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until a horizontal section has measured both widths. It flips the saved image
     * preference. Hiding images uses the shimmer width; showing them uses the frame width in grid
     * layout and the shimmer width otherwise.
     */
    private void toggleImages(HorizontalProductAdapter adapter, View view) {
        if (shimmerWidth != 0 && frameWidth != 0) {
            if (appConfig.showProductImage()) {
                appConfig.saveShowProductImage(false);
                adapter.setItemWidth(shimmerWidth);
                adapter.setShowImages(false);
                ToastHelper.makeText(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, ToastHelper.DEFAULT_STYLE).show();
            } else {
                appConfig.saveShowProductImage(true);
                adapter.setItemWidth(appConfig.getProductLayout().equals("grid") ? frameWidth : shimmerWidth);
                adapter.setShowImages(true);
                ToastHelper.makeText(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, ToastHelper.DEFAULT_STYLE).show();
            }
        }
    }

    /**
     * Flips the saved preference and swaps in a layout manager built for the new value, since the
     * layout for items with images differs from the one without.
     */
    private void toggleImagesGrid(RecyclerView recyclerView, ProductListAdapter adapter, View view) {
        if (appConfig.showProductImage()) {
            appConfig.saveShowProductImage(false);
            recyclerView.setLayoutManager(appConfig.createLayoutManager(false));
            adapter.setShowImages(false);
            ToastHelper.makeText(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, ToastHelper.DEFAULT_STYLE).show();
        } else {
            appConfig.saveShowProductImage(true);
            recyclerView.setLayoutManager(appConfig.createLayoutManager(true));
            adapter.setShowImages(true);
            ToastHelper.makeText(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, ToastHelper.DEFAULT_STYLE).show();
        }
    }

    private void openProductList(String title, List items, View view) {
        Intent intent = new Intent(context, ProductChoicesActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("product", items.toString());
        startActivity(intent);
    }

    private void resetExitFlag() {
        exitPending = false;
    }

    /**
     * Opens the system notification settings for this app. It sets both the app_package/app_uid
     * extras and the android.provider.extra.APP_PACKAGE key that different Android releases read.
     */
    private void openNotificationSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("app_package", this.getPackageName());
        intent.putExtra("app_uid", this.getApplicationInfo().uid);
        intent.putExtra("android.provider.extra.APP_PACKAGE", this.getPackageName());
        this.startActivity(intent);
    }

    /**
     * Used for the negative button; the alert dialog closes itself after a button press.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        // Do nothing
    }

    private static void configureDialogWindow(AlertDialog dialog, DialogInterface dialogInterface) {
        // The screen stays on while the dialog shows. Brightness 1.0 means full
        // brightness.
        Objects.requireNonNull(dialog.getWindow()).addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.screenBrightness = 1.0f;
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Reacts only to the request launched in onCreate. The dialog appears only when the result
     * explicitly says false; a missing entry gives null, which does not count as a denial.
     */
    private void handlePermissionResult(Map results) {
        if (permissionRequestState == permissionRequestCode) {
            if (Boolean.FALSE.equals(results.get(Manifest.permission.POST_NOTIFICATIONS))) {
                DialogBuilder dialogBuilder = new DialogBuilder(context);
                dialogBuilder.setTitle(getString(R.string.info));
                dialogBuilder.setCancelable(false);
                dialogBuilder.setMessage(getString(R.string.notification_alert_message).replace("{APP_NAME}", getString(R.string.app_name)));
                dialogBuilder.setPositiveButton("Buka Pengaturan", this::openNotificationSettings);
                dialogBuilder.setNegativeButton(R.string.close, HomeActivity::dismissDialog);
                AlertDialog dialog = dialogBuilder.create();
                dialog.setOnShowListener(dialogInterface -> configureDialogWindow(dialog, dialogInterface));
                dialog.show();
            }
        }
    }

    /**
     * Stops the spinner, then starts this activity again from its own intent with animation set to
     * "none" and finishes the current instance.
     */
    private void refreshActivity(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setRefreshing(false);
        startActivity(getIntent().putExtra("animation", "none"));
        finish();
    }

    private void scheduleRefresh(SwipeRefreshLayout swipeRefreshLayout) {
        new Handler().postDelayed(() -> refreshActivity(swipeRefreshLayout), 1000);
    }

    /**
     * The four drawer click handlers behave the same way: resolve the URL to absolute form, open
     * it, close the drawer, and return true so the click is consumed.
     */
    private boolean onDrawerItemClicked(String url, MenuItem menuItem) {
        appConfig.openLink(appConfig.toAbsoluteUrl(url));
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    private boolean onDrawerSubItemClicked(String url, MenuItem menuItem) {
        appConfig.openLink(appConfig.toAbsoluteUrl(url));
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Declining the policy quits the app.
     */
    private void onPolicyDisagree(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
        ExitActivity.exitApp(context);
    }

    /**
     * Accepting stores false so later batch requests stop asking for privacy_policy.
     */
    private void onPolicyAgree(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
        appConfig.getPrefs().edit().putBoolean("show_privacy_policy", false).apply();
    }

    /**
     * With isAgree, both buttons are shown and the dialog cannot be cancelled, so the user must
     * accept or quit. Without it, only a full-width close button is shown. The accept or close
     * button stays disabled until the page finishes loading. Links inside the policy never
     * navigate.
     */
    final void showPrivacyPolicy(String content, boolean isAgree) {
        View privacyView = View.inflate(context, R.layout.tos_bottomsheetdialog, null);
        ((TextView) privacyView.findViewById(R.id.title)).setText(R.string.privacy_policy);
        WebView webView = privacyView.findViewById(R.id.webView);
        if (!isAgree) {
            privacyView.findViewById(R.id.disagree).setVisibility(GONE);
            MaterialButton agreeButton = privacyView.findViewById(R.id.agree);
            agreeButton.setText(R.string.close);
            agreeButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        privacyView.findViewById(R.id.progressLayout).setVisibility(GONE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) webView.setVisibility(GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                privacyView.findViewById(R.id.agree).setEnabled(true);
            }
        });
        webView.getSettings().setUserAgentString("WebView");
        appConfig.loadHtmlContent(this, webView, content);
        privacyView.findViewById(R.id.agree).setEnabled(false);
        BottomSheetDialog privacyDialog = new BottomSheetDialog(context);
        privacyDialog.setContentView(privacyView);
        privacyDialog.setCancelable(false);
        privacyDialog.setOnShowListener(dialogInterface -> setupPrivacyDialog(privacyView, dialogInterface));
        privacyDialog.show();
    }

    /**
     * Button listeners are bound here because the dialog interface they dismiss exists only once
     * shown. The dim behind the sheet is removed, and the peek height is set to the content height
     * so the sheet opens at the policy's full height.
     */
    private void setupPrivacyDialog(View privacyView, DialogInterface dialogInterface) {
        privacyView.findViewById(R.id.disagree).setOnClickListener(v -> onPolicyDisagree(dialogInterface, v));
        privacyView.findViewById(R.id.agree).setOnClickListener(v -> onPolicyAgree(dialogInterface, v));
        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
        if (dialog.getWindow() != null) dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(privacyView.getHeight());
        }
    }

    private boolean onContactItemClicked(String url, MenuItem menuItem) {
        appConfig.openLink(appConfig.toAbsoluteUrl(url));
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    private boolean onDrawerMenuItemClicked(String url, MenuItem menuItem) {
        appConfig.openLink(appConfig.toAbsoluteUrl(url));
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    private void openTopMenuButton(JSONObject data, View view) {
        try {
            appConfig.openLink(data.getJSONObject("button").getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onTopMenuItemClick(int position, Product product) {
        MenuHelper.openProduct(this, false, product);
    }

    /**
     * The popup always closes; an empty URL just closes it without opening anything.
     */
    private void onPopupButtonClick(AlertDialog alertDialog, String url, View view) {
        alertDialog.dismiss();
        if (!url.isEmpty()) appConfig.openLink(url);
    }

    private void bindPopupButton(MaterialButton button, AlertDialog alertDialog, String url, DialogInterface dialogInterface) {
        button.setOnClickListener(v -> onPopupButtonClick(alertDialog, url, v));
    }

    /**
     * Shows a cancellable info dialog. The icon is loaded only when non-empty, the window
     * background is made transparent so only the inflated layout's own background shows, and the
     * button is wired once the dialog is shown.
     */
    private void showInfoPopup(String icon, String title, String message, String buttonText, String url, View view) {
        View popupView = View.inflate(context, R.layout.popup_text_info_dialog, null);
        if (!icon.isEmpty()) {
            Picasso.get()
                    .load(appConfig.appendThemeParam(icon))
                    .into((ImageView) popupView.findViewById(R.id.infoIcon));
        }
        DialogBuilder dialog = new DialogBuilder(context);
        ((TextView) popupView.findViewById(R.id.title)).setText(title);
        ((TextView) popupView.findViewById(R.id.message)).setText(message);
        MaterialButton materialButton = popupView.findViewById(R.id.button);
        materialButton.setText(buttonText);
        dialog.setView(popupView);
        dialog.setCancelable(true);
        final AlertDialog alertDialog = dialog.create();
        alertDialog.setOnShowListener(dialogInterface -> bindPopupButton(materialButton, alertDialog, url, dialogInterface));
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Replaces the whole drawer, built-in entries included, with the server list; an empty list
     * leaves it untouched. An object entry becomes a top-level item. An array entry becomes a
     * group whose id is its index, with item ids from 0. Other entry types are skipped, and a
     * JSONException stops the rebuild part way.
     */
    final void buildOverrideNavigationMenu(JSONArray menuItems) {
        if (menuItems.length() > 0) {
            try {
                BottomMenuHelper bottomMenuHelper = new BottomMenuHelper(context);
                drawerMenu.clear();
                for (int i = 0; i < menuItems.length(); i++) {
                    Object itemObject = menuItems.get(i);
                    if (itemObject instanceof JSONObject) {
                        JSONObject item = (JSONObject) itemObject;
                        String url = item.getString("url");
                        String label = item.getString("label");
                        MenuItem menuItem = drawerMenu.add(label);
                        // The icon is first guessed from the label. When an icon URL is given, the
                        // loaded bitmap replaces it later, and a failed load keeps the guessed
                        // icon.
                        menuItem.setIcon(bottomMenuHelper.getIcon(label));
                        if (item.has("icon")) {
                            Picasso.get().load(appConfig.appendThemeParam(item.getString("icon"))).into(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    menuItem.setIcon(new BitmapDrawable(getResources(), bitmap));
                                }

                                @Override
                                public void onBitmapFailed(Exception errorException, Drawable errorDrawable) {
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }
                            });
                        }
                        menuItem.setOnMenuItemClickListener(item_ -> this.onDrawerItemClicked(url, item_));
                        styleMenuItem(menuItem);
                    } else if (itemObject instanceof JSONArray) {
                        JSONArray jsonArray = (JSONArray) itemObject;
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject item = jsonArray.getJSONObject(j);
                            String url = item.getString("url");
                            String label = item.getString("label");
                            MenuItem menuItem = drawerMenu.add(i, j, 0, label);
                            menuItem.setIcon(bottomMenuHelper.getIcon(label));
                            if (item.has("icon")) {
                                Picasso.get().load(appConfig.appendThemeParam(item.getString("icon"))).into(new Target() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        menuItem.setIcon(new BitmapDrawable(getResources(), bitmap));
                                    }

                                    @Override
                                    public void onBitmapFailed(Exception errorException, Drawable errorDrawable) {
                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                                    }
                                });
                            }
                            menuItem.setOnMenuItemClickListener(item_ -> this.onDrawerSubItemClicked(url, item_));
                            styleMenuItem(menuItem);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
