/*
 * A banner's image and link, held as plain strings with getters and setters.
 */
package model;

public class Banner {
    private String image;
    private String url;

    public String getImage() {
        return this.image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
