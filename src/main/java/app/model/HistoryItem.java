package app.model;

public class HistoryItem {
    private String amount;
    private String accountNumber;
    private String accountName;
    private String bankName;
    private String date;
    private String status;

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
