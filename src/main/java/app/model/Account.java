/*
 * Builds an Account from JSON whose only content is a Security block of three settings read from
 * the "security" sub-object. A missing sub-object yields defaults: an empty OTP method and both
 * flags false.
 */
package app.model;

import org.json.JSONObject;

public class Account {
    private Security security;

    public static Account fromJson(JSONObject json) {
        JSONObject s = json.optJSONObject("security");
        // Substituting an empty object lets every opt call below fall back to its default instead
        // of failing.
        if (s == null) s = new JSONObject();
        Account account = new Account();
        account.security = new Security();
        account.security.otpMethod = s.optString("otp");
        account.security.loginNotifyEnabled = s.optBoolean("login_notify");
        account.security.orderVerifyEnabled = s.optBoolean("password_verify");
        return account;
    }

    public Security getSecurity() {
        return this.security;
    }

    /**
     * Has no setters; its private fields are filled only by Account.fromJson.
     */
    public static class Security {
        private String otpMethod;
        private boolean loginNotifyEnabled;
        private boolean orderVerifyEnabled;

        public String getOtpMethod() {
            return this.otpMethod;
        }

        public boolean isLoginNotifyEnabled() {
            return this.loginNotifyEnabled;
        }

        public boolean isOrderVerifyEnabled() {
            return this.orderVerifyEnabled;
        }
    }
}
