// Backend stand-in for tests and the start: the order screen's data and the order itself, paid from the balance.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Orders {
    static void register(BackendServer server) {
        // Customer lookups already started: the first ask for an id is still pending, later ones have the name.
        Set<String> lookups = new HashSet<>();
        server.sections.put("balance", (user, args) -> BackendServer.ok().put("result", user.getLong("balance")));
        server.sections.put("validators", (user, args) -> BackendServer.results(server.seed.getJSONArray("validators")));
        server.sections.put("vouchers", (user, args) -> {
            JSONArray out = new JSONArray();
            JSONArray all = server.seed.getJSONArray("vouchers");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("product_id").equals(args.get("product"))) out.put(all.get(i));
            }
            return BackendServer.results(out);
        });
        server.sections.put("customer_info", (user, args) -> {
            JSONObject customer = find(server.seed.getJSONArray("customers"), "id", args.getOrDefault("customer_id", ""));
            if (customer == null) return BackendServer.fail("ID pelanggan tidak ditemukan");
            if (lookups.add(user.getString("username") + "/" + customer.getString("id"))) {
                return BackendServer.ok().put("result", "").put("timeout", 10);
            }
            return BackendServer.results(new JSONArray().put(new JSONArray().put("Nama").put(customer.getString("name"))));
        });
        server.sections.put("shipping_costs", (user, args) -> {
            JSONObject voucher = server.voucher(Integer.parseInt(args.getOrDefault("voucher_id", "0")));
            if (voucher == null) return BackendServer.fail("Produk tidak ditemukan");
            JSONArray out = new JSONArray();
            JSONArray couriers = server.seed.getJSONArray("couriers");
            for (int i = 0; i < couriers.length(); i++) {
                JSONObject courier = couriers.getJSONObject(i);
                long total = voucher.getLong("price") * Integer.parseInt(args.getOrDefault("quantity", "1")) + courier.getLong("cost");
                out.put(new JSONObject().put("id", courier.getString("id")).put("name", courier.getString("name"))
                        .put("cost", courier.getLong("cost")).put("cost_str", money(courier.getLong("cost"))).put("etd", courier.getString("etd"))
                        .put("payment_amount", total).put("payment_amount_str", money(total)));
            }
            return BackendServer.results(out);
        });
        server.actions.put("order", (user, params) -> order(server, user, params));
        server.actions.put("product-choice", (user, params) -> {
            JSONObject transaction = Transactions.find(server, user, Integer.parseInt(params.getOrDefault("transaction_id", "0")));
            JSONArray choices = transaction == null ? null : server.voucher(transaction.getInt("voucher_id")).optJSONArray("choices");
            JSONObject voucher = null;
            for (int i = 0; choices != null && i < choices.length(); i++) {
                if (String.valueOf(choices.getInt(i)).equals(params.get("id"))) voucher = server.voucher(choices.getInt(i));
            }
            if (voucher == null) return BackendServer.fail("Pilihan tidak tersedia");
            if (user.getLong("balance") < voucher.getLong("price")) return BackendServer.fail("Saldo tidak mencukupi");
            user.put("balance", user.getLong("balance") - voucher.getLong("price"));
            JSONObject created = Transactions.create(server, user, voucher, transaction.getString("phone"), transaction.getString("customer_id"), 1);
            return BackendServer.ok().put("transaction_id", created.getInt("id"));
        });
    }

    private static JSONObject order(BackendServer server, JSONObject user, Map<String, String> params) throws JSONException {
        JSONObject voucher = server.voucher(Integer.parseInt(params.getOrDefault("voucher_id", "0")));
        if (voucher == null || voucher.getInt("status") != 1) return BackendServer.fail("Produk sedang tidak tersedia");
        int quantity = Integer.parseInt(params.getOrDefault("quantity", "1"));
        if (quantity < voucher.getInt("min_quantity") || quantity > voucher.getInt("max_quantity")) {
            return BackendServer.fail("Jumlah minimal " + voucher.getInt("min_quantity") + " dan maksimal " + voucher.getInt("max_quantity"));
        }
        if (Settings.trxPin(server.seed, user) && !user.getString("pin").equals(params.get("pin"))) return BackendServer.fail("PIN salah");
        JSONObject payment = find(server.seed.getJSONArray("payments"), "id", params.getOrDefault("payment", ""));
        if (payment == null || payment.getBoolean("disabled")) return BackendServer.fail("Metode pembayaran tidak tersedia");
        if (voucher.has("ppob_product") || paysBill(server, voucher)) {
            // A bill check or payment is for a customer the seed holds; the payment costs the bill too.
            JSONObject customer = find(server.seed.getJSONArray("customers"), "id", params.getOrDefault("id_plgn", ""));
            if (customer == null) return BackendServer.fail("ID pelanggan tidak ditemukan");
            if (!voucher.has("ppob_product")) voucher = billed(voucher, customer);
        }
        long total = voucher.getLong("price") * quantity;
        if (voucher.getInt("type") != 0) {
            JSONObject courier = find(server.seed.getJSONArray("couriers"), "id", params.getOrDefault("shipping[courier_id]", ""));
            if (courier == null) return BackendServer.fail("Pilih kurir pengiriman");
            total += courier.getLong("cost");
        }
        boolean byBalance = payment.getString("id").equals("balance");
        if (byBalance && user.getLong("balance") < total) return BackendServer.fail("Saldo tidak mencukupi");
        if (byBalance) user.put("balance", user.getLong("balance") - total);
        JSONObject transaction = Transactions.create(server, user, voucher, params.getOrDefault("phone", ""), params.getOrDefault("id_plgn", ""), quantity)
                .put("price", total).put("status", byBalance ? "OK" : "WP");
        return BackendServer.ok().put("status", true).put("message", "Transaksi berhasil").put("results", new JSONObject().put("id", transaction.getInt("id")));
    }

    /** What an inquiry transaction offers next: the bill to pay, or the choices to pick from. */
    static void inquiry(BackendServer server, JSONObject voucher, JSONObject transaction, JSONObject details) throws JSONException {
        if (voucher.has("ppob_product")) {
            JSONObject customer = find(server.seed.getJSONArray("customers"), "id", transaction.getString("customer_id"));
            JSONObject product = server.voucher(voucher.getInt("ppob_product"));
            details.put("ppob_product", customer == null ? product : billed(product, customer));
            if (customer != null) {
                details.put("billing_details", new JSONArray().put(new JSONArray().put("Nama").put(customer.getString("name")))
                        .put(new JSONArray().put("Tagihan").put(money(customer.getLong("bill")))));
            }
        } else if (voucher.has("choices")) {
            JSONArray items = new JSONArray();
            for (int i = 0; i < voucher.getJSONArray("choices").length(); i++) {
                JSONObject choice = server.voucher(voucher.getJSONArray("choices").getInt(i));
                items.put(new JSONObject().put("id", String.valueOf(choice.getInt("id"))).put("name", choice.getString("name"))
                        .put("description", choice.optString("description")).put("price", choice.getString("price_str")));
            }
            details.put("product_choices", new JSONObject().put("title", "Pilih Penawaran").put("items", items)
                    .put("button", new JSONObject().put("order_negative", "Batal").put("order_positive", "Beli"))
                    .put("url", server.baseUrl() + "/api/v2/product-choice"));
        }
    }

    /** Whether the voucher pays a bill: another voucher's bill check offers it as its ppob_product. */
    private static boolean paysBill(BackendServer server, JSONObject voucher) throws JSONException {
        JSONArray all = server.seed.getJSONArray("vouchers");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optInt("ppob_product") == voucher.getInt("id")) return true;
        }
        return false;
    }

    /** The bill-payment voucher priced for this customer: the bill plus the voucher's own price. */
    private static JSONObject billed(JSONObject voucher, JSONObject customer) throws JSONException {
        long price = customer.getLong("bill") + voucher.getLong("price");
        return new JSONObject(voucher.toString()).put("price", price).put("price_str", money(price));
    }

    static JSONObject find(JSONArray rows, String key, String value) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString(key).equals(value)) return rows.getJSONObject(i);
        }
        return null;
    }

    static String money(long amount) {
        return String.format(new Locale("in", "ID"), "Rp%,d", amount);
    }
}
