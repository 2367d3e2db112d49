/*
 * Body for generateMessage: a list of earlier messages plus a preference string, both stored
 * without copying.
 */
package com.example.unlimitedpossibilities12.api;

import java.util.List;

public class GenerateMessageRequest {
    List<Message> history;
    String preference;

    public GenerateMessageRequest(List<Message> history, String preference) {
        this.history = history;
        this.preference = preference;
    }
}
