/*
 * Holds one call-history entry, which is either a one-on-one call with a caller and receiver, or a
 * group call with an initiator, participants and a room id. Each constructor fills its own set of
 * fields and leaves the other set null, so readers must check which kind they have. There are no
 * setters, and Serializable lets instances be passed in Intent extras.
 */
package com.example.unlimitedpossibilities12.api;

import java.io.Serializable;
import java.util.List;

public class Call implements Serializable {
    private long id;
    private String caller;
    private String receiver;
    private String direction;
    private String status;
    private String callType;
    /**
     * The timestamp is kept as the text received; nothing here parses it.
     */
    private String timestamp;
    private String initiatorId; // For group calls
    /**
     * The list is stored as passed, not copied, so getParticipants returns the caller's own list.
     */
    private List<String> participants; // For group calls
    private String roomId; // For group calls

    // Constructor for one-on-one calls
    public Call(long id, String caller, String receiver, String direction, String status, String callType, String timestamp) {
        this.id = id;
        this.caller = caller;
        this.receiver = receiver;
        this.direction = direction;
        this.status = status;
        this.callType = callType;
        this.timestamp = timestamp;
    }

    // Constructor for group calls
    public Call(long id, String initiatorId, List<String> participants, String direction, String status, String callType, String timestamp, String roomId) {
        this.id = id;
        this.initiatorId = initiatorId;
        this.participants = participants;
        this.direction = direction;
        this.status = status;
        this.callType = callType;
        this.timestamp = timestamp;
        this.roomId = roomId;
    }

    public long getId() { return id; }
    public String getCaller() { return caller; }
    public String getReceiver() { return receiver; }
    public String getInitiatorId() { return initiatorId; }
    public List<String> getParticipants() { return participants; }
    public String getDirection() { return direction; }
    public String getStatus() { return status; }
    public String getCallType() { return callType; }
    public String getTimestamp() { return timestamp; }
    public String getRoomId() { return roomId; }
}
