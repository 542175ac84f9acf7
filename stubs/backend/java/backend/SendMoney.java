// Backend stand-in for tests and the start: bank transfers (send_money) from the seed's banks, bank accounts and transfers.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class SendMoney {
    static final String UNVERIFIED = "Transfer saldo hanya untuk akun terverifikasi, silakan verifikasi KTP kamu terlebih dahulu";
    private static final List<String> FLAGGED = List.of("SUSPECTED_ACCOUNT", "BLACK_LISTED", "INVALID_ACCOUNT_NUMBER");

    static void register(BackendServer server) {
        server.sections.put("send_money", (user, args) -> {
            JSONObject config = server.seed.getJSONObject("send_money");
            JSONArray transfers = server.seed.getJSONArray("transfers");
            String action = args.getOrDefault("action", "");
            if (action.equals("history")) return BackendServer.results(history(server, user, transfers));
            boolean verified = true;
            JSONArray unverified = config.getJSONArray("unverified");
            for (int i = 0; i < unverified.length(); i++) verified &= !unverified.getString(i).equals(user.getString("username"));
            if (action.equals("get")) {
                JSONObject info = BackendServer.results(new JSONObject(config, new String[]{"min", "max", "fee", "banks", "branches", "amount_limit", "account_limit", "operational_time", "info"}));
                return verified ? info : info.put("success", false).put("message", UNVERIFIED);
            }
            if (!verified) return BackendServer.fail(UNVERIFIED);
            long amount = Long.parseLong(args.getOrDefault("amount", "0"));
            JSONObject bank = config.getJSONObject("banks").optJSONObject(args.getOrDefault("bank", ""));
            if (amount < config.getLong("min") || amount > config.getLong("max")) return BackendServer.fail("Jumlah transfer di luar batas");
            if (bank == null || !bank.getString("status").equals("OPERATIONAL")) return BackendServer.fail("Bank tujuan tidak tersedia");
            String name = accountName(server, args);
            // The name is looked up only when the app asks again for it, as a bank inquiry takes a while.
            if (action.equals("check")) return BackendServer.results(new JSONObject().put("account_name", args.containsKey("get_account_inquiry") ? name : ""));
            if (!action.equals("send")) return BackendServer.fail("Aksi tidak dikenal: " + action);
            long total = amount + bank.getLong("fee") + config.getLong("fee");
            if (!user.getString("password").equals(args.get("password"))) return BackendServer.fail("Password salah");
            if (FLAGGED.contains(name)) return BackendServer.fail(name.replace('_', ' '));
            if (total > user.getLong("balance")) return BackendServer.fail("Saldo tidak cukup");
            user.put("balance", user.getLong("balance") - total);
            transfers.put(new JSONObject().put("id", transfers.length() + 1).put("username", user.getString("username"))
                    .put("amount", amount).put("bank", args.get("bank")).put("account_number", args.get("account_number"))
                    .put("account_name", name).put("status", "SUKSES").put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date())));
            return BackendServer.results(new JSONObject().put("id", transfers.length())
                    .put("message", "Transfer " + rupiah(amount) + " ke " + bank.getString("name") + " " + args.get("account_number") + " berhasil"));
        });
    }

    private static String accountName(BackendServer server, Map<String, String> args) throws JSONException {
        JSONArray accounts = server.seed.getJSONArray("bank_accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("bank").equals(args.get("bank")) && account.getString("account_number").equals(args.get("account_number"))) {
                return account.getString("name");
            }
        }
        return "INVALID_ACCOUNT_NUMBER";
    }

    private static JSONArray history(BackendServer server, JSONObject user, JSONArray transfers) throws JSONException {
        JSONObject banks = server.seed.getJSONObject("send_money").getJSONObject("banks");
        JSONArray out = new JSONArray();
        for (int i = transfers.length() - 1; i >= 0; i--) {
            JSONObject transfer = transfers.getJSONObject(i);
            if (!transfer.getString("username").equals(user.getString("username"))) continue;
            out.put(new JSONObject().put("amount", rupiah(transfer.getLong("amount"))).put("account_number", transfer.getString("account_number"))
                    .put("account_name", transfer.getString("account_name")).put("bank", banks.getJSONObject(transfer.getString("bank")).getString("name"))
                    .put("date", transfer.getString("date")).put("status", transfer.getString("status")));
        }
        return out;
    }

    private static String rupiah(long amount) {
        return String.format(new Locale("in", "ID"), "Rp%,d", amount);
    }
}
