/*
 * One chat message as the server sends it: text or file, its sender and chat, delivery and read
 * flags, and for secret chats the ciphertext with its nonce and key id. Translation and
 * transcription fields and the temporary, processing, downloaded and show-original flags are kept
 * for the screens that show the message.
 */
package com.example.unlimitedpossibilities12.api;

import com.google.gson.annotations.SerializedName;

/**
 * Gson fills instances by reflection on these fields through the implicit no-argument constructor,
 * so until a JSON key or a setter sets them every boolean is false, every number 0 and every
 * reference null.
 */
public class Message {
    private long id;
    private String content;
    /**
     * Sender and chat are read as whole nested JSON objects into User and Chat, not as bare ids.
     */
    private User sender;
    private Chat chat;
    private String timestamp;
    private String fileUrl;
    private String messageType;
    private String contentType;
    @SerializedName("delivered_status")
    private boolean delivered;
    /**
     * In the same way, the JSON key read_status maps onto read.
     */
    @SerializedName("read_status")
    private boolean read;
    private String encryptedContent;
    private String nonce;
    /**
     * The key id is boxed, so a message whose JSON has no publicKeyId keeps null here instead of
     * 0.
     */
    private Long publicKeyId;
    private String translatedContent;
    private String translationLanguage;
    private String transcribedContent;
    /**
     * Set on a message shown before the server has stored it.
     */
    private boolean temporary;
    /**
     * These three flags start false, and with no annotation Gson handles them under their field
     * names like the other fields. A message parsed from JSON that lacks these keys keeps them
     * false.
     */
    private boolean beingProcessed;
    private boolean fileDownloaded;
    private boolean showOriginal;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public Chat getChat() {
        return chat;
    }

    public void setChat(Chat chat) {
        this.chat = chat;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getEncryptedContent() {
        return encryptedContent;
    }

    public void setEncryptedContent(String encryptedContent) {
        this.encryptedContent = encryptedContent;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    /**
     * Returns null when no key id arrived. Unboxing that result straight into a long throws
     * NullPointerException.
     */
    public Long getPublicKeyId() {
        return publicKeyId;
    }

    public void setPublicKeyId(Long publicKeyId) {
        this.publicKeyId = publicKeyId;
    }

    public String getTranslatedContent() {
        return translatedContent;
    }

    public void setTranslatedContent(String translatedContent) {
        this.translatedContent = translatedContent;
    }

    public String getTranslationLanguage() {
        return translationLanguage;
    }

    public void setTranslationLanguage(String translationLanguage) {
        this.translationLanguage = translationLanguage;
    }

    public String getTranscribedContent() {
        return transcribedContent;
    }

    public void setTranscribedContent(String transcribedContent) {
        this.transcribedContent = transcribedContent;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    public boolean isBeingProcessed() {
        return beingProcessed;
    }

    public void setBeingProcessed(boolean beingProcessed) {
        this.beingProcessed = beingProcessed;
    }

    public boolean isFileDownloaded() {
        return fileDownloaded;
    }

    public void setFileDownloaded(boolean fileDownloaded) {
        this.fileDownloaded = fileDownloaded;
    }

    public boolean isShowOriginal() {
        return showOriginal;
    }

    public void setShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
    }
}
