package app.model;

public class Transaction {
    private boolean registered;
    private String userName;
    private String phoneNumber;
    private String alternatePhone;
    private String date;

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
