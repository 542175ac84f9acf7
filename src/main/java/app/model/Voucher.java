/*
 * Builds a purchasable voucher from JSON and pairs it with a favourite flag looked up by voucher
 * id in a ConfigStore. fromJson fills every field and then calls refreshFavorite to copy the
 * stored flag. Later calls to refreshFavorite read it again, while setFavorite changes only this
 * object's copy.
 */
package app.model;

import android.content.Context;

import org.json.JSONObject;

public class Voucher {
    /**
     * Kept so refreshFavorite can query again after creation; only fromJson sets it, so
     * refreshFavorite needs a Voucher built that way.
     */
    private ConfigStore store;
    private int voucherId;
    private String productCode;
    private int providerId;
    private String providerName;
    private String voucherName;
    private int price;
    private String priceText;
    private int status;
    private int type;
    private int minQuantity;
    private int maxQuantity;
    private String checkerLabel;
    private String imageUrl;
    private int shipping;
    private boolean favorite;

    public static Voucher fromJson(Context context, JSONObject json) {
        Voucher v = new Voucher();
        v.store = ConfigStore.getInstance(context);
        v.voucherId = json.optInt("id");
        v.productCode = json.optString("product_id");
        v.providerId = json.optInt("provider_id");
        v.providerName = json.optString("provider_name");
        v.voucherName = json.optString("name");
        v.price = json.optInt("price");
        v.priceText = json.optString("price_str");
        v.status = json.optInt("status");
        v.type = json.optInt("type");
        // Both quantity bounds default to 1 when the key is absent or not a number, so a bare
        // object gives a range of exactly 1 to 1.
        v.minQuantity = json.optInt("min_quantity", 1);
        v.maxQuantity = json.optInt("max_quantity", 1);
        // A missing key or a JSON null gives null here, unlike optString, which would not return
        // null.
        v.checkerLabel = json.isNull("checker_label") ? null : json.optString("checker_label");
        v.imageUrl = json.optString("image");
        v.shipping = json.optInt("shipping");
        v.refreshFavorite();
        return v;
    }

    public void refreshFavorite() {
        this.favorite = this.store.isFavorite(this.voucherId);
    }

    public int getVoucherId() {
        return this.voucherId;
    }

    public String getProductCode() {
        return this.productCode;
    }

    public int getProviderId() {
        return this.providerId;
    }

    public String getProviderName() {
        return this.providerName;
    }

    public String getVoucherName() {
        return this.voucherName;
    }

    public int getPrice() {
        return this.price;
    }

    public String getPriceText() {
        return this.priceText;
    }

    public int getStatus() {
        return this.status;
    }

    public int getType() {
        return this.type;
    }

    public int getMinQuantity() {
        return this.minQuantity;
    }

    public int getMaxQuantity() {
        return this.maxQuantity;
    }

    public String getCheckerLabel() {
        return this.checkerLabel;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public int getShipping() {
        return this.shipping;
    }

    public boolean isFavorite() {
        return this.favorite;
    }

    /**
     * Does not write to the store; the next refreshFavorite call replaces this value with the
     * stored one.
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
