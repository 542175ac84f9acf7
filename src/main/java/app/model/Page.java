/*
 * Reads an icon URL, label, summary and link from JSON, and missing keys become empty strings; the
 * link comes from the "url" key and the icon URL from "icon".
 */
package app.model;

import org.json.JSONObject;

public class Page {
    private String iconUrl;
    private String label;
    private String summary;
    private String link;

    public static Page fromJson(JSONObject json) {
        Page p = new Page();
        p.iconUrl = json.optString("icon");
        p.label = json.optString("label");
        p.summary = json.optString("summary");
        p.link = json.optString("url");
        return p;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    public String getLabel() {
        return this.label;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getLink() {
        return this.link;
    }
}
