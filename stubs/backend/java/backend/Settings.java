// Backend stand-in for tests and the start: each user's settings (seed settings.users) behind requests[settings][...] and update-security.
package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.ok;
import static backend.BackendServer.results;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

final class Settings {
    private static final Random RANDOM = new Random();

    private Settings() {
    }

    private static JSONObject stored(JSONObject seed, JSONObject user) throws JSONException {
        return seed.getJSONObject("settings").getJSONObject("users").getJSONObject(user.getString("username"));
    }

    /** Whether orders ask for the user's PIN: the user's own switch, or else whether a PIN is set. */
    static boolean trxPin(JSONObject seed, JSONObject user) throws JSONException {
        return stored(seed, user).optBoolean("pref_use_pin_trx", !user.optString("pin").isEmpty());
    }

    static JSONObject security(JSONObject seed, JSONObject user) throws JSONException {
        JSONObject s = stored(seed, user);
        return new JSONObject().put("otp", s.getString("otp")).put("login_notify", s.getBoolean("login_notify"))
                .put("password_verify", s.getBoolean("password_verify"));
    }

    static JSONObject updateSecurity(JSONObject seed, JSONObject user, Map<String, String> params) throws JSONException {
        String otp = params.getOrDefault("otp", "");
        if (!otp.matches("email|sms|none")) return fail("Metode OTP tidak dikenal");
        stored(seed, user).put("otp", otp).put("login_notify", "1".equals(params.get("login_notify")))
                .put("password_verify", "yes".equals(params.get("password_verify")));
        return ok().put("message", "Keamanan akun disimpan");
    }

    static JSONObject section(JSONObject seed, JSONObject user, Map<String, String> args) throws JSONException {
        if ("get".equals(args.get("action"))) return results(layout(seed, user));
        String key = args.getOrDefault("key", "");
        String value = args.getOrDefault("value", "");
        if (key.equals("request_pin_verification_code")) {
            user.put("pin_code", String.format("%05d", RANDOM.nextInt(100000)));
            return ok().put("message", "Kode verifikasi telah dikirim ke " + user.getString("email"));
        }
        if (key.equals("change_pin")) {
            String[] pins = new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8).trim().split(":");
            if (pins.length != 2 || !pinOk(user, pins[0]) && !pins[0].equals(user.optString("pin_code", null))) {
                return fail("PIN lama atau kode verifikasi salah");
            }
            user.put("pin", pins[1]).remove("pin_code");
            return ok().put("message", "PIN berhasil diubah");
        }
        JSONObject item = find(seed.getJSONObject("settings").getJSONArray("layout"), key);
        boolean toggle = key.equals("pref_use_pin_trx") || key.equals("pref_use_pin_app");
        if (item == null && !toggle) return fail("Pengaturan tidak dikenal: " + key);
        if ((toggle || item.optBoolean("pinVerification")) && !pinOk(user, args.get("pin"))) return fail("PIN salah");
        boolean bool = toggle || item.get("defaultValue") instanceof Boolean;
        stored(seed, user).put(key, bool ? (Object) (value.equals("1") || value.equals("true")) : value);
        return ok().put("message", "Pengaturan disimpan").put("results", layout(seed, user));
    }

    private static boolean pinOk(JSONObject user, String pin) {
        return !user.optString("pin").isEmpty() && user.optString("pin").equals(pin);
    }

    private static JSONObject find(JSONArray layout, String key) throws JSONException {
        for (int i = 0; i < layout.length(); i++) {
            JSONArray items = layout.get(i) instanceof JSONObject ? layout.getJSONObject(i).getJSONArray("items") : new JSONArray();
            for (int j = 0; j < items.length(); j++) {
                if (key.equals(items.getJSONObject(j).optString("key", null))) return items.getJSONObject(j);
            }
        }
        return null;
    }

    private static JSONArray layout(JSONObject seed, JSONObject user) throws JSONException {
        JSONArray layout = new JSONArray(seed.getJSONObject("settings").getJSONArray("layout").toString());
        JSONObject values = stored(seed, user);
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject item = find(layout, key);
            if (item != null) item.put("defaultValue", values.get(key));
        }
        return layout;
    }
}
