/*
 * Declares the REST endpoints as Retrofit methods that BlendedApiClient.getClient turns into a
 * live implementation; relative paths resolve against its api/v4/ base, while an absolute URL in
 * an annotation or an @Url argument replaces it. Each method returns an RxJava Single that sends
 * the request on subscription and emits one body. Most hand back the raw ResponseBody for callers
 * to parse; three declare entity types that Gson fills in. Several paths have overloads that
 * differ only in parameters.
 */
package com.evnovio.android.free.controller.service.rest;

import com.evnovio.android.free.model.entities.CanTalkToResponse;
import com.evnovio.android.free.model.entities.DivisionesResponse;
import com.evnovio.android.free.model.entities.FavoritoResponse;

import io.reactivex.Single;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface BlendedApiInterface {

    /*
    AUTH
     */

    @FormUrlEncoded
    @POST("login")
    Single<ResponseBody> postLogin(@Field("user") String user, @Field("password") String password, @Field("country") int countryId);

    /**
     * Form-encoded, so the address travels as email=... in the request body rather than in the
     * URL.
     */
    @FormUrlEncoded
    @POST("recover")
    Single<ResponseBody> postRecoverEmail(@Field("email") String email);

    /*
    GOOGLE PLAY CHANGELOG
     */

    @GET("https://app.example/resources/changelog/android/es/current.txt")
    Single<ResponseBody> getGooglePlayChangelog();

    /*
    COUNTRIES
     */

    @GET("countries")
    Single<ResponseBody> getCountries();

    /*
    COMPLETE PROFILE
     */

    @GET("user")
    Single<ResponseBody> getUser(@Query("user_id") int user_id);

    @GET("rolesusuario")
    Single<ResponseBody> getRolesUsuario(@Query("user_id") int user_id);

    @FormUrlEncoded
    @POST("firstlogin")
    Single<ResponseBody> postFirstLogin(@Field("user_id") int user_id);

    /**
     * Multipart variant for a profile change with a file: primitive parts go through the Gson
     * converter, so 12 is sent as the JSON text 12 and true as true; Retrofit skips a null
     * attachment, which fits has_attach false.
     */
    @Multipart
    @POST("dataperfil")
    Single<ResponseBody> postDataPerfil(@Part("user_id") int user_id, @Part("editing_user_id") int editing_user_id, @Part("has_attach") boolean has_attachnment, @Part MultipartBody.Part attachment);

    /**
     * Form variant of the same path, chosen by argument types: each fieldMap entry becomes one
     * more field beside user_id and editing_user_id, and Retrofit rejects a null key or value in
     * the map.
     */
    @FormUrlEncoded
    @POST("dataperfil")
    Single<ResponseBody> postDataPerfil(@Field("user_id") int user_id, @Field("editing_user_id") int editing_user_id, @FieldMap Map<String, String> fieldMap);

    /*
    VIEW PROFILE
     */

    @GET("viewprofile")
    Single<ResponseBody> getViewProfile(@Query("mi_id") int mi_id, @Query("id") int id, @Query("institucion_id") int institucion_id);

    /*
    CHANGE PASSWORD
     */

    @FormUrlEncoded
    @POST("changepassword")
    Single<ResponseBody> postChangePassword(@Field("user_id") int user_id, @Field("old_pass") String old_pass, @Field("new_pass") String new_pass);

    /*
    SEARCH
     */

    @GET("search")
    Single<ResponseBody> getSearch(@Query("user_id") int user_id, @Query("term") String term);

    /*
    SIGN
     */

    @GET("mysign")
    Single<ResponseBody> getMySign(@Query("user_id") int user_id);

    /**
     * The signature part is expected from BlendedApiClient.prepareFilePart, which sets its part
     * name, filename and content type.
     */
    @Multipart
    @POST("firmaautorizacion")
    Single<ResponseBody> postFirmaAutorizacion(@Part("user_id") int user_id, @Part MultipartBody.Part firma);

    /*
    INSTITUTION
     */

    @GET("instituciones")
    Single<ResponseBody> getInstituciones(@Query("user_id") int user_id);

    /**
     * Parameter order here is institucion_id then user_id, the reverse of getGrupos, so positional
     * arguments must follow it.
     */
    @GET("favoritos")
    Single<ResponseBody> getFavoritos(@Query("institucion_id") int institucion_id, @Query("user_id") int user_id);

    /**
     * The body is parsed by Gson into DivisionesResponse before reaching the subscriber, so a JSON
     * shape mismatch fails the Single.
     */
    @GET("divisiones")
    Single<DivisionesResponse> getDivisiones(@Query("user_id") int user_id);

    @GET("divisionescurso")
    Single<ResponseBody> getDivisionesCurso(@Query("curso_id") int curso_id);

    @GET("grupos")
    Single<ResponseBody> getGrupos(@Query("user_id") int user_id, @Query("institucion_id") int institucion_id);

    @GET("grupos_publicos")
    Single<ResponseBody> getGruposPublicos(@Query("user_id") int user_id, @Query("institucion_id") int institucion_id);

    /**
     * Join and the first exit overload send the same three form fields; only the exit overload
     * with privado adds a fourth.
     */
    @FormUrlEncoded
    @POST("grupo_publico_join")
    Single<ResponseBody> postGrupoPublicoJoin(@Field("grupo_id") int grupo_id, @Field("institucion_id") int institucion_id, @Field("user_id") int user_id);

    @FormUrlEncoded
    @POST("grupo_publico_remove")
    Single<ResponseBody> postGrupoPublicoExit(@Field("grupo_id") int grupo_id, @Field("institucion_id") int institucion_id, @Field("user_id") int user_id);

    @FormUrlEncoded
    @POST("grupo_publico_remove")
    Single<ResponseBody> postGrupoPublicoExit(@Field("grupo_id") int grupo_id, @Field("institucion_id") int institucion_id, @Field("user_id") int user_id, @Field("privado") int privado);

    @GET("materiasdivision")
    Single<ResponseBody> getMaterias(@Query("user_id") int user_id, @Query("institucion_id") int institucion_id);

    @GET("institucion")
    Single<ResponseBody> getInstitucion(@Query("institucion_id") int institucion_id);

    @GET("institucionadmin")
    Single<ResponseBody> getInstitucionAdmin(@Query("institucion_id") int institucion_id);

    @GET("hijos_data")
    Single<ResponseBody> getHijosData(@Query("user_id") int user_id, @Query("institucion_id") int institucion_id);

    /**
     * A list bound to a bracketed field name repeats that field per element: ids [3, 7] give
     * hijos_id[]=3&hijos_id[]=7 with the brackets percent-encoded; an empty list sends no hijos_id
     * field.
     */
    @FormUrlEncoded
    @POST("asociarhijos")
    Single<ResponseBody> postAsociarHijos(@Field("padre_id") int padre_id, @Field("hijos_id[]") List<Integer> hijosIds);

    /**
     * Same repetition in the query string: one lista_dni[] parameter per entry of dni_list.
     */
    @GET("searchhijos")
    Single<ResponseBody> getSearchHijos(@Query("user_id") int user_id, @Query("lista_dni[]") List<String> dni_list);

    @GET("modulesconfig")
    Single<ResponseBody> getModulesConfig(@Query("institucion_id") int institucion_id);

    @GET("configuraciones")
    Single<ResponseBody> getConfiguraciones(@Query("institucion_id") int institucion_id);

    /*
    NEWSFEED/POST
     */

    @GET("newsfeed")
    Single<ResponseBody> getNewsfeed(@Query("user_id") int user_id, @Query("institucion_id") int institucion_id, @Query("limit") Integer limit, @Query("offset") Integer offset, @Query("division_id") Integer division_id, @Query("materia_id") Integer materia_id);

    @GET("canpost")
    Single<ResponseBody> getCanPost(@Query("user_id") int user_id, @Query("institucion_id") int institucion_id);

    @Multipart
    @POST("post")
    Single<ResponseBody> postPublicacion(@Part("user_id") RequestBody user_id,
                                         @Part("institucion_id") RequestBody institucion_id,
                                         @Part("texto") RequestBody texto,
                                         @Part("respuesta") RequestBody reply_to,
                                         @Part("post_as") RequestBody post_as,
                                         @PartMap Map<String, Integer> targets,
                                         @PartMap Map<String, Integer> extraTargets,
                                         @Part("has_attach") RequestBody has_attachnment,
                                         @Part List<MultipartBody.Part> attachments);

    @GET("post")
    Single<ResponseBody> getPost(@Query("post_id") int post_id, @Query("user_id") int user_id);

    /*
    COMMENT
     */

    @GET("comments")
    Single<ResponseBody> getComments(@Query("post_id") int post_id, @Query("offset") int offset);

    @FormUrlEncoded
    @POST("likecomment")
    Single<ResponseBody> postLikecomment(@Field("user_id") int user_id, @Field("comment_id") int comment_id);

    @FormUrlEncoded
    @POST("addcomment")
    Single<ResponseBody> postAddComment(@Field("user_id") int user_id, @Field("post_id") int post_id, @Field("texto") String texto);

    @FormUrlEncoded
    @POST("deletecomment")
    Single<ResponseBody> postDeleteComment(@Field("user_id") int user_id, @Field("comment_id") int comment_id);

    /*
    POST
     */

    @FormUrlEncoded
    @POST("likepost")
    Single<ResponseBody> postLikePost(@Field("user_id") int user_id, @Field("post_id") int post_id);

    @FormUrlEncoded
    @POST("deletepost")
    Single<ResponseBody> postDeletePost(@Field("user_id") int user_id, @Field("post_id") int post_id, @Field("delete_copy") int delete_copy);

    /**
     * Gson turns the reply into a FavoritoResponse instead of raw bytes.
     */
    @FormUrlEncoded
    @POST("favorito")
    Single<FavoritoResponse> postFavorito(@Field("user_id") int user_id, @Field("post_id") int post_id);


    /*
    EVENTOS
     */

    @GET("canpostevent")
    Single<ResponseBody> getCanPostEvent(@Query("institucion_id") int institucion_id, @Query("user_id") int user_id);

    @GET("evento")
    Single<ResponseBody> getEvento(@Query("user_id") int user_id, @Query("event_id") int event_id);

    @GET("eventos")
    Single<ResponseBody> getEventos(@Query("user_id") int user_id, @Query("institucion_id") int institucion_id, @Query("date_start") String date_start, @Query("date_end") String date_end);

    /**
     * Overload for several institutions: the list becomes repeated institucion_id[] query
     * parameters, where the other overload sends one plain institucion_id.
     */
    @GET("eventos")
    Single<ResponseBody> getEventos(@Query("user_id") int user_id, @Query("institucion_id[]") List<Integer> institucion_id, @Query("date_start") String date_start, @Query("date_end") String date_end);

    /**
     * eventos_ids[] repeats once per id, so deleting ids [4, 9] sends two fields.
     */
    @FormUrlEncoded
    @POST("deleteeventos")
    Single<ResponseBody> postDeleteEventos(@Field("user_id") int userId, @Field("eventos_ids[]") List<Integer> eventIds);

    /**
     * Both maps are flattened into the same form body after the named fields, so a key present in
     * both maps is sent twice.
     */
    @FormUrlEncoded
    @POST("evento")
    Single<ResponseBody> postEvento(@Field("user_id") int user_id, @Field("titulo") String titulo, @Field("post_as") String post_as, @Field("descripcion") String descripcion, @Field("date") String date, @Field("date_fin") String date_fin, @FieldMap Map<String, Integer> escuelas_id, @FieldMap Map<String, Integer> personas_id);

    /*
    AUTORIZACIONES
     */

    @GET("autorizaciones")
    Single<ResponseBody> getAutorizaciones(@Query("user_id") int user_id, @Query("institucion_id") int institucion_id, @Query("old") boolean old, @Query("search") String search, @QueryMap Map<String, Integer> filters, @Query("offset") Integer offset, @Query("limit") Integer limit, @Query("from") String dateFrom, @Query("to") String dateTo);

    @FormUrlEncoded
    @POST("aprobarautorizacion")
    Single<ResponseBody> postAprobarAutorizacion(@Field("user_id") int user_id, @Field("autorizacion_id") int autorizacion_id);

    @FormUrlEncoded
    @POST("createauth")
    Single<ResponseBody> postCreateAuth(@Field("user_id") int user_id, @Field("auth_id") int authId);

    @GET("autorizacion")
    Single<ResponseBody> getAutorizacion(@Query("user_id") int user_id, @Query("auth_id") int authId);

    /*
    EVENTO PERSONAL
     */
    @FormUrlEncoded
    @POST("eventopersonal")
    Single<ResponseBody> postEventoPersonal(@Field("user_id") int user_id, @Field("titulo") String title, @Field("post_as") String post_as, @Field("texto") String message, @Field("fecha") String date, @Field("fecha_fin") String date_end);

    /*
    NOTIFICACIONES
     */

    @GET("notificaciones")
    Single<ResponseBody> getNotificaciones(@Query("user_id") int user_id, @Query("notificacion_id") Integer notificacion_id);

    @GET("notificationsettings")
    Single<ResponseBody> getNotificationSettings(@Query("user_id") int user_id);

    /**
     * Booleans are written as the text true or false, e.g. post=true&like=false.
     */
    @FormUrlEncoded
    @POST("notificationsettings")
    Single<ResponseBody> postNotificacionesSettings(@Field("user_id") int user_id, @Field("post") boolean allow_post, @Field("like") boolean allow_like, @Field("answer") boolean allow_reply, @Field("message") boolean allow_message, @Field("event") boolean allow_event);

    /*
    CHAT
     */
    @GET("conversaciones")
    Single<ResponseBody> getConversaciones(@Query("user_id") int user_id);

    /**
     * Gson turns the reply into a CanTalkToResponse; mi_id holds the caller and user_id the other
     * person.
     */
    @GET("cantalk")
    Single<CanTalkToResponse> getCanTalkTo(@Query("mi_id") int mi_id, @Query("user_id") int target_user_id, @Query("institucion_id") int institucion_id);

    @GET("newconversation")
    Single<ResponseBody> getNewConversation(@Query("user_id") int user_id, @Query("otheruser_id") int otheruser_id, @Query("institucion_id") int institucion_id);

    /**
     * List overload for several recipients: otheruser_id[] repeats per id, where the other
     * overload sends a single otheruser_id.
     */
    @GET("newconversation")
    Single<ResponseBody> getNewConversation(@Query("user_id") int user_id, @Query("otheruser_id[]") List<Integer> otheruser_ids, @Query("institucion_id") int institucion_id);

    @GET("conversacion")
    Single<ResponseBody> getConversacion(@Query("conversacion_id") int conversacion_id, @Query("user_id") int user_id);

    /**
     * limit and offset are primitives here, so unlike the nullable newsfeed paging they are always
     * sent.
     */
    @GET("messages")
    Single<ResponseBody> getMessages(@Query("conversation_id") int conversation_id, @Query("limit") int limit, @Query("offset") int offset);

    @FormUrlEncoded
    @POST("messageread")
    Single<ResponseBody> postMessageRead(@Field("user_id") int user_id, @Field("mensaje_id") int mensaje_id);

    @FormUrlEncoded
    @POST("blockconversacion")
    Single<ResponseBody> postBlockConversation(@Field("user_id") int user_id, @Field("conversacion_id") int conversacion_id, @Field("institucion_id") int institucion_id);

    @GET("searchchat")
    Single<ResponseBody> getSearchChat(@Query("user_id") int user_id, @Query("institucion_id") int institucion_id, @Query("term") String term);

    @GET("textoroles")
    Single<ResponseBody> getRoles(@Query("user_id") int user_id, @Query("institucion_id") int institucion_id);

    @GET("message")
    Single<ResponseBody> getMessage(@Query("message_id") int message_id);

    /**
     * Field names are the literal keys on the wire, so conversation_id here and conversacion_id in
     * postDeleteConversacion must each stay as written.
     */
    @FormUrlEncoded
    @POST("conversationread")
    Single<ResponseBody> postConversationRead(@Field("user_id") int user_id, @Field("conversation_id") int conversation_id);

    @FormUrlEncoded
    @POST("deleteconversation")
    Single<ResponseBody> postDeleteConversacion(@Field("user_id") int user_id, @Field("conversacion_id") int conversacion_id);

    @GET
    @Streaming
    @Headers({"@: NoAuth", "@: UiProgress"})
    Single<ResponseBody> downloadFileWithDynamicUrl(@Url String fileUrl);

    /**
     * Targets an existing conversation through the conversation_id part.
     */
    @Multipart
    @POST("message")
    Single<ResponseBody> postMessage(@Part("user_id") RequestBody user_id, @Part("conversation_id") RequestBody conversation_id, @Part("message") RequestBody message, @Part("has_attach") RequestBody has_attach, @Part List<MultipartBody.Part> attachments);

    /**
     * Same path without a conversation_id part: the recipients map adds one part per entry, named
     * by its key, with the Integer value converted by Gson.
     */
    @Multipart
    @POST("message")
    Single<ResponseBody> postMessage(@Part("user_id") RequestBody user_id, @PartMap Map<String, Integer> recipients, @Part("message") RequestBody message, @Part("has_attach") RequestBody has_attach, @Part List<MultipartBody.Part> attachments);
}
