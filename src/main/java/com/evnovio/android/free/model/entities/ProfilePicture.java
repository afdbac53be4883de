/*
 * Holds the metadata of a profile image file, filled from a JSONObject by the constructor. The
 * Gson annotations give the same field names for Gson-based serialization.
 */
package com.evnovio.android.free.model.entities;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePicture {

    @SerializedName("fileOrigName")
    @Expose
    private String fileOrigName;
    @SerializedName("fileName")
    @Expose
    private String fileName;
    @SerializedName("fileUrl")
    @Expose
    private String fileUrl;
    @SerializedName("fileType")
    @Expose
    private Boolean fileType;
    @SerializedName("createdAt")
    @Expose
    private String createdAt;

    @SerializedName("id")
    @Expose
    private Integer id;

    /**
     * Keys are read in this order: fileName, fileUrl, id, fileOrigName, createdAt. If id is not an
     * integer, the exception skips fileOrigName and createdAt, which stay null. fileType is never
     * read here, so it stays null unless setFileType is called.
     */
    public ProfilePicture(JSONObject image) {
        try {
            if(!image.isNull("fileName")) {setFileName(image.getString("fileName"));}
            if(!image.isNull("fileUrl")) {setFileUrl(image.getString("fileUrl"));}
            if(!image.isNull("id")) {setId(image.getInt("id"));}
            if(!image.isNull("fileOrigName")) {setFileOrigName(image.getString("fileOrigName"));}
            if(!image.isNull("createdAt")) {setCreatedAt(image.getString("createdAt"));}
        } catch (JSONException e) {
            Log.e("BLD", e.toString());
        }
    }

    public Integer getId() {
        return id;
    }

    private void setId(Integer id) {
        this.id = id;
    }

    public String getFileOrigName() { return fileOrigName; }

    private void setFileOrigName(String fileOrigName) {
        this.fileOrigName = fileOrigName;
    }

    public String getFileName() {
        return fileName;
    }

    private void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    private void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public Boolean getFileType() {
        return fileType;
    }

    public void setFileType(Boolean fileType) {
        this.fileType = fileType;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    private void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

}
