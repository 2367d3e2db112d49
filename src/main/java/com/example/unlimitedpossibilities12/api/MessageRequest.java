/*
 * A prompt and a target language that are fixed after construction, sent as the body of both
 * translateMessage and spellCheckMessage.
 */
package com.example.unlimitedpossibilities12.api;

public class MessageRequest {
    private String prompt;
    private String targetLanguage;

    public MessageRequest(String prompt, String targetLanguage) {
        this.prompt = prompt;
        this.targetLanguage = targetLanguage;
    }

    // Геттеры
    public String getPrompt() { return prompt; }
    public String getTargetLanguage() { return targetLanguage; }
}
