/*
 * Models a file read from a JSON object using org.json, with Gson annotations that map the same
 * key names for Gson-based (de)serialization. The constructor copies each non-null key into a
 * field through a private setter. A JSONException stops parsing at the failing key, and the object
 * is returned with whatever was set before it. Unlike Adjunto, the id is a boxed Integer, so a
 * missing id stays null instead of 0. fileMimeType is declared as Object, although this
 * constructor only ever stores a String in it.
 */
package com.evnovio.android.free.model.entities;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class Archivo {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("fileUrl")
    @Expose
    private String fileUrl;
    @SerializedName("fileExternalEditUrl")
    @Expose
    private String fileExternalEditUrl;
    @SerializedName("fileName")
    @Expose
    private String fileName;
    @SerializedName("fileOrigName")
    @Expose
    private String fileOrigName;
    @SerializedName("fileType")
    @Expose
    private int fileType;
    @SerializedName("fileExtension")
    @Expose
    private String fileExtension;
    /**
     * Declared as Object, so when Gson fills it the value takes whatever JSON type arrives. The
     * org.json constructor below stores a String here.
     */
    @SerializedName("fileMimeType")
    @Expose
    private Object fileMimeType;
    @SerializedName("createdAt")
    @Expose
    private String createdAt;

    /**
     * Keys are read in order, and fileMimeType and createdAt come last. A malformed earlier value,
     * such as a non-numeric fileType, leaves both of them null.
     */
    public Archivo(JSONObject jsonArchivo) {
        try {
            // Id del archivo
            if (!jsonArchivo.isNull("id")) setId(jsonArchivo.getInt("id"));
            // Url del archivo
            if (!jsonArchivo.isNull("fileUrl")) setFileUrl(jsonArchivo.getString("fileUrl"));
            // Url del archivo para editar contenido
            if (!jsonArchivo.isNull("fileExternalEditUrl")) setFileExternalEditUrl(jsonArchivo.getString("fileExternalEditUrl"));
            // Nombre del archivo
            if (!jsonArchivo.isNull("fileName")) setFileName(jsonArchivo.getString("fileName"));
            // Nombre original del archivo
            if (!jsonArchivo.isNull("fileOrigName")) setFileOrigName(jsonArchivo.getString("fileOrigName"));
            // Tipo del archivo
            if (!jsonArchivo.isNull("fileType")) setFileType(jsonArchivo.getInt("fileType"));
            // Extencion del archivo
            if(!jsonArchivo.isNull("fileExtension")) setFileExtension(jsonArchivo.getString("fileExtension"));
            // Tipo de Mime del archivo
            if(!jsonArchivo.isNull("fileMimeType")) setFileMimeType(jsonArchivo.getString("fileMimeType"));
            // Fecha de creacion del archivo
            if (!jsonArchivo.isNull("createdAt")) setCreatedAt(jsonArchivo.getString("createdAt"));
        }
        catch(JSONException e){
            // Logs the message together with the stack trace and continues, so the caller always
            // receives an instance.
            Log.e("BLD", e.getMessage(), e);
        }
    }

    /**
     * Returns null when the id key was missing or null.
     */
    public Integer getId() {
        return id;
    }
    private void setId(Integer id) {
        this.id = id;
    }

    public String getFileUrl() {
        return fileUrl;
    }
    private void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileExternalEditUrl() {
        return fileExternalEditUrl;
    }
    private void setFileExternalEditUrl(String fileExternalEditUrl) {
        this.fileExternalEditUrl = fileExternalEditUrl;
    }

    public String getFileName() {
        return fileName;
    }
    private void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileOrigName() {
        return fileOrigName;
    }
    private void setFileOrigName(String fileOrigName) {
        this.fileOrigName = fileOrigName;
    }

    public int getFileType() {
        return fileType;
    }
    private void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getFileExtension() {
        return fileExtension;
    }
    private void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    /**
     * Callers must check or cast the type: it is a String when this constructor filled it, but may
     * be another type when Gson did.
     */
    public Object getFileMimeType() {
        return fileMimeType;
    }
    private void setFileMimeType(Object fileMimeType) {
        this.fileMimeType = fileMimeType;
    }

    public String getCreatedAt() {
        return createdAt;
    }
    private void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

}
