/*
 * Models an attachment read from a JSON object, plus two static helpers over lists of attachments.
 * The constructor copies each non-null key into a field through a private setter, so nothing
 * outside can change the fields afterwards. Missing or null keys keep Java defaults: 0 for
 * numbers, null for strings. A value of the wrong type throws JSONException, which stops parsing
 * of the remaining keys and is only logged. Both helpers treat fileType 0 as a picture:
 * anyNotPicture looks for any other type, and getPictures keeps only type-0 items, sorted by
 * updatedAt.
 */
package com.evnovio.android.free.model.entities;

import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Adjunto {

    private int id;
    private String fileUrl;
    private String fileExternalEditUrl;
    private String fileOrigName;
    private String fileExtension;
    private String fileName;
    private int fileType;
    private String createdAt;
    private String updatedAt;

    /**
     * Keys are read in a fixed order, and a failure stops the keys that come after it. If
     * fileExtension is malformed, for example, fileName, createdAt, updatedAt and fileType stay
     * unset. Because fileType is read last, any earlier failure leaves it at 0, and the static
     * helpers then count the item as a picture.
     */
    public Adjunto(JSONObject jsonAdjunto) {
        try {
            // Id del adjunto
            if(!jsonAdjunto.isNull("id")) setId(jsonAdjunto.getInt("id"));
            // Url del adjunto
            if(!jsonAdjunto.isNull("fileUrl")) setFileUrl(jsonAdjunto.getString("fileUrl"));
            // Url del adjunto para editar contenido
            if(!jsonAdjunto.isNull("fileExternalEditUrl")) setFileExternalEditUrl(jsonAdjunto.getString("fileExternalEditUrl"));
            // Nombre original del adjunto
            if(!jsonAdjunto.isNull("fileOrigName")) setFileOrigName(jsonAdjunto.getString("fileOrigName"));
            // Extencion del adjunto
            if(!jsonAdjunto.isNull("fileExtension")) setFileExtension(jsonAdjunto.getString("fileExtension"));
            // Nombre del adjunto
            if(!jsonAdjunto.isNull("fileName")) setFileName(jsonAdjunto.getString("fileName"));
            // Fecha de creacion del adjunto
            if(!jsonAdjunto.isNull("createdAt")) setCreatedAt(jsonAdjunto.getString("createdAt"));
            // Fecha de ultima edicion
            if(!jsonAdjunto.isNull("updatedAt")) setUpdatedAt(jsonAdjunto.getString("updatedAt"));
            // Tipo de adjunto
            if(!jsonAdjunto.isNull("fileType")) setFileType(jsonAdjunto.getInt("fileType"));
        }
        catch(JSONException e){
            // Only the exception text is logged, with no stack trace. The constructor still
            // returns the partly filled object.
            Log.e("BLD", e.toString());
        }
    }

    public int getId() {
        return id;
    }
    private void setId(int id) {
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

    public String getFileOrigName() {
        return fileOrigName;
    }
    private void setFileOrigName(String fileOrigName) {
        this.fileOrigName = fileOrigName;
    }

    public String getFileExtension() {
        return fileExtension;
    }
    private void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileName() {
        return fileName;
    }
    private void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getCreatedAt() {
        return createdAt;
    }
    private void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }
    private void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getFileType() {
        return fileType;
    }
    private void setFileType(int fileType) {
        this.fileType = fileType;
    }


    /**
     * Returns true as soon as one element has a fileType other than 0. An empty list gives false.
     */
    public static boolean anyNotPicture(List<Adjunto> adjuntos) {
        return Stream.of(adjuntos).anyMatch(a -> a.getFileType()!=0);
    }

    public static List<Adjunto> getPictures(List<Adjunto> adjuntos) {
        // The filter collects into a new list, so the sort below does not reorder the caller's
        // list.
        List<Adjunto> pictures = Stream.of(adjuntos).filter(a -> a.getFileType()==0).collect(Collectors.<Adjunto>toList());
        // Sorts ascending by comparing the updatedAt strings, ignoring case. The order is by text,
        // not by parsed time. Every picture needs a non-null updatedAt, because
        // compareToIgnoreCase is called on it.
        Collections.sort(pictures, (a, b) -> {
            return a.getUpdatedAt().compareToIgnoreCase(b.getUpdatedAt());
        });

        return pictures;
    }

}
