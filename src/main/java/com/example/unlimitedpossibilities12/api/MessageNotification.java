/*
 * Body of notifyMessage: who sent what to whom in which chat, so the server can notify the
 * recipient.
 */
package com.example.unlimitedpossibilities12.api;

public class MessageNotification {
    private int senderId;
    private int recipientId;
    private String content;
    private long chatId;

    public MessageNotification(int senderId, int recipientId, String content, long chatId) {
        this.senderId = senderId;
        this.recipientId = recipientId;
        this.content = content;
        this.chatId = chatId;
    }
}
