// Stand-in for ua.naiksoftware.stomp.Stomp (StompProtocolAndroid, not served): makes a StompClient for a WebSocket URL.
package ua.naiksoftware.stomp;

public class Stomp {

    /** The WebSocket implementation under the client; OkHttp is the only one here. */
    public enum ConnectionProvider {
        OKHTTP
    }

    public static StompClient over(ConnectionProvider provider, String uri) {
        return new StompClient(uri);
    }
}
