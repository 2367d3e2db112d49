/*
 * A chat as the server stores it: id, name and whether it is private or secret. The last message,
 * its timestamp and the unread count are filled in on the client for the chat lists.
 */
package com.example.unlimitedpossibilities12.api;

public class Chat {
    private long id;
    private String name;
    private boolean isPrivate;
    /**
     * Boxed, because chats from the server may carry no value; callers check for null.
     */
    private Boolean isSecret;
    private String lastMessage;
    private String timestamp;
    private int unreadCount;

    // A group chat to be created
    public Chat(String name) {
        this.name = name;
    }

    // A chat to be created, private or not
    public Chat(String name, boolean isPrivate) {
        this.name = name;
        this.isPrivate = isPrivate;
    }

    // An existing chat known by id and name
    public Chat(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public Boolean getIsSecret() {
        return isSecret;
    }

    public void setIsSecret(Boolean isSecret) {
        this.isSecret = isSecret;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
