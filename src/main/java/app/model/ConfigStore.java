/*
 * Central app-wide store backed by the default SharedPreferences. It holds login credentials, the
 * server-supplied config, cached catalogue JSON (products, vouchers, payments, regions,
 * validators) and UI preferences, and parses those JSON strings into model objects when they are
 * read. It also builds server URLs and shared request parameters from one base URL, sends links
 * either to native screens or to external viewers, and prepares WebViews. One instance is shared
 * through getInstance. Token, username, pin, validators and host are kept in fields after their
 * first read and refreshed by the matching save methods, while parsed products are kept in a map
 * that saveProducts and clearProducts empty. Many getters return a default on a missing key or
 * malformed JSON instead of throwing.
 */
package app.model;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.vmd.vandopulsa.R;
import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.BlogActivity;
import com.w38s.BlogSinglePostActivity;
import com.w38s.ContactUsActivity;
import com.w38s.DepositActivity;
import com.w38s.EditProfileActivity;
import com.w38s.FaqActivity;
import com.w38s.FavoritesActivity;
import com.w38s.HomeActivity;
import com.w38s.LoginActivity;
import com.w38s.MenuListPageActivity;
import com.w38s.NotificationsActivity;
import com.w38s.OrderActivity;
import com.w38s.ProductDetailsActivity;
import com.w38s.SettingsActivity;
import com.w38s.TestimonialActivity;
import com.w38s.TransactionsActivity;
import com.w38s.VerificationsActivity;
import com.w38s.WebViewActivity;
import com.w38s.settings.PasswordActivity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ApiClient;
import util.BaseUrlProvider;
import util.BitmapDecoder;
import util.DatabaseHelper;
import util.JavascriptBridgeBase;

public class ConfigStore {
    public static final String[] trustedHosts = new String[]{"t.me", "telegram.org", "partner-store.example"};
    private static ConfigStore instance;
    /**
     * Monitor that getInstance locks, so that two threads making the first call at once still
     * create only one store.
     */
    private static final Object lock = new Object();
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Raw map from product id to Product, filled in bulk by getProductById from the stored
     * "products" JSON. It must be emptied whenever that JSON changes, which saveProducts and
     * clearProducts both do first.
     */
    private final HashMap productCache;
    /**
     * In-memory copy of the stored token. Null means it has not been read yet; an empty string
     * means nothing is stored.
     */
    private String token;
    private String username;
    private String pinApp;
    /**
     * Host of the base URL, computed once by getHost and compared against link hosts in openLink
     * and getPinLength.
     */
    private String cachedHost;
    /**
     * Parsed "validators" array. Null means not parsed yet; clearValidators resets it so the next
     * read parses again.
     */
    private JSONArray validators;

    private ConfigStore(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.productCache = new HashMap();
    }

    /**
     * The Context passed on the first call is kept for the life of the process, and later
     * arguments are ignored. That is why every activity start below adds FLAG_ACTIVITY_NEW_TASK,
     * since this context need not be an Activity.
     */
    public static ConfigStore getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ConfigStore(context);
            }
            return instance;
        }
    }

    /**
     * Splits the query on "&" and decodes each name and value as UTF-8, keeping first-seen order.
     * When a name repeats, only its first value is kept. A pair with no "=", or one starting with
     * "=", keeps its raw undecoded text as the key with an empty value. For example
     * "?product=x&phone=0812&product=y&flag" yields {product=x, phone=0812, flag=""}.
     */
    public static Map parseQuery(URL url) throws UnsupportedEncodingException {
        Map queryPairs = new LinkedHashMap();
        String query = url.getQuery();
        // A URL without a query makes getQuery return null, so split throws NullPointerException;
        // resolveIntent catches that and returns null.
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
            if (!queryPairs.containsKey(key)) {
                String value = idx > 0 && pair.length() > (idx + 1) ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : "";
                queryPairs.put(key, value);
            }

        }
        return queryPairs;
    }

    /**
     * Called afresh each time; the result is the server root. resolveUrl and buildApiUrl append
     * paths starting with "/", and getHost parses its host.
     */
    private String getBaseUrl() {
        return BaseUrlProvider.decrypt("1af4d12ef80958d3", "OGJyQbCtMlegN6J9AHQ8YvSVI+VS1CnLINlQEIgvtjVvkTX3bBM3QDkY37kEML5I").toString();
    }

    /**
     * Passes the download URL to whatever app handles ACTION_VIEW for it. If no such app exists,
     * startActivity throws ActivityNotFoundException.
     */
    private static void openDownload(Activity activity, String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        i.setData(uri);
        activity.startActivity(i);
    }

    /**
     * Returns the raw JSON stored by saveMainPage, or "[]" when nothing was saved or clearMainPage
     * removed it.
     */
    public String getMainPage() {
        return this.getPrefs().getString("main_page", "[]");
    }

    public void loadHtmlContent(final Activity activity, WebView webView, String content) {
        this.configureWebView(activity, webView);
        // The font file name comes from the R.string.font resource, and the "*" rule forces that
        // one family on every element. The 2px side padding narrows Bootstrap's default container
        // gutter.
        String style = "<!DOCTYPE html>" +
                "<html lang=\"en\">" +
                "<head>" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">" +
                "<link rel=\"stylesheet\" href=\"file:///android_asset/css/bootstrap.min.css\">" +
                "<style type=\"text/css\">@font-face{font-family: 'OpenSans-Regular'; src: url('file:///android_asset/" + activity.getString(R.string.font) + "');}*{font-family: 'OpenSans-Regular';}</style>" +
                "</head><body>" +
                "<div class=\"container\" style=\"padding-right:2px;padding-left:2px;\">" + content + "</div></body>" +
                "</html>";
        webView.loadDataWithBaseURL("file:///android_asset/", style, "text/html", "UTF-8", null);
    }

    /**
     * Always asks WebViewActivity to log in automatically; openWebViewWithLogin lets a caller
     * choose.
     */
    private void openWebView(String url) {
        this.openWebViewWithLogin(url, true);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because this.context may be an application context, and
     * starting an activity from one without that flag fails.
     */
    private void openWebViewWithLogin(String url, boolean login) {
        Intent intent = new Intent(this.context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("autologin", login);
        this.context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Returns a bare intent for the order screen; resolveIntent adds the product and provider
     * extras.
     */
    public Intent createOrderIntent() {
        return new Intent(this.context, OrderActivity.class);
    }

    /**
     * Turns on JavaScript and wide-viewport layout and sets a fixed user agent "WebView" that the
     * server can recognise. It exposes a JavascriptBridgeBase bound to this activity to page
     * scripts, and sends downloads to openDownload. It then matches page darkening to the
     * activity's night mode.
     */
    public void configureWebView(Activity activity, WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setUserAgentString("WebView");
        webView.addJavascriptInterface(new JavascriptBridgeBase(activity), "w38s");
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> ConfigStore.openDownload(activity, url, userAgent, contentDisposition, mimeType, contentLength));
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            // UI_MODE_NIGHT_UNDEFINED is handled like NO. Below API 29 the compat force-dark
            // switch is used; from API 33 algorithmic darkening is used; on API 29 to 32 nothing
            // is set. The whole switch runs only when the WebView reports FORCE_DARK support.
            switch (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                case Configuration.UI_MODE_NIGHT_NO: {
                    // The break inside this if leaves the switch, so the API 33 check below is
                    // skipped on older devices.
                    if (Build.VERSION.SDK_INT < 29) {
                        WebSettingsCompat.setForceDark(webSettings, WebSettingsCompat.FORCE_DARK_OFF);
                        break;
                    }
                    if (Build.VERSION.SDK_INT >= 33) {
                        webSettings.setAlgorithmicDarkeningAllowed(false);
                    }
                    break;
                }
                // This is the last case, so having no break after the API 33 call does not fall
                // into anything else.
                case Configuration.UI_MODE_NIGHT_YES: {
                    if (Build.VERSION.SDK_INT < 29) {
                        WebSettingsCompat.setForceDark(webSettings, WebSettingsCompat.FORCE_DARK_ON);
                        break;
                    }
                    if (Build.VERSION.SDK_INT >= 33) {
                        webSettings.setAlgorithmicDarkeningAllowed(true);
                    }
                }
            }
        }
    }

    /**
     * One specific host always uses 6 digits. Otherwise "max_pin_length" from the server config
     * applies, defaulting to 4. The Integer cast requires the config value to be a JSON integer,
     * not a string such as "6".
     */
    public int getPinLength() {
        if (this.getHost().equals("reseller.example")) {
            return 6;
        }
        return (Integer) this.getConfig("max_pin_length", 4);
    }

    /**
     * Builds PaymentMethod objects from the stored "payments" array. Each item needs id, name,
     * template, integer rate and round, and disabled. A JSONException on any item ends the loop,
     * so the items parsed before it are still returned.
     */
    public ArrayList getPayments() {
        ArrayList payments = new ArrayList();
        String json = this.getPrefs().getString("payments", "[]");
        try {
            JSONArray data = new JSONArray(json);
            int i = 0;
            while (i < data.length()) {
                JSONObject obj = data.getJSONObject(i);
                PaymentMethod payment = new PaymentMethod();
                payment.setCode(obj.getString("id"));
                payment.setName(obj.getString("name"));
                payment.setTemplate(obj.getString("template"));
                payment.setRate(obj.getInt("rate"));
                payment.setRound(obj.getInt("round"));
                // A missing confirm_button key means true; when present, its boolean is used.
                payment.setConfirmButton(!obj.has("confirm_button") || obj.getBoolean("confirm_button"));
                payment.setDisabled(obj.getBoolean("disabled"));
                payments.add(payment);
                ++i;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payments;
    }

    /**
     * Read from prefs only on the first call. savePinApp updates this field and the pref together,
     * so the cache never goes stale.
     */
    public String getPinApp() {
        if (this.pinApp != null) {
            return this.pinApp;
        }
        this.pinApp = this.prefs.getString("pin_app", "");
        return this.pinApp;
    }

    public String[] getPaperSizes() {
        return new String[]{"58mm"};
    }

    /**
     * Looks in the stored vouchers under the product key for the first entry whose id matches and
     * which has a "description". If there is no such product, no match, no description or the JSON
     * is malformed, it falls back to getDefaultVoucherDescription, which can return null.
     */
    public String getVoucherDescription(String product, int id) {
        String json = this.getPrefs().getString("vouchers", "{}");
        try {
            JSONObject data = new JSONObject(json);
            if (data.has(product)) {
                JSONArray vouchers = data.getJSONArray(product);
                for (int i = 0; i < vouchers.length(); ++i) {
                    JSONObject voucher = vouchers.getJSONObject(i);
                    // An entry with the matching id but no description does not end the search; a
                    // later duplicate id with a description can still match.
                    if (voucher.getInt("id") != id || !voucher.has("description")) continue;
                    return voucher.getString("description");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.getDefaultVoucherDescription(id);
    }

    public String getProductLayout() {
        return this.prefs.getString("product_layout", "list");
    }

    /**
     * Two columns only when the layout pref is "grid" and images are shown. Every other
     * combination gives one column, so a grid without images looks like a list. For example grid
     * with showImages false gives 1.
     */
    public GridLayoutManager createLayoutManager(boolean showImages) {
        if (this.getProductLayout().equals("grid")) {
            if (showImages) {
                return new GridLayoutManager(this.context, 2);
            }
            return new GridLayoutManager(this.context, 1);
        }
        return new GridLayoutManager(this.context, 1);
    }

    /**
     * The "vouchers" pref is an object keyed by product, each key holding an array written by
     * saveVouchers. A null product returns every product's vouchers concatenated in key iteration
     * order. An unknown product returns an empty list. JSON errors are swallowed, so the result
     * may be partial.
     */
    public ArrayList getVouchers(String product) {
        ArrayList vouchers = new ArrayList();
        String json = this.getPrefs().getString("vouchers", "{}");
        try {
            JSONObject vs = new JSONObject(json);
            if (product != null && !vs.has(product)) {
                return vouchers;
            }
            Iterator i = vs.keys();
            while (i.hasNext()) {
                String key = (String) i.next();
                if (product != null && !product.equals(key)) continue;
                JSONArray v = vs.getJSONArray(key);
                for (int j = 0; j < v.length(); ++j) {
                    JSONObject item = v.getJSONObject(j);
                    vouchers.add(Voucher.fromJson(this.context, item));
                }
            }
        } catch (JSONException e) {
        }
        return vouchers;
    }

    /**
     * Only the keys of ids are used: voucher ids as decimal strings, values ignored. Null ids
     * skips filtering. An empty map returns an empty list. The order from getVouchers is kept.
     */
    public ArrayList getFilteredVouchers(String product, LinkedHashMap ids) {
        ArrayList<Voucher> vouchers = this.getVouchers(product);
        if (ids == null) {
            return vouchers;
        }
        ArrayList<Voucher> filteredVouchers = new ArrayList();
        for (int i = 0; i < vouchers.size(); ++i) {
            // Matching is on the string form, so voucher id 15 matches the key "15" and never an
            // Integer key 15.
            if (!ids.containsKey(String.valueOf(vouchers.get(i).getVoucherId()))) continue;
            filteredVouchers.add(vouchers.get(i));
        }
        return filteredVouchers;
    }

    /**
     * Each stored region needs id, name and a cities array; each city needs id, name and an
     * integer postal_code. On a JSONException the regions completed before it are returned.
     */
    public ArrayList getRegionals() {
        ArrayList regions = new ArrayList();
        String json = this.getPrefs().getString("regional", "[]");
        try {
            JSONArray data = new JSONArray(json);
            int i = 0;
            while (i < data.length()) {
                JSONObject obj = data.getJSONObject(i);
                JSONArray citiesJSON = obj.getJSONArray("cities");
                ArrayList<City> cities = new ArrayList();
                int j = 0;
                while (j < citiesJSON.length()) {
                    JSONObject city = citiesJSON.getJSONObject(j);
                    City c = new City();
                    c.setId(city.getInt("id"));
                    c.setName(city.getString("name"));
                    c.setPostalCode(city.getInt("postal_code"));
                    cities.add(c);
                    ++j;
                }
                // The region is created only after all its cities parse, so one bad city drops its
                // whole region rather than adding a partial one.
                Region region = new Region();
                region.setId(obj.getInt("id"));
                region.setName(obj.getString("name"));
                region.setCities(cities);
                regions.add(region);
                ++i;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return regions;
    }

    /**
     * "vouchers_description" is an object keyed by the voucher id as a decimal string, for example
     * "15". Returns null when the key is absent or the stored JSON does not parse.
     */
    public String getDefaultVoucherDescription(int id) {
        String json = this.getPrefs().getString("vouchers_description", "{}");
        String key = String.valueOf(id);
        try {
            JSONObject data = new JSONObject(json);
            if (data.has(key)) {
                return data.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Joins a path to the base URL with exactly one "/" added when the path lacks it, so "faq" and
     * "/faq" both give base + "/faq". Null returns the bare base.
     */
    public String resolveUrl(String url) {
        String baseUrl = this.getBaseUrl();
        if (url != null) {
            if (url.startsWith("/")) {
                return baseUrl + url;
            }
            return baseUrl + "/" + url;
        }
        return baseUrl;
    }

    /**
     * Loaded from prefs on first use. An empty string means no login has been stored; saveToken
     * updates both copies.
     */
    public String getToken() {
        if (this.token != null) {
            return this.token;
        }
        this.token = this.prefs.getString("token", "");
        return this.token;
    }

    /**
     * Starts from buildRequestParams (credentials, version, location, flags) and adds, in one
     * "get" call, indexed requests for several datasets plus named sub-requests that carry the
     * transaction id. ApiClient sends the request and reports to the callback.
     */
    public void requestTransactionDetails(ApiClient apiClient, int id, ApiClient.ApiCallback callback) {
        Map<String, String> params = this.buildRequestParams();
        params.put("requests[0]", "recaptcha_key");
        params.put("requests[1]", "account");
        params.put("requests[2]", "print_logo");
        params.put("requests[3]", "payments");
        // Bracketed keys let one flat form hold both the indexed request list and named
        // sub-requests with their own fields.
        params.put("requests[testimonial][transaction_id]", String.valueOf(id));
        params.put("requests[transaction_details][id]", String.valueOf(id));
        params.put("requests[transaction_details][product_choices_support]", "1");
        String url = this.buildApiUrl("get");
        apiClient.request(url, params, callback);
    }

    /**
     * Loaded from prefs on first use and kept in step by saveUsername.
     */
    public String getUsername() {
        if (this.username != null) {
            return this.username;
        }
        this.username = this.prefs.getString("username", "");
        return this.username;
    }

    /**
     * Parsed once and cached. Malformed stored JSON caches an empty array, so parsing is not
     * retried until saveValidators or clearValidators. The cached instance itself is returned, so
     * a caller's changes show in later calls.
     */
    public JSONArray getValidators() {
        if (this.validators != null) {
            return this.validators;
        }
        String json = this.getPrefs().getString("validators", "[]");
        try {
            this.validators = new JSONArray(json);
        } catch (JSONException e) {
            this.validators = new JSONArray();
        }
        return this.validators;
    }

    /**
     * Returns false at the first permission that is not granted; for example CAMERA granted but
     * ACCESS_FINE_LOCATION not gives false. With a null context, null array or no arguments it
     * returns true.
     */
    public boolean hasPermissions(String ... permissions) {
        if (this.context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this.context, permission) == PackageManager.PERMISSION_GRANTED) continue;
                return false;
            }
        }
        return true;
    }

    /**
     * Based on the app_theme resource chosen at build time, not on the device night mode that
     * configureWebView reads.
     */
    public boolean isDarkTheme() {
        return this.context.getResources().getString(R.string.app_theme).equals("dark");
    }

    /**
     * Server config switch, default true. The Boolean cast requires a JSON boolean.
     */
    public boolean showProductImageButton() {
        return (Boolean) this.getConfig("show_hide_product_image_button", true);
    }

    /**
     * Counts rows in the "favorites" table whose voucher_id equals id. It opens a new helper and
     * database each call and closes the database before returning.
     */
    public boolean isFavorite(int id) {
        DatabaseHelper dbHelper = new DatabaseHelper(this.context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean isFavorite = DatabaseUtils.queryNumEntries(db, "favorites", "voucher_id=" + id, null) != 0L;
        db.close();
        return isFavorite;
    }

    /**
     * The server config can turn images off entirely. Only when it allows them does the user's own
     * pref (saveShowProductImage, default true) decide, so config false gives false whatever the
     * pref says.
     */
    public boolean showProductImage() {
        if ((Boolean) this.getConfig("show_product_image", true)) {
            return this.prefs.getBoolean("show_product_image", true);
        }
        return false;
    }

    public boolean isSortEnabled() {
        return this.prefs.getBoolean("sort", true);
    }

    /**
     * Only the user sets this switch. The transaction-PIN switch below is instead overwritten by
     * saveConfig from the server's pin_required.
     */
    public boolean usePinApp() {
        return this.getPrefs().getBoolean("pref_use_pin_app", false);
    }

    public boolean usePinTrx() {
        return this.getPrefs().getBoolean("pref_use_pin_trx", false);
    }

    /**
     * Adds "ui_mode=<theme>" unless that exact pair already appears. It joins with "&" if a "?" is
     * anywhere in the URL, otherwise with "?". For example ".../a?b=1" with a dark theme becomes
     * ".../a?b=1&ui_mode=dark".
     */
    public String appendThemeParam(String url) {
        String theme = "ui_mode=" + this.context.getString(R.string.app_theme);
        if (url.contains(theme)) {
            return url;
        }
        if (url.contains("?")) {
            return url + "&" + theme;
        }
        return url + "?" + theme;
    }

    /**
     * Relative links are made absolute against the base URL. A lowercased copy is parsed only to
     * read the host and path, while the original-case URL is what gets opened. Links to the app's
     * own host or a listed host try a native screen via resolveIntent and fall back to the in-app
     * WebView with autologin. Other hosts, and URLs that fail to parse, go to any app that handles
     * ACTION_VIEW.
     */
    public void openLink(String url) {
        Intent intent;
        url = this.toAbsoluteUrl(url);
        try {
            URI uri = new URI(url.toLowerCase());
            String host = uri.getHost();
            if (host != null && (stripWwwPrefix(host).equals(this.getHost()) || Arrays.asList(trustedHosts).contains(stripWwwPrefix(host)))) {
                if (uri.getPath() == null) {
                    this.openWebView(url);
                    return;
                }
                intent = this.resolveIntent(url, uri.getPath().toLowerCase());
                if (intent == null) {
                    this.openWebView(url);
                    return;
                }
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            this.context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (URISyntaxException e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            this.context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Empties the in-memory product map too; otherwise getProductById would keep returning
     * products after the stored JSON is gone.
     */
    public void clearProducts() {
        this.productCache.clear();
        this.getPrefs().edit().remove("products").apply();
    }

    public void clearMainPage() {
        this.getPrefs().edit().remove("main_page").apply();
    }

    public void clearRegionals() {
        this.getPrefs().edit().remove("regional").apply();
    }

    public void clearPayments() {
        this.getPrefs().edit().remove("payments").apply();
    }

    public void clearVouchers() {
        this.getPrefs().edit().remove("vouchers").apply();
    }

    public void clearVoucherDescriptions() {
        this.getPrefs().edit().remove("vouchers_description").apply();
    }

    public SharedPreferences getPrefs() {
        return this.prefs;
    }

    /**
     * Drops the cached array as well as the pref, so the next getValidators parses the "[]"
     * default.
     */
    public void clearValidators() {
        this.validators = null;
        this.getPrefs().edit().remove("validators").apply();
    }

    public String toAbsoluteUrl(String url) {
        if (!url.contains("http://") && !url.contains("https://")) {
            return this.resolveUrl(url);
        }
        return url;
    }

    /**
     * The map is cleared before the new JSON is written, so getProductById reloads from the new
     * list on its next miss.
     */
    public void saveProducts(JSONArray products) {
        this.productCache.clear();
        this.getPrefs().edit().putString("products", products.toString()).apply();
    }

    /**
     * Uses the Indonesian locale, where the decimal separator is a comma, then removes a
     * zero-cents ",00". For example 15000 formats as something like "Rp15.000,00" and becomes
     * "Rp15.000", while 1500.5 keeps its ",50".
     */
    public String formatCurrency(double amount) {
        NumberFormat n = NumberFormat.getCurrencyInstance(new Locale("in", "ID"));
        return n.format(amount).replace(",00", "");
    }

    /**
     * Expects {"config":{"results":{...}}} and stores only the inner results, setting
     * custom_contact_list to true when it is absent. It stores main_page_bgcolor or removes it,
     * and sets pref_use_pin_trx from pin_required, or false when that is missing. If "config"
     * lacks a "results" object, getJSONObject throws before anything is written.
     */
    public void saveConfig(JSONObject config) throws JSONException {
        if (config.has("config")) {
            config = config.getJSONObject("config").getJSONObject("results");
            if (!config.has("custom_contact_list")) {
                config.put("custom_contact_list", true);
            }
            this.getPrefs().edit().putString("config", config.toString()).apply();
            // An empty colour string is treated like a missing one, so the stored colour is
            // removed.
            if (config.has("main_page_bgcolor") && !config.getString("main_page_bgcolor").isEmpty()) {
                this.saveMainPageBgColor(config.getString("main_page_bgcolor"));
            } else {
                this.saveMainPageBgColor(null);
            }
            (config.has("pin_required") ? this.getPrefs().edit().putBoolean("pref_use_pin_trx", config.getBoolean("pin_required")) : this.getPrefs().edit().putBoolean("pref_use_pin_trx", false)).apply();
        } else {
            // Without a server config, the stored config is replaced by just
            // custom_contact_list=true and the colour is removed. pref_use_pin_trx is left as it
            // was.
            config = new JSONObject().put("custom_contact_list", true);
            this.getPrefs().edit().putString("config", config.toString()).apply();
            this.saveMainPageBgColor(null);
        }
    }

    /**
     * For example "get" and "/get" both give base + "/api/v2/get", and null gives base +
     * "/api/v2". The action may carry a query string, as buildAutoLoginUrl's does.
     */
    public String buildApiUrl(String action) {
        String baseUrl = this.getBaseUrl();
        if (action != null) {
            if (action.startsWith("/")) {
                return baseUrl + "/api/v2" + action;
            }
            return baseUrl + "/api/v2/" + action;
        }
        return baseUrl + "/api/v2";
    }

    /**
     * Read back by getFcmToken and sent as app_reg_id in every buildRequestParams map.
     */
    public void saveFcmToken(String token) {
        this.prefs.edit().putString("fcm_token", token).apply();
    }

    /**
     * Same lookup as getConfig but against the "app_config" pref. It parses again on every call
     * and returns the raw JSON value type, so callers cast.
     */
    public Object getAppConfig(String key, Object defaultValue) {
        try {
            String json = this.prefs.getString("app_config", new JSONObject().toString());
            JSONObject obj = new JSONObject(json);
            if (obj.has(key)) {
                return obj.get(key);
            }
            return defaultValue;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Stored as a decimal string; getLastConfirmPayment parses it back, with "0" when never saved.
     */
    public void saveLastConfirmPayment(long timestamp) {
        this.prefs.edit().putString("last_confirm_payment", String.valueOf(timestamp)).apply();
    }

    /**
     * The redirect is made absolute, then Base64-encoded without line breaks and percent-encoded,
     * because Base64 output can contain "+", "/" and "=", which would break the query. The
     * username and token are added as the auth_username and auth_token query values.
     */
    public String buildAutoLoginUrl(String redirect) {
        redirect = this.toAbsoluteUrl(redirect);
        return this.buildApiUrl("autologin?auth_username=" + this.getUsername() + "&auth_token=" + this.getToken() + "&redirect=" + Uri.encode(Base64.encodeToString(redirect.getBytes(), Base64.NO_WRAP)));
    }

    public void saveLastSendFeedback(long timestamp) {
        this.prefs.edit().putString("last_send_feedback", String.valueOf(timestamp)).apply();
    }

    /**
     * "products" is an array of category objects, each needing id, name, image and labels.provider
     * and labels.voucher. use_phone_number defaults to true; the other labels and input types are
     * optional. No stored JSON gives an empty list, and a parse error returns the categories
     * before the bad one. Each call parses again; getProductById keeps the results.
     */
    public ArrayList getProducts() {
        ArrayList<Product> products = new ArrayList<Product>();
        String json = this.getPrefs().getString("products", null);
        if (json == null) {
            return products;
        }
        try {
            JSONArray categories = new JSONArray(json);
            int i = 0;
            while (i < categories.length()) {
                JSONObject category = categories.getJSONObject(i);
                JSONObject labels = category.getJSONObject("labels");
                Product p = new Product();
                p.setId(category.getString("id"));
                p.setName(category.getString("name"));
                p.setImageUrl(category.getString("image"));
                p.setProviderLabel(labels.getString("provider"));
                p.setVoucherLabel(labels.getString("voucher"));
                p.setUsePhoneNumber(!category.has("use_phone_number") || category.getBoolean("use_phone_number"));
                if (labels.has("phone_number")) {
                    p.setPhoneNumberLabel(labels.getString("phone_number"));
                }
                if (labels.has("customer_id")) {
                    p.setCustomerIdLabel(labels.getString("customer_id"));
                }
                // Only the phone_number and customer_id keys of input_types are read; any others
                // are ignored.
                if (category.has("input_types")) {
                    if (category.getJSONObject("input_types").has("phone_number")) {
                        p.setPhoneNumberInputType(category.getJSONObject("input_types").getString("phone_number"));
                    }
                    if (category.getJSONObject("input_types").has("customer_id")) {
                        p.setCustomerIdInputType(category.getJSONObject("input_types").getString("customer_id"));
                    }
                }
                products.add(p);
                ++i;
            }
        } catch (JSONException e) {
        }
        return products;
    }

    /**
     * Null removes the key, so getMainPageBgColor returns null rather than a stale colour.
     */
    public void saveMainPageBgColor(String hexColor) {
        (hexColor == null ? this.prefs.edit().remove("main_page_bgcolor") : this.prefs.edit().putString("main_page_bgcolor", hexColor)).apply();
    }

    /**
     * On a miss, the whole product list is parsed into the map and the lookup is repeated. Later
     * duplicates of an id overwrite earlier ones. An unknown id returns null and causes a full
     * parse again on every request for it.
     */
    public Product getProductById(String id) {
        if (!this.productCache.containsKey(id)) {
            ArrayList products = this.getProducts();
            for (int i = 0; i < products.size(); ++i) {
                Product product = (Product) products.get(i);
                this.productCache.put(product.getId(), product);
            }
            if (!this.productCache.containsKey(id)) {
                return null;
            }
        }
        return (Product) this.productCache.get(id);
    }

    public void saveMainPage(JSONArray pages) {
        this.getPrefs().edit().putString("main_page", pages.toString()).apply();
    }

    /**
     * Parses the stored "config" JSON on every call and returns the raw value (Integer, Boolean,
     * String, JSONObject...), so callers cast, as getPinLength does. The default is returned when
     * the key or the pref is missing or the JSON is malformed.
     */
    public Object getConfig(String key, Object defaultValue) {
        try {
            String json = this.prefs.getString("config", new JSONObject().toString());
            JSONObject obj = new JSONObject(json);
            if (obj.has(key)) {
                return obj.get(key);
            }
            return defaultValue;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public void savePayments(JSONArray payments) {
        this.getPrefs().edit().putString("payments", payments.toString()).apply();
    }

    /**
     * Per-key text overrides come from the config's custom_messages object; an absent object or
     * key gives defaultValue.
     */
    public String getCustomMessage(String key, String defaultValue) {
        JSONObject customMessages = (JSONObject) this.getConfig("custom_messages", new JSONObject());
        if (customMessages.has(key)) {
            try {
                return customMessages.getString(key);
            } catch (JSONException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public void savePinApp(String pin) {
        this.pinApp = pin;
        this.prefs.edit().putString("pin_app", pin).apply();
    }

    /**
     * Replaces only this key in the stored object, keeping other products' arrays; getVouchers
     * reads it back under the same key. If the stored JSON is malformed, the exception is printed
     * and nothing is saved.
     */
    public void saveVouchers(String provider, JSONArray vouchers) {
        String json = this.getPrefs().getString("vouchers", null);
        try {
            JSONObject data = json == null ? new JSONObject() : new JSONObject(json);
            data.put(provider, vouchers);
            this.getPrefs().edit().putString("vouchers", data.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Base form fields for API calls: credentials, app version (empty strings if the package
     * lookup fails), FCM token, last stored location, theme and constant flags. A new mutable map
     * is returned each call, so callers such as requestTransactionDetails add their own keys.
     */
    public Map buildRequestParams() {
        String versionName = "";
        String versionCode = "";
        try {
            PackageManager manager = this.context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.context.getPackageName(), 0);
            versionCode = String.valueOf(info.versionCode);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("auth_username", this.getUsername());
        params.put("auth_token", this.getToken());
        params.put("app_version_code", versionCode);
        params.put("app_version_name", versionName);
        params.put("app_reg_id", this.getFcmToken());
        // Coordinates are empty until requestLocation has stored a GPS fix, and after that they
        // are the last fix stored.
        params.put("longitude", this.prefs.getString("longitude", ""));
        params.put("latitude", this.prefs.getString("latitude", ""));
        params.put("ui_mode", this.context.getString(R.string.app_theme));
        // Constant flags sent with every request; nothing in this class varies them.
        params.put("c_rswa", "0");
        params.put("c_rswe", "0");
        params.put("c_rswa_e", "0");
        params.put("c_gg", "0");
        params.put("c_rc", "1");
        params.put("c_pn", "1");
        params.put("c_h2w", "0");
        params.put("vss", "1");
        return params;
    }

    public void saveProductLayout(String layout) {
        this.prefs.edit().putString("product_layout", layout).apply();
    }

    public String getHost() {
        if (this.cachedHost != null) {
            return this.cachedHost;
        }
        try {
            String baseUrl = this.getBaseUrl();
            this.cachedHost = stripWwwPrefix(new URI(baseUrl).getHost().toLowerCase());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return this.cachedHost;
    }

    public static String stripWwwPrefix(String host) {
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    public void saveRegionals(JSONArray regionals) {
        this.getPrefs().edit().putString("regional", regionals.toString()).apply();
    }

    /**
     * Built-in fallback for the main page: one titled section with twelve tiles, each with the
     * same id, a title, a background colour, an asset icon path and an empty link. It throws
     * JSONException only if the literal itself were malformed.
     */
    public JSONArray getDefaultCategories() throws JSONException {
        String json = "[{\"title\":\"Kategori Produk\",\"contents\":[{\"id\":\"pulsa\",\"title\":\"Telkomsel\",\"background_color\":\"#fe0022\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/telkomsel.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Indosat\",\"background_color\":\"#fed500\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/indosat.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"XL Axiata\",\"background_color\":\"#1c3771\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/xl.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"AXIS\",\"background_color\":\"#712c92\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/axis.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Three\",\"background_color\":\"#b02e7f\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/three.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Smartfren\",\"background_color\":\"#ff0f57\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/smartfren.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Token PLN\",\"background_color\":\"#006492\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/pln.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Gojek\",\"background_color\":\"#00ac0b\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/gojek.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"OVO\",\"background_color\":\"#4d2ca1\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/ovo.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"DANA\",\"background_color\":\"#339fed\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/dana.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"ShopeePay\",\"background_color\":\"#ee4b2b\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/shopeepay.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Maxim\",\"background_color\":\"#ffcd00\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/maxim.png\",\"link\":\"\"}]}]";
        return new JSONArray(json);
    }

    public void saveShowProductImage(boolean show) {
        this.getPrefs().edit().putBoolean("show_product_image", show).apply();
    }

    public String getFcmToken() {
        return this.prefs.getString("fcm_token", "");
    }

    /**
     * Merges the given entries into the stored object, overwriting keys that already exist. Keys
     * and values are cast to String, so other types throw ClassCastException. A malformed stored
     * object means nothing is saved.
     */
    public void saveVoucherDescriptions(Map vouchers) {
        String json = this.getPrefs().getString("vouchers_description", "{}");
        try {
            JSONObject data = new JSONObject(json);
            Iterator iter = vouchers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                // Each key and value pair is printed to standard output as it is merged.
                System.out.println((String) entry.getKey() + " = " + (String) entry.getValue());
                if (data.has((String) entry.getKey())) {
                    data.remove((String) entry.getKey());
                }
                data.put((String) entry.getKey(), entry.getValue());
            }
            this.getPrefs().edit().putString("vouchers_description", data.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void saveSort(boolean enabled) {
        this.prefs.edit().putBoolean("sort", enabled).apply();
    }

    /**
     * Maps an already lowercased path to a native screen, or returns null, which tells openLink to
     * use the WebView. Prefixes are tested from specific to general, so "/in-app/settings/pin-app"
     * is caught before "/in-app/settings". Prefix matching means "/faqs" also opens the FAQ. The
     * url is used only to read query parameters, after being made absolute.
     */
    public Intent resolveIntent(String url, String path) {
        if (path != null) {
            if (path.startsWith("/in-app/")) {
                Intent intent;
                if (path.startsWith("/in-app/edit-profile")) {
                    return new Intent(this.context, EditProfileActivity.class);
                }
                // Needs a "product" parameter. provider_id (parsed as int) takes precedence over
                // provider_ids. phone, customer_id and voucher_id are copied only when present. A
                // missing query or missing product gives null.
                if (path.startsWith("/in-app/order-page")) {
                    try {
                        Map query = ConfigStore.parseQuery(new URL(this.toAbsoluteUrl(url)));
                        if (query.containsKey("product")) {
                            intent = this.createOrderIntent();
                            intent.putExtra("product_id", (String) query.get("product"));
                            if (query.containsKey("provider_id")) {
                                intent.putExtra("provider_id", Integer.parseInt(Objects.requireNonNull((String) query.get("provider_id"))));
                            } else if (query.containsKey("provider_ids")) {
                                try {
                                    // This decodes again on top of parseQuery's own decoding, so a
                                    // value sent as "%252C" arrives as ",".
                                    intent.putExtra("provider_ids", URLDecoder.decode(Objects.requireNonNull((String) query.get("provider_ids")), StandardCharsets.UTF_8.name()));
                                } catch (UnsupportedEncodingException e) {
                                    intent.putExtra("provider_ids", Objects.requireNonNull((String) query.get("provider_ids")));
                                }
                            }
                            if (query.containsKey("phone")) {
                                intent.putExtra("phone", (String) query.get("phone"));
                            }
                            if (query.containsKey("customer_id")) {
                                intent.putExtra("customer_id", (String) query.get("customer_id"));
                            }
                            if (query.containsKey("voucher_id")) {
                                intent.putExtra("voucher_id", (String) query.get("voucher_id"));
                            }
                            return intent;
                        }
                    } catch (UnsupportedEncodingException | MalformedURLException | NullPointerException e) {
                    }
                    return null;
                }
                // Builds a text share chooser from "message", titled by "title" when present. With
                // no message or no query it returns null.
                if (path.startsWith("/in-app/share")) {
                    try {
                        Map query = ConfigStore.parseQuery(new URL(this.toAbsoluteUrl(url)));
                        if (query.containsKey("message")) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, (String) query.get("message"));
                            sendIntent.setType("text/plain");
                            return Intent.createChooser(sendIntent, query.containsKey("title") ? (CharSequence) query.get("title") : null);
                        }
                    } catch (UnsupportedEncodingException | MalformedURLException | NullPointerException e) {
                    }
                    return null;
                }
                if (path.startsWith("/in-app/favorites")) {
                    return new Intent(this.context, FavoritesActivity.class);
                }
                if (path.startsWith("/in-app/settings/change-password")) {
                    return new Intent(this.context, PasswordActivity.class);
                }
                // The three specific settings actions must be tested before the bare
                // "/in-app/settings" prefix below, which would otherwise catch them.
                if (path.startsWith("/in-app/settings/pin-app")) {
                    return new Intent(this.context, SettingsActivity.class).putExtra("action", "pin-app");
                }
                if (path.startsWith("/in-app/settings/pin-trx")) {
                    return new Intent(this.context, SettingsActivity.class).putExtra("action", "pin-trx");
                }
                if (path.startsWith("/in-app/settings/edit-pin")) {
                    return new Intent(this.context, SettingsActivity.class).putExtra("action", "edit-pin");
                }
                if (path.startsWith("/in-app/settings")) {
                    return new Intent(this.context, SettingsActivity.class);
                }
                // An optional slug of lowercase letters, digits and hyphens.
                // "/in-app/menu-list-page/" matches with a null id extra, while
                // "/in-app/menu-list-page" without the slash does not match and gives null.
                Matcher matcher = Pattern.compile("^/in-app/menu-list-page/([-a-z0-9]+)?$").matcher(path);
                if (matcher.matches()) {
                    return new Intent(this.context, MenuListPageActivity.class).putExtra("id", matcher.group(1));
                }
                return null;
            } else if (path.startsWith("/user/login")) {
                return new Intent(this.context, LoginActivity.class);
            } else if (path.startsWith("/user/forgot-password")) {
                return new Intent(this.context, com.w38s.PasswordActivity.class);
            } else if (path.startsWith("/faq")) {
                return new Intent(this.context, FaqActivity.class);
            } else if (path.startsWith("/akun/verifikasi")) {
                return new Intent(this.context, VerificationsActivity.class);
            } else if (path.startsWith("/akun/profil") || path.startsWith("/user/logout")) {
                return new Intent(this.context, AccountActivity.class);
            } else if (path.startsWith("/akun/riwayat-saldo")) {
                return new Intent(this.context, BalanceActivity.class);
            } else if (path.startsWith("/akun/notifikasi")) {
                return new Intent(this.context, NotificationsActivity.class);
            } else if (path.startsWith("/akun/transfer-saldo")) {
                return new Intent(this.context, BalanceActivity.class).putExtra("transfer", true);
            } else if (path.equals("/akun/deposit")) {
                // A non-empty deposit_url in the config opens that page in WebViewActivity without
                // the autologin extra. Otherwise the native deposit screen opens.
                if (this.getConfig("deposit_url", "").toString().isEmpty()) {
                    return new Intent(this.context, DepositActivity.class);
                }
                Intent intent = new Intent(this.context, WebViewActivity.class);
                intent.putExtra("url", this.getConfig("deposit_url", "").toString());
                return intent;
            } else if (path.equals("/akun/riwayat-transaksi")) {
                return new Intent(this.context, TransactionsActivity.class).putExtra("transfer", true);
            } else if (path.startsWith("/akun/pengaturan")) {
                return new Intent(this.context, SettingsActivity.class);
            } else if (path.startsWith("/akun/contact-us")) {
                return new Intent(this.context, ContactUsActivity.class);
            } else if (path.startsWith("/testimonial")) {
                return new Intent(this.context, TestimonialActivity.class);
            } else if (path.startsWith("/blog")) {
                // "/blog/some-post" gives slug "some-post", and "/blog/" gives the single-post
                // screen with a null slug. "/blog" or "/blog/a/b" opens the list.
                Matcher matcher = Pattern.compile("^/blog/([-a-z0-9]+)?$").matcher(path);
                if (matcher.matches()) {
                    return new Intent(this.context, BlogSinglePostActivity.class).putExtra("slug", matcher.group(1));
                }
                return new Intent(this.context, BlogActivity.class);
            } else if (path.equals("/")) {
                return new Intent(this.context, HomeActivity.class);
            } else if (path.matches("^/produk/([-a-z0-9_]+)/([-a-z0-9]+)/([-a-z0-9#]*-[0-9]+)$")) {
                String[] tokens = path.split("-");
                Intent intent = new Intent(this.context, ProductDetailsActivity.class);
                // A digit run too large for an int makes Integer.valueOf throw
                // NumberFormatException, which reaches the caller.
                intent.putExtra("id", Integer.valueOf(tokens[tokens.length - 1]));
                return intent;
            }
        }
        return null;
    }

    /**
     * Updates the cached field with the pref, so getToken returns the new value without reading
     * prefs.
     */
    public void saveToken(String token) {
        this.token = token;
        this.prefs.edit().putString("token", token).apply();
    }

    /**
     * Returns 0 when saveLastConfirmPayment was never called; a stored value that is not numeric
     * would throw NumberFormatException.
     */
    public long getLastConfirmPayment() {
        return Long.parseLong(this.prefs.getString("last_confirm_payment", "0"));
    }

    public void saveUsername(String username) {
        this.username = username;
        this.prefs.edit().putString("username", username).apply();
    }

    public long getLastSendFeedback() {
        return Long.parseLong(this.prefs.getString("last_send_feedback", "0"));
    }

    /**
     * The cache and the pref are set together, so getValidators returns this same instance without
     * parsing again.
     */
    public void saveValidators(JSONArray validators) {
        this.validators = validators;
        this.getPrefs().edit().putString("validators", validators.toString()).apply();
    }

    /**
     * Scales to a fixed 252 px width while keeping the aspect ratio. For example 504x200 gives
     * ratio 2.52 and height round(252/2.52)=100, so 252x100. With filter false, pixels are sampled
     * without smoothing.
     */
    private Bitmap scaleLogo(Bitmap original) {
        int targetWidth = 252;
        float ratio = (float) original.getWidth() / (float) original.getHeight();
        int height = Math.round((float) targetWidth / ratio);
        return Bitmap.createScaledBitmap(original, targetWidth, height, false);
    }

    /**
     * "logo" takes priority. width is only compared with 1: 1 scales it to 252 px, any other value
     * returns full size. Without "logo", "print_logo" is decoded unscaled, and null is returned
     * when neither is stored.
     */
    public Bitmap getLogoBitmap(int width) {
        String base64Image = this.getPrefs().getString("logo", null);
        if (base64Image != null) {
            if (width == 1) {
                return this.scaleLogo(BitmapDecoder.decodeBase64(base64Image));
            }
            return BitmapDecoder.decodeBase64(base64Image);
        }
        base64Image = this.getPrefs().getString("print_logo", null);
        if (base64Image != null) {
            return BitmapDecoder.decodeBase64(base64Image);
        }
        return null;
    }

    public String getMainPageBgColor() {
        return this.prefs.getString("main_page_bgcolor", null);
    }

    /**
     * Stored as a decimal string like the other timestamps.
     */
    public void setLastSyncTime(long timestamp) {
        this.prefs.edit().putString("last_sync_time", String.valueOf(timestamp)).apply();
    }

    /**
     * Returns silently without fine-location permission or when the GPS provider is off. Each call
     * registers a new listener, with at least 2000 ms and 0 m between updates. This overload
     * delivers callbacks on the calling thread's Looper, so it must be called from a Looper thread
     * such as the main thread.
     */
    public void requestLocation() {
        LocationListener locationListener;
        LocationManager locationManager;
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Stores a single GPS fix, then stops listening
            locationListener = new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    // Coordinates are stored as decimal strings, which buildRequestParams sends as
                    // longitude and latitude.
                    prefs.edit().putString("longitude", String.valueOf(location.getLongitude())).putString("latitude", String.valueOf(location.getLatitude())).apply();
                    // Unregistering inside the first callback is what limits this listener to a
                    // single stored fix.
                    locationManager.removeUpdates(this);
                }
            };
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListener);
        }
    }
}
