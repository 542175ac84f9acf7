/*
 * Parses one deposit record from JSON and sorts its status text into warning, info, success,
 * failed or rejected. Each check looks for an exact status code or for a lowercase keyword
 * anywhere in the text, so the same status can satisfy more than one check, or none.
 */
package app.model;

import org.json.JSONObject;

public class Deposit {
    private int id;
    private String amount;
    private String payment;
    private String status;
    private String date;

    public static Deposit fromJson(JSONObject json) {
        Deposit d = new Deposit();
        d.id = json.optInt("id");
        // The amount is the display string from amount_str, not a number.
        d.amount = json.optString("amount_str");
        d.payment = json.optString("payment");
        d.status = json.optString("status");
        d.date = json.optString("date");
        return d;
    }

    /**
     * Tries the exact code first, then a case-insensitive substring search; for example, status
     * "Menunggu Konfirmasi" lowercases to text containing "menunggu", so isWarning is true. A null
     * code never equals the status, leaving only the words.
     */
    private boolean hasStatus(String code, String... words) {
        if (this.status.equals(code)) return true;
        for (String word : words) {
            if (this.status.toLowerCase().contains(word)) return true;
        }
        return false;
    }

    public int getId() {
        return this.id;
    }

    public String getAmount() {
        return this.amount;
    }

    public String getPayment() {
        return this.payment;
    }

    public String getStatus() {
        return this.status;
    }

    public boolean isWarning() {
        return hasStatus("WP", "menunggu", "pending");
    }

    public boolean isInfo() {
        return hasStatus("IP", "proses");
    }

    public boolean isSuccess() {
        return hasStatus("OK", "sukses", "berhasil");
    }

    public boolean isFailed() {
        return hasStatus("CL", "gagal", "batal");
    }

    public boolean isRejected() {
        return hasStatus(null, "tolak");
    }

    public String getDate() {
        return this.date;
    }
}
