/*
 * Body of saveSettings: one user's translation settings for a call room. toString prints every
 * field.
 */
package com.example.unlimitedpossibilities12.api;

/**
 * There are no getters, so the fields are read only by Gson's reflection, which sends them under
 * these exact names, and by toString.
 */
public class Settings {
    private String roomId;
    private String userId;
    private boolean translationEnabled;
    private String targetLanguage;
    private boolean ttsEnabled;

    public Settings(String roomId, String userId, boolean translationEnabled, String targetLanguage, boolean ttsEnabled) {
        this.roomId = roomId;
        this.userId = userId;
        this.translationEnabled = translationEnabled;
        this.targetLanguage = targetLanguage;
        this.ttsEnabled = ttsEnabled;
    }

    @Override
    public String toString() {
        // For example, roomId "r1", userId "7", translation on, language "en" and TTS off give
        // Settings{roomId='r1', userId='7', translationEnabled=true, targetLanguage='en',
        // ttsEnabled=false}. A null string prints as 'null' inside the quotes.
        return "Settings{" +
                "roomId='" + roomId + '\'' +
                ", userId='" + userId + '\'' +
                ", translationEnabled=" + translationEnabled +
                ", targetLanguage='" + targetLanguage + '\'' +
                ", ttsEnabled=" + ttsEnabled +
                '}';
    }
}
