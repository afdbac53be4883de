/*
 * A message post extending Post, built from JSON. Scalar keys go through private setters, and the
 * arrays "vistos", "adjuntos" and "likes" become lists of Visto, Adjunto and Like. Each array has
 * its own inner try blocks, so one malformed element is logged and skipped while the others are
 * kept. The author and graphData are read as text and parsed again into JSON objects. The group
 * map is never read from JSON: setAsociatedGroupPostMap must be called before getAsociatedGroups
 * or deleteGroup.
 */
package com.evnovio.android.free.model.entities;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Communication extends Post {

    private String texto;
    private int visitas;
    private List<Visto> vistos;
    private List<Adjunto> adjuntos;
    private List<Like> likes;
    private Map<String, String> asociatedGroupPostMap;
    private GraphData graphData;
    private int comentariosCount;
    private boolean habilitarRespuestas;
    private boolean favorite;
    private User posteadoPor;


    /**
     * A list whose key is absent or null stays null, not empty. A failure in an outer read, such
     * as a non-numeric "visitas", stops every key after it.
     */
    public Communication(JSONObject jsonPost) {
        super(jsonPost);
        try {
            // Texto del mensaje
            if(!jsonPost.isNull("texto")) setTexto(jsonPost.getString("texto"));
            // Cantidad de usuarios que han visto el mensaje
            if(!jsonPost.isNull("visitas")) setVisitas(jsonPost.getInt("visitas"));
            // Lista de visitas
            if(!jsonPost.isNull("vistos")){
                // Starts empty so that, if the value is not an array, the loop runs zero times and
                // vistos ends up as an empty list instead of null.
                JSONArray jsonVisitas =  new JSONArray();
                try{
                    jsonVisitas = jsonPost.getJSONArray("vistos");
                }
                catch (JSONException e) {
                    Log.e("BLD", e.getMessage(), e);
                }
                List<Visto> vistos = new ArrayList<>();
                for(int i = 0; i < jsonVisitas.length(); i++){
                    try {
                        // Only the JSONException from get is caught here. A bad element is skipped
                        // and the loop goes on to the next index.
                        JSONObject jsonVisto = (JSONObject)jsonVisitas.get(i);
                        Visto visto = new Visto(jsonVisto);
                        vistos.add(visto);
                    }
                    catch (JSONException e) {
                        Log.e("BLD", e.getMessage(), e);
                    }
                }
                this.setVistos(vistos);
            }
            //  Lista de adjuntos
            if(!jsonPost.isNull("adjuntos")) {
                // Same pattern as vistos: if the value is not an array, the result is an empty
                // attachment list.
                JSONArray jsonAdjuntos =  new JSONArray();
                try{
                    jsonAdjuntos = jsonPost.getJSONArray("adjuntos");
                }
                catch (JSONException e) {
                    Log.e("BLD", e.getMessage(), e);
                }
                List<Adjunto> adjuntos = new ArrayList<>();
                for(int i = 0; i < jsonAdjuntos.length(); i++){
                    try {
                        JSONObject jsonAdjunto = (JSONObject)jsonAdjuntos.get(i);
                        // Adjunto catches its own parse errors, so a partly parsed attachment is
                        // still added to the list.
                        Adjunto adjunto = new Adjunto(jsonAdjunto);
                        adjuntos.add(adjunto);
                    }
                    catch (JSONException e) {
                        Log.e("BLD", e.getMessage(), e);
                    }
                }
                this.setAdjuntos(adjuntos);
            }
            // Lista de likes
            if(!jsonPost.isNull("likes")) {
                // Same pattern again: a value that is not an array yields an empty likes list.
                JSONArray jsonLikes =  new JSONArray();
                try{
                    jsonLikes = jsonPost.getJSONArray("likes");
                }
                catch (JSONException e) {
                    Log.e("BLD", e.getMessage(), e);
                }
                List<Like> likes = new ArrayList<>();
                for(int i = 0; i < jsonLikes.length(); i++){
                    try {
                        JSONObject jsonLike = (JSONObject)jsonLikes.get(i);
                        Like like = new Like(jsonLike);
                        likes.add(like);
                    }
                    catch (JSONException e) {
                        Log.e("BLD", e.getMessage(), e);
                    }
                }
                this.setLikes(likes);
            }
            // Usuario que creo el post
            if(!jsonPost.isNull("posteadoPor")) {
                // The value is read as text and parsed again, so the author can arrive as a JSON
                // string that holds an object.
                JSONObject jsonUser = new JSONObject(jsonPost.getString("posteadoPor"));
                User user = new User(jsonUser);
                this.setPosteadoPor(user);
            }
            // Cantidad de comentarios
            if(!jsonPost.isNull("comentariosCount")) setComentariosCount(jsonPost.getInt("comentariosCount"));
            // Habilitar respuestas
            if(!jsonPost.isNull("habilitarRespuestas")) setHabilitarRespuestas(jsonPost.getBoolean("habilitarRespuestas"));
            // Grafico de estadisticas
            if(!jsonPost.isNull("graphData")) setGraphData(jsonPost.getString("graphData"));

            if(!jsonPost.isNull("favorite")) setFavorite(jsonPost.getBoolean("favorite"));

        }
        catch(JSONException e){
            // Logs only the exception text. Fields parsed before the failure are kept.
            Log.e("BLD", e.toString());
        }
    }

    public String getTexto() {
        return texto;
    }
    private void setTexto(String texto) {
        this.texto = texto;
    }

    public int getVisitas() {
        return visitas;
    }
    private void setVisitas(int visitas) {
        this.visitas = visitas;
    }

    public List<Visto> getVistos() {
        return vistos;
    }
    private void setVistos(List<Visto> vistos) {
        this.vistos = vistos;
    }

    public List<Adjunto> getAdjuntos() {
        return adjuntos;
    }
    private void setAdjuntos(List<Adjunto> adjuntos) {
        this.adjuntos = adjuntos;
    }

    public List<Like> getLikes() {
        return likes;
    }
    /**
     * Stores the given list as is, replacing the one parsed from JSON.
     */
    public void setLikes(List<Like> likes) {
        this.likes =likes;
    }

    public int getComentariosCount() {
        return comentariosCount;
    }
    private void setComentariosCount(int comentariosCount) {
        this.comentariosCount = comentariosCount;
    }

    public boolean isHabilitarRespuestas() {
        return habilitarRespuestas;
    }
    private void setHabilitarRespuestas(boolean habilitarRespuestas) {
        this.habilitarRespuestas = habilitarRespuestas;
    }

    /**
     * Returns this so the call can be chained right after construction.
     */
    public Communication setAsociatedGroupPostMap(Map<String, String> asociatedGroupPostMap) {
        this.asociatedGroupPostMap = asociatedGroupPostMap;
        return this;
    }
    public Map<String, String> getAsociatedGroupPostMap() {
        return this.asociatedGroupPostMap;
    }

    /**
     * Returns the map's live key view, so removing a key from it also removes that entry from the
     * map. It throws NullPointerException if the map was never set.
     */
    public Set<String> getAsociatedGroups() {
        return this.asociatedGroupPostMap.keySet();
    }

    private void setGraphData(String string) {
        try {
            // The text is parsed into a JSONObject first. If it is not valid JSON, the error is
            // logged and graphData keeps its previous value.
            this.graphData = new GraphData(new JSONObject(string));
        } catch (JSONException e) {
            Log.e("BLD", e.getMessage(), e);
        }
    }

    public GraphData getGraphData() {
        return graphData;
    }

    /**
     * Removing a key that is not present leaves the map unchanged.
     */
    public void deleteGroup(String key) {
        this.asociatedGroupPostMap.remove(key);
    }

    public void setFavorite(boolean value) {
        this.favorite = value;
    }

    public boolean getFavorite() {
        return favorite;
    }

    private void setPosteadoPor(User posteadoPor) {
        this.posteadoPor = posteadoPor;
    }

    public User getPosteadoPor() {
        return posteadoPor;
    }
}
