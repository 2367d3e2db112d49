/*
 * Body sent by initiateCall to describe a call from one user id to another for a room. Each longer
 * constructor sets one more field, and anything not passed keeps its default. So type is null
 * unless it is given to the five-argument constructor or set with setType, and callerAvatar can be
 * set only through its setter. toString prints every field.
 */
package com.example.unlimitedpossibilities12.api;

import java.io.Serializable;

public class CallRequest implements Serializable {
    private String type;
    /**
     * The ids are int, matching the int user ids used by App and the user endpoints. An unset id
     * stays 0.
     */
    private int callerId;
    private int recipientId;
    /**
     * Every constructor except the empty one takes a roomId argument, but none checks it for null
     * or empty.
     */
    private String roomId;
    private String callerName;
    private String callerAvatar;

    // Пустой конструктор
    public CallRequest() {}

    public CallRequest(int callerId, int recipientId, String roomId) {
        this.callerId = callerId;
        this.recipientId = recipientId;
        this.roomId = roomId;
    }
    public CallRequest(int callerId, int recipientId, String roomId, String callerName) {
        this.callerId = callerId;
        this.recipientId = recipientId;
        this.roomId = roomId;
        this.callerName = callerName;
    }
    public CallRequest(int callerId, int recipientId, String roomId, String callerName, String type) {
        this.callerId = callerId;
        this.recipientId = recipientId;
        this.roomId = roomId;
        this.callerName = callerName;
        this.type = type;
    }

    // Геттеры и сеттеры
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCallerId() {
        return callerId;
    }

    public void setCallerId(int callerId) {
        this.callerId = callerId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getCallerName() {
        return callerName;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public int getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(int recipientId) {
        this.recipientId = recipientId;
    }

    public String getCallerAvatar() {
        return callerAvatar;
    }

    public void setCallerAvatar(String callerAvatar) {
        this.callerAvatar = callerAvatar;
    }

    /**
     * Lists all six fields on one line, with strings in single quotes and null values printed as
     * null.
     */
    @Override
    public String toString() {
        return "CallRequest{" +
                "type='" + type + '\'' +
                ", callerId=" + callerId +
                ", roomId='" + roomId + '\'' +
                ", callerName='" + callerName + '\'' +
                ", recipientId=" + recipientId +
                ", callerAvatar='" + callerAvatar + '\'' +
                '}';
    }
}
