// Stand-in for ua.naiksoftware.stomp.dto.StompMessage (StompProtocolAndroid, not served): a received STOMP frame.
package ua.naiksoftware.stomp.dto;

import java.util.List;

public class StompMessage {

    private final String stompCommand;
    private final List<StompHeader> stompHeaders;
    private final String payload;

    public StompMessage(String stompCommand, List<StompHeader> stompHeaders, String payload) {
        this.stompCommand = stompCommand;
        this.stompHeaders = stompHeaders;
        this.payload = payload;
    }

    public String getStompCommand() {
        return stompCommand;
    }

    public String getPayload() {
        return payload;
    }

    /** The value of the first header with this key, or null; STOMP lets the first of repeated headers win. */
    public String findHeader(String key) {
        for (StompHeader header : stompHeaders) {
            if (header.getKey().equals(key)) return header.getValue();
        }
        return null;
    }
}
