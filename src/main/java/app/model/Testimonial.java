package app.model;

public class Testimonial {
    private boolean registered;
    private String userName;
    private String phoneNumber;
    private String message;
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

    public String getMessage() {
        return this.message;
    }

    public String getDate() {
        return this.date;
    }
}
