package app.model;

public class Transaction2 {
    private String imageUrl;
    private String providerName;
    private String voucherName;
    private String phoneNumber;
    private String fallbackPhone;
    private String price;
    private String date;
    private String status;

    private boolean hasStatus(String code, String... words) {
        if (this.status.equals(code)) return true;
        for (String word : words) {
            if (this.status.toLowerCase().contains(word)) return true;
        }
        return false;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getProviderName() {
        return this.providerName;
    }

    public String getVoucherName() {
        return this.voucherName;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public String getFallbackPhone() {
        return this.fallbackPhone;
    }

    public String getPrice() {
        return this.price;
    }

    public String getDate() {
        return this.date;
    }

    public String getStatus() {
        return this.status;
    }

    public boolean isOk() {
        return hasStatus("OK", "sukses", "berhasil");
    }

    public boolean isPending() {
        return hasStatus("WP", "menunggu", "pending");
    }

    public boolean isInProgress() {
        return hasStatus("IP", "proses");
    }

    public boolean isClosed() {
        return hasStatus("CL", "gagal", "tutup");
    }

    public boolean isCancelled() {
        return hasStatus(null, "batal");
    }
}
