// Backend stand-in for tests and the start: the list screens' sections, built from the seed tables.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class Lists {
    static void register(BackendServer server) {
        server.sections.put("transactions", (user, args) -> {
            JSONArray out = new JSONArray();
            for (JSONObject t : rows(server, "transactions", "username", user.getString("username"))) {
                JSONObject voucher = server.voucher(t.getInt("voucher_id"));
                out.put(new JSONObject().put("id", t.getInt("id")).put("image", voucher.getString("image"))
                        .put("provider_name", voucher.getString("provider_name")).put("voucher_name", voucher.getString("name"))
                        .put("phone", t.getString("phone")).put("customer_id", t.getString("customer_id"))
                        .put("price_str", rupiah(t.getLong("price"))).put("date", t.getString("date"))
                        .put("status", Transactions.statusLabel(t.getString("status"))));
            }
            return BackendServer.results(out);
        });
        server.sections.put("deposits", (user, args) -> {
            JSONArray out = new JSONArray();
            for (JSONObject d : rows(server, "deposits", "username", user.getString("username"))) {
                out.put(new JSONObject().put("id", d.getInt("id")).put("amount_str", rupiah(d.getLong("amount")))
                        .put("payment", rows(server, "payments", "id", d.getString("payment_id"))[0].getString("name"))
                        .put("date", d.getString("date")).put("status", Transactions.statusLabel(d.getString("status"))));
            }
            return BackendServer.results(out);
        });
        server.sections.put("testimonials", (user, args) -> {
            JSONArray out = new JSONArray();
            for (JSONObject t : rows(server, "testimonials", null, null)) {
                JSONObject author = server.user(t.getString("username"));
                out.put(new JSONObject().put("registered", author != null).put("name", author == null ? "" : author.getString("name"))
                        .put("phone", author == null ? t.getString("phone") : author.getString("phone"))
                        .put("message", t.getString("message")).put("date", t.getString("date")));
            }
            return BackendServer.results(out);
        });
        server.sections.put("product_transactions", (user, args) -> {
            JSONArray out = new JSONArray();
            for (JSONObject t : rows(server, "transactions", "voucher_id", args.getOrDefault("id", ""))) {
                JSONObject buyer = server.user(t.getString("username"));
                out.put(new JSONObject().put("registered", buyer != null).put("name", buyer == null ? "" : buyer.getString("name"))
                        .put("phone", t.getString("phone")).put("customer_id", t.getString("customer_id")).put("date", t.getString("date")));
            }
            return BackendServer.results(out);
        });
        server.sections.put("menu_list_page", (user, args) -> {
            JSONArray pages = server.seed.getJSONObject("menu_list_pages").optJSONArray(args.getOrDefault("id", ""));
            return pages == null ? BackendServer.fail("Halaman tidak ditemukan") : BackendServer.results(pages);
        });
    }

    /** The rows of a seed table whose key holds the value (all rows for a null key), newest first. */
    private static JSONObject[] rows(BackendServer server, String table, String key, String value) throws JSONException {
        JSONArray all = server.seed.getJSONArray(table);
        List<JSONObject> out = new ArrayList<>();
        for (int i = all.length() - 1; i >= 0; i--) {
            if (key == null || String.valueOf(all.getJSONObject(i).get(key)).equals(value)) out.add(all.getJSONObject(i));
        }
        return out.toArray(new JSONObject[0]);
    }

    private static String rupiah(long amount) {
        return String.format(new Locale("in", "ID"), "Rp%,d", amount);
    }
}
