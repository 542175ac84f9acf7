package app.model;

import org.json.JSONObject;

public class Transaction {
    private boolean registered;
    private String userName;
    private String phoneNumber;
    private String alternatePhone;
    private String date;

    public static Transaction fromJson(JSONObject json) {
        Transaction t = new Transaction();
        t.registered = json.optBoolean("registered");
        t.userName = json.optString("name");
        t.phoneNumber = json.optString("phone");
        t.alternatePhone = json.optString("customer_id");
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

    public String getAlternatePhone() {
        return this.alternatePhone;
    }

    public String getDate() {
        return this.date;
    }
}
