/*
 * Reads one customer testimonial from JSON: a registered flag, name, phone, message and date.
 * Absent keys give false or an empty string instead of an exception, so every String getter
 * returns a non-null value for a parsed object.
 */
package app.model;

import org.json.JSONObject;

public class Testimonial {
    private boolean registered;
    private String userName;
    private String phoneNumber;
    private String message;
    private String date;

    public static Testimonial fromJson(JSONObject json) {
        Testimonial t = new Testimonial();
        t.registered = json.optBoolean("registered");
        t.userName = json.optString("name");
        t.phoneNumber = json.optString("phone");
        t.message = json.optString("message");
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

    public String getMessage() {
        return this.message;
    }

    public String getDate() {
        return this.date;
    }
}
