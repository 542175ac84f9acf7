// Backend stand-in for tests and the start: the transaction table; orders add to it, details read it.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class Transactions {
    private static final String[][] STATUS = {{"OK", "Sukses"}, {"WP", "Menunggu"}, {"IP", "Diproses"}, {"CL", "Gagal"}};

    static void register(BackendServer server) {
        server.sections.put("transaction_details", (user, args) -> {
            JSONObject transaction = find(server, user, Integer.parseInt(args.getOrDefault("id", "0")));
            if (transaction == null) return BackendServer.fail("Transaksi tidak ditemukan");
            String action = args.getOrDefault("action", "");
            if (action.equals("delete")) {
                JSONArray all = server.seed.getJSONArray("transactions");
                for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i) == transaction) all.remove(i);
                return BackendServer.ok().put("message", "Transaksi #" + transaction.getInt("id") + " dihapus");
            }
            if (action.equals("sync")) return BackendServer.ok().put("message", "Status transaksi #" + transaction.getInt("id") + ": " + statusLabel(transaction.getString("status")));
            return BackendServer.results(details(server, transaction));
        });
        // Delete and sync answer at the top level too, where the app reads their outcome.
        BackendServer.Action get = server.actions.get("get");
        server.actions.put("get", (user, params) -> {
            JSONObject out = get.handle(user, params);
            if (!params.containsKey("requests[transaction_details][action]")) return out;
            JSONObject result = out.getJSONObject("transaction_details");
            return out.put("success", result.getBoolean("success")).put("message", result.getString("message"));
        });
    }

    /** The user's own transaction with that id, or null. */
    static JSONObject find(BackendServer server, JSONObject user, int id) throws JSONException {
        JSONArray all = server.seed.getJSONArray("transactions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject transaction = all.getJSONObject(i);
            if (transaction.getInt("id") == id && transaction.getString("username").equals(user.getString("username"))) {
                return transaction;
            }
        }
        return null;
    }

    /** Records a new transaction for the user and returns it. */
    static JSONObject create(BackendServer server, JSONObject user, JSONObject voucher, String phone, String customerId, int quantity) throws JSONException {
        JSONArray all = server.seed.getJSONArray("transactions");
        int id = 100;
        for (int i = 0; i < all.length(); i++) id = Math.max(id, all.getJSONObject(i).getInt("id"));
        JSONObject transaction = new JSONObject().put("id", id + 1).put("username", user.getString("username"))
                .put("voucher_id", voucher.getInt("id")).put("phone", phone).put("customer_id", customerId)
                .put("quantity", quantity).put("price", voucher.getLong("price") * quantity).put("status", "OK")
                .put("sn", "SN-" + (id + 1)).put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date()));
        all.put(transaction);
        return transaction;
    }

    static String statusLabel(String status) {
        for (String[] s : STATUS) if (s[0].equals(status)) return s[1];
        return status;
    }

    static JSONObject details(BackendServer server, JSONObject transaction) throws JSONException {
        JSONObject voucher = server.voucher(transaction.getInt("voucher_id"));
        String status = transaction.getString("status");
        JSONArray rows = new JSONArray()
                .put(row("ID Transaksi", "#" + transaction.getInt("id")))
                .put(row("Produk", voucher.getString("name")))
                .put(transaction.getString("customer_id").isEmpty() ? row("Nomor HP", transaction.getString("phone"))
                        : row(customerIdLabel(server, voucher), transaction.getString("customer_id")))
                .put(row("Jumlah", String.valueOf(transaction.getInt("quantity"))))
                .put(row("SN", transaction.getString("sn")))
                .put(row("Status", statusLabel(status)))
                .put(row("Tanggal", transaction.getString("date")))
                .put(row("Harga", "{HARGA}"));
        JSONObject details = new JSONObject().put("id", transaction.getInt("id")).put("status", status)
                .put("is_in_process", status.equals("WP") || status.equals("IP")).put("is_inquiry_product", voucher.has("ppob_product") || voucher.has("choices"))
                .put("phone", transaction.getString("phone")).put("customer_id", transaction.getString("customer_id"))
                .put("sn", transaction.getString("sn")).put("voucher", voucher).put("details", rows)
                .put("price", String.format(new Locale("in", "ID"), "Rp%,d", transaction.getLong("price")));
        Orders.inquiry(server, voucher, transaction, details);
        return details;
    }

    /** The voucher's product's label for a customer id, as the order screen shows it. */
    private static String customerIdLabel(BackendServer server, JSONObject voucher) throws JSONException {
        JSONObject product = Orders.find(server.seed.getJSONArray("products"), "id", voucher.getString("product_id"));
        return product == null ? "ID Pelanggan" : product.getJSONObject("labels").optString("customer_id", "ID Pelanggan");
    }

    private static JSONArray row(String label, String value) {
        return new JSONArray().put(label).put(value);
    }
}
