/*
 * Reads one send-money history entry from JSON into six display strings: amount, account number,
 * account name, bank, date and status. Every field uses optString, so a missing key gives an empty
 * string rather than an exception.
 */
package app.model;

import org.json.JSONObject;

public class HistoryItem {
    private String amount;
    private String accountNumber;
    private String accountName;
    private String bankName;
    private String date;
    private String status;

    public static HistoryItem fromJson(JSONObject json) {
        HistoryItem item = new HistoryItem();
        item.amount = json.optString("amount");
        item.accountNumber = json.optString("account_number");
        item.accountName = json.optString("account_name");
        item.bankName = json.optString("bank");
        item.date = json.optString("date");
        item.status = json.optString("status");
        return item;
    }

    public String getAmount() {
        return this.amount;
    }

    public String getAccountNumber() {
        return this.accountNumber;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public String getBankName() {
        return this.bankName;
    }

    public String getDate() {
        return this.date;
    }

    public String getStatus() {
        return this.status;
    }
}
