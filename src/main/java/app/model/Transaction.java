/*
 * Reads one purchase entry from JSON into a registered flag, buyer name, phone, customer id and
 * date. Missing keys give false or empty strings, and the class has no setters, so its values are
 * fixed once fromJson returns.
 */
package app.model;

import org.json.JSONObject;

/**
 * One sale of a product, as the product's details screen lists its buyers.
 */
public class Transaction {
    private boolean registered;
    private String userName;
    private String phoneNumber;
    private String customerId;
    private String date;

    public static Transaction fromJson(JSONObject json) {
        Transaction t = new Transaction();
        t.registered = json.optBoolean("registered");
        t.userName = json.optString("name");
        t.phoneNumber = json.optString("phone");
        t.customerId = json.optString("customer_id");
        t.date = json.optString("date");
        return t;
    }

    public boolean isRegistered() {
        return this.registered;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public String getCustomerId() {
        return this.customerId;
    }

    public String getDate() {
        return this.date;
    }
}
