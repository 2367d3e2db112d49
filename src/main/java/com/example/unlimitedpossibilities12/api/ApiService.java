/*
 * Declares the Retrofit endpoints the client uses to reach its backend for users, chats, messages,
 * files, calls, public keys, settings, and text or voice processing. Retrofit generates the
 * implementation. Each method returns an unexecuted retrofit2.Call, and nothing is sent until the
 * caller runs it with execute or enqueue. Replies typed Void or ResponseBody bypass model
 * conversion, while the others are converted into this package's model classes.
 */
package com.example.unlimitedpossibilities12.api;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * retrofit2.Call is written out in full on every method because this package declares its own Call
 * model, which the short name would refer to.
 */
public interface ApiService {
    @GET("users")
    retrofit2.Call<List<User>> getUsers();

    /**
     * The text fields go as named parts. The file part takes its name and filename from the
     * MultipartBody.Part the caller builds, because Retrofit forbids a part name in the annotation
     * for that type.
     */
    @POST("users/create")
    @Multipart
    retrofit2.Call<User> createUser(
            @Part("username") RequestBody username,
            @Part("password") RequestBody password,
            @Part("bio") RequestBody bio,
            @Part MultipartBody.Part file
    );

    @POST("users/login")
    retrofit2.Call<User> loginUser(@Body LoginRequest loginRequest);
    @GET("users/{id}")
    retrofit2.Call<User> getUserById(@Path("id") int id);

    @PUT("users/{id}")
    @Multipart
    retrofit2.Call<User> updateUser(
            @Path("id") int id,
            @Part("info") RequestBody info,
            @Part MultipartBody.Part file
    );
    /**
     * Paths starting with a slash resolve from the host root and drop any path in the base URL.
     * Paths without one, like users, are appended to the base URL. Both styles appear in this
     * interface.
     */
    @GET("/api/public_keys/{userId}")
    retrofit2.Call<PublicKeyResponse> getPublicKey(@Path("userId") long userId);

    @GET("users/by-username/{username}")
    retrofit2.Call<User> getUserByUsername(@Path("username") String username);

    @POST("chats")
    retrofit2.Call<Chat> createChat(@Body Chat chatData);

    @GET("chats")
    retrofit2.Call<List<Chat>> getChats();

    @GET("chats/{chatId}")
    retrofit2.Call<Chat> getChatById(@Path("chatId") long chatId);

    @GET("users/{userId}/private-chats")
    retrofit2.Call<List<Chat>> getPrivateChats(@Path("userId") int userId);

    /**
     * The reply is parsed into a generic map, so callers read its keys and cast the values
     * themselves.
     */
    @GET("chats/check")
    retrofit2.Call<Map<String, Object>> checkChatByUsers(@Query("name1") String name1, @Query("name2") String name2);

    @GET("chats/{chatId}/messages")
    retrofit2.Call<List<Message>> getMessagesByChatId(@Path("chatId") long chatId);

    @GET("messages")
    retrofit2.Call<List<Message>> getMessages(@Query("chatId") long chatId);

    @GET("messages/{messageId}")
    retrofit2.Call<Message> getMessageById(@Path("messageId") long messageId);

    @GET("messages/search")
    retrofit2.Call<Message> searchMessage(@Query("content") String content, @Query("senderId") int senderId, @Query("chatId") long chatId);

    @POST("files/upload")
    @Multipart
    retrofit2.Call<FileUploadResponse> uploadFile(@Part MultipartBody.Part file);

    @POST("messages/notify")
    retrofit2.Call<Void> notifyMessage(@Body MessageNotification notification);

    /**
     * The caller supplies a ready RequestBody and gets the raw ResponseBody back, so the caller
     * must read and close its bytes.
     */
    @POST("tts")
    retrofit2.Call<ResponseBody> generateTTS(@Body okhttp3.RequestBody requestBody);

    /**
     * Retrofit rejects a null value for a path parameter, so the boxed messageId must be non-null.
     */
    @POST("transcribe/{messageId}")
    retrofit2.Call<String> transcribeAudio(@Path("messageId") Long messageId, @Body Map<String, String> requestBody);

    @POST("users/{userId}/private-chats/{chatId}/add")
    retrofit2.Call<Void> addChatToUser(@Path("userId") int userId, @Path("chatId") long chatId);

    @POST("webrtc/call")
    retrofit2.Call<Void> initiateCall(@Body CallRequest request);

    /**
     * Call here is this package's call-history model, not retrofit2.Call.
     */
    @GET("calls")
    retrofit2.Call<List<Call>> getCalls(@Query("userId") int userId);

    @DELETE("calls/{callId}")
    retrofit2.Call<Void> deleteCall(@Path("callId") long callId, @Query("userId") int userId);

    @DELETE("users/{userId}/private-chats/{chatId}")
    retrofit2.Call<Void> deleteChatFromUser(@Path("userId") int userId, @Path("chatId") long chatId);

    @POST("/api/generate-message")
    retrofit2.Call<String> generateMessage(@Body GenerateMessageRequest request);

    @DELETE("users/{id}")
    retrofit2.Call<ResponseBody> deleteUser(@Path("id") int userId);

    @POST("/api/translate")
    retrofit2.Call<String> translateMessage(@Body MessageRequest request);

    @POST("/api/spellcheck")
    retrofit2.Call<String> spellCheckMessage(@Body MessageRequest request);

    @POST("/api/public_keys")
    retrofit2.Call<Void> uploadPublicKey(@Body PublicKeyRequest request);

    @GET("public_keys/history/{publicKeyId}")
    retrofit2.Call<PublicKeyResponse> getPublicKeyById(@Path("publicKeyId") long publicKeyId);

    @POST("/api/settings")
    retrofit2.Call<Void> saveSettings(@Body Settings request);

    @DELETE("users/private-chats/check/{chatId}")
    retrofit2.Call<ResponseBody> checkAndDeleteChat(@Path("chatId") long chatId);

    @GET("users/{userId}/private-chats/{chatId}/exists")
    retrofit2.Call<ResponseBody> checkChatExists(@Path("userId") long userId, @Path("chatId") long chatId);

    @GET("/api/messages/file_metadata/{messageId}")
    retrofit2.Call<FileMetadata> getFileMetadata(@Path("messageId") long messageId);

    /**
     * The nonce and messageId travel as text parts beside the file part. Because messageId is a
     * RequestBody, the caller must convert the id to a body before calling.
     */
    @Multipart
    @POST("/api/messages/upload_encrypted_file")
    retrofit2.Call<FileUploadResponse> uploadEncryptedFile(
            @Part MultipartBody.Part file,
            @Part("nonce") RequestBody nonce,
            @Part("messageId") RequestBody messageId
    );

    @POST("/api/messages/{messageId}/translate")
    retrofit2.Call<Void> saveTranslation(@Path("messageId") long messageId, @Body TranslationUpdateRequest request);

    /**
     * The audio is the only multipart part. The languages and the TTS flag travel as URL query
     * parameters.
     */
    @Multipart
    @POST("/api/global-assistant/translate-voice")
    retrofit2.Call<Map<String, Object>> translateVoice(
            @Part MultipartBody.Part audio,
            @Query("targetLanguage") String targetLanguage,
            @Query("sourceLanguage") String sourceLanguage,
            @Query("withTts") boolean withTts
    );
}
