/*
 * Holds seven optional site metadata strings copied from the snake_case keys of a JSON object. Its
 * setters are all private, so values are fixed after construction.
 */
package com.evnovio.android.free.model.entities;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphData {
    private String siteType;
    private String siteUrl;
    private String siteVideoUrl;
    private String siteTitle;
    private String siteName;
    private String siteDescription;
    /**
     * Stored as the raw string value of the images key, not as a parsed list.
     */
    private String images;

    /**
     * Keys that are absent or JSON null leave their field null, so any getter may return null.
     */
    public GraphData(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("site_type")) setSiteType(jsonObject.getString("site_type"));
            if (!jsonObject.isNull("site_url")) setSiteUrl(jsonObject.getString("site_url"));
            if (!jsonObject.isNull("site_video_url")) setSiteVideoUrl(jsonObject.getString("site_video_url"));
            if (!jsonObject.isNull("site_title")) setSiteTitle(jsonObject.getString("site_title"));
            if (!jsonObject.isNull("site_name")) setSiteName(jsonObject.getString("site_name"));
            if (!jsonObject.isNull("site_description")) setSiteDescription(jsonObject.getString("site_description"));
            // getString turns a non-string value, such as an array, into its JSON text.
            if (!jsonObject.isNull("images")) setImages(jsonObject.getString("images"));
        } catch (JSONException e) {
            // Logs only the exception text, without a stack trace; fields read before the failure
            // keep their values.
            Log.e("BLD", e.toString());
        }
    }

    private void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getSiteName() {
        return siteName;
    }

    private void setSiteTitle(String siteTitle) {
        this.siteTitle = siteTitle;
    }

    public String getSiteTitle() {
        return siteTitle;
    }

    private void setSiteDescription(String siteDescription) {
        this.siteDescription = siteDescription;
    }

    public String getSiteDescription() {
        return siteDescription;
    }

    private void setSiteType(String siteType) {
        this.siteType = siteType;
    }

    public String getSiteType() {
        return siteType;
    }

    private void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    private void setSiteVideoUrl(String siteVideoUrl) {
        this.siteVideoUrl = siteVideoUrl;
    }

    public String getSiteVideoUrl() {
        return siteVideoUrl;
    }

    private void setImages(String images) {
        this.images = images;
    }

    public String getImages() {
        return images;
    }
}
