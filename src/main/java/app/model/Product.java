/*
 * Describes a catalogue item, filled either from JSON by parse or field by field through setters.
 * parse reads id, title, icon, colour, badge, link, price and description. The provider, voucher
 * and input labels and types are set only through setters, so a parsed Product has them null and
 * isPhoneRequired false. parseList applies parse to each array element in order.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Product {
    private String id;
    private String name;
    private String imageUrl;
    private String providerLabel;
    private String voucherLabel;
    private boolean usePhoneNumber;
    private String phoneNumberLabel;
    private String customerIdLabel;
    private String phoneNumberInputType;
    private String customerIdInputType;
    /**
     * Starts empty so getColor and getBadge return "" rather than null for objects built without
     * parse; parse replaces both with optString, which also gives "" when the key is missing.
     */
    private String color = "";
    private String badge = "";
    private String link;
    private String price;
    private String description;

    public static Product parse(JSONObject json) {
        Product p = new Product();
        p.id = json.optString("id");
        // The display name comes from the "title" key.
        p.name = json.optString("title");
        p.imageUrl = json.optString("icon");
        p.color = json.optString("background_color");
        p.badge = json.optString("badge");
        p.link = json.optString("link");
        p.price = json.optString("price");
        p.description = json.optString("description");
        return p;
    }

    /**
     * Returns a raw ArrayList whose elements are all Product. An empty array yields an empty list,
     * and an element that is not an object makes getJSONObject throw JSONException, so no list is
     * returned.
     */
    public static ArrayList parseList(JSONArray array) throws JSONException {
        ArrayList<Product> products = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            products.add(parse(array.getJSONObject(i)));
        }
        return products;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getProviderLabel() {
        return this.providerLabel;
    }

    public void setProviderLabel(String providerLabel) {
        this.providerLabel = providerLabel;
    }

    public String getVoucherLabel() {
        return this.voucherLabel;
    }

    public void setVoucherLabel(String voucherLabel) {
        this.voucherLabel = voucherLabel;
    }

    /**
     * Reports the usePhoneNumber flag, which only setUsePhoneNumber sets.
     */
    public boolean isPhoneRequired() {
        return this.usePhoneNumber;
    }

    public void setUsePhoneNumber(boolean usePhoneNumber) {
        this.usePhoneNumber = usePhoneNumber;
    }

    public void setPhoneNumberLabel(String phoneNumberLabel) {
        this.phoneNumberLabel = phoneNumberLabel;
    }

    public String getCustomerIdLabel() {
        return this.customerIdLabel;
    }

    public void setCustomerIdLabel(String customerIdLabel) {
        this.customerIdLabel = customerIdLabel;
    }

    public void setPhoneNumberInputType(String phoneNumberInputType) {
        this.phoneNumberInputType = phoneNumberInputType;
    }

    public void setCustomerIdInputType(String customerIdInputType) {
        this.customerIdInputType = customerIdInputType;
    }

    public String getColor() {
        return this.color;
    }

    public String getBadge() {
        return this.badge;
    }

    public String getLink() {
        return this.link;
    }

    public String getPrice() {
        return this.price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
