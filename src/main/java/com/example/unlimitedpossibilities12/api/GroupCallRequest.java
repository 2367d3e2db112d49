/*
 * An incoming group call invitation: who started it, the room and everyone invited. Ids are kept
 * as text, as they arrive in the invitation frame. Serializable lets it travel in Intent extras.
 */
package com.example.unlimitedpossibilities12.api;

import java.io.Serializable;
import java.util.List;

public class GroupCallRequest implements Serializable {
    private String type;
    private String initiatorId;
    private String initiatorName;
    private String roomId;
    private List<String> recipientIds;

    public GroupCallRequest() {}

    public void setType(String type) {
        this.type = type;
    }

    public String getInitiatorId() {
        return initiatorId;
    }

    public void setInitiatorId(String initiatorId) {
        this.initiatorId = initiatorId;
    }

    public String getInitiatorName() {
        return initiatorName;
    }

    public void setInitiatorName(String initiatorName) {
        this.initiatorName = initiatorName;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public List<String> getRecipientIds() {
        return recipientIds;
    }

    public void setRecipientIds(List<String> recipientIds) {
        this.recipientIds = recipientIds;
    }
}
