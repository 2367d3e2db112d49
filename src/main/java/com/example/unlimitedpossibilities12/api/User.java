/*
 * One messenger user as the server sends it: id, name, avatar URL, bio and online state. Senders
 * parsed by hand from message JSON fill only id, username and avatar.
 */
package com.example.unlimitedpossibilities12.api;

public class User {
    private int id;
    private String username;
    private String avatar;
    private String bio;
    private boolean online;

    public User() {}

    public User(int id, String username, String avatar) {
        this.id = id;
        this.username = username;
        this.avatar = avatar;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getBio() {
        return bio;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
