/*
 * Holds one bank entry: id, name, phone, a remote image URL or a local image resource id, and an
 * active flag. The name, phone and image URL setters return this so they can be chained, as in new
 * BankItem().setName(n).setPhone(p); the id and resource setters return nothing.
 */
package app.model;

public class BankItem {
    private String id;
    private String name;
    private String phone;
    private String imageUrl;
    private int imageResId;
    private boolean active;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public BankItem setName(String name) {
        this.name = name;
        return this;
    }

    public String getPhone() {
        return this.phone;
    }

    public BankItem setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public BankItem setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public int getImageResId() {
        return this.imageResId;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    public boolean isActive() {
        return this.active;
    }
}
