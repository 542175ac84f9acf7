/*
 * Parses one transaction from JSON and maps its free-form status to five checks: ok, pending, in
 * progress, closed and cancelled. Each check accepts either an exact code or a lowercase keyword
 * found anywhere in the status, so one status can satisfy several checks or none.
 */
package app.model;

import org.json.JSONObject;

/**
 * One of the signed-in user's own transactions, as the transactions list shows it.
 */
public class UserTransaction {
    private int id;
    private String imageUrl;
    private String providerName;
    private String voucherName;
    private String phoneNumber;
    private String customerId;
    private String price;
    private String date;
    private String status;

    public static UserTransaction fromJson(JSONObject json) {
        UserTransaction t = new UserTransaction();
        t.id = json.optInt("id");
        t.imageUrl = json.optString("image");
        t.providerName = json.optString("provider_name");
        t.voucherName = json.optString("voucher_name");
        t.phoneNumber = json.optString("phone");
        t.customerId = json.optString("customer_id");
        // The price is the display text from price_str, not a number.
        t.price = json.optString("price_str");
        t.date = json.optString("date");
        t.status = json.optString("status");
        return t;
    }

    /**
     * For example, status "IP" matches isInProgress by code, while "Dalam Proses" matches it by
     * lowercasing and finding "proses". The null code that isCancelled passes never equals the
     * status, so only its word applies.
     */
    private boolean hasStatus(String code, String... words) {
        if (this.status.equals(code)) return true;
        for (String word : words) {
            if (this.status.toLowerCase().contains(word)) return true;
        }
        return false;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getProviderName() {
        return this.providerName;
    }

    public String getVoucherName() {
        return this.voucherName;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public String getCustomerId() {
        return this.customerId;
    }

    public String getPrice() {
        return this.price;
    }

    public String getDate() {
        return this.date;
    }

    public String getStatus() {
        return this.status;
    }

    public boolean isOk() {
        return hasStatus("OK", "sukses", "berhasil");
    }

    public boolean isPending() {
        return hasStatus("WP", "menunggu", "pending");
    }

    public boolean isInProgress() {
        return hasStatus("IP", "proses");
    }

    /**
     * Matches on "gagal" or "tutup"; a status containing "batal" is caught by isCancelled instead.
     */
    public boolean isClosed() {
        return hasStatus("CL", "gagal", "tutup");
    }

    public boolean isCancelled() {
        return hasStatus(null, "batal");
    }

    public int getId() {
        return this.id;
    }
}
