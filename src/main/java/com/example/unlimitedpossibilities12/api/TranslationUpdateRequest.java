/*
 * Body of saveTranslation: a message's translated text and the language it was translated into.
 */
package com.example.unlimitedpossibilities12.api;

public class TranslationUpdateRequest {
    private String translatedContent;
    private String translationLanguage;

    public TranslationUpdateRequest(String translatedContent, String translationLanguage) {
        this.translatedContent = translatedContent;
        this.translationLanguage = translationLanguage;
    }
}
