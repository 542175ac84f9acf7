package app.model;

public class Page {
    private String iconUrl;
    private String label;
    private String summary;

    public String getIconUrl() {
        return this.iconUrl;
    }

    public String getLabel() {
        return this.label;
    }

    public String getSummary() {
        return this.summary;
    }
}
