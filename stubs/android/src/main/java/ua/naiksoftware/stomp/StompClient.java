// Stand-in for ua.naiksoftware.stomp.StompClient (StompProtocolAndroid, not served): a small STOMP 1.2 client over OkHttp's WebSocket with RxJava 2 streams.
package ua.naiksoftware.stomp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import ua.naiksoftware.stomp.dto.LifecycleEvent;
import ua.naiksoftware.stomp.dto.StompHeader;
import ua.naiksoftware.stomp.dto.StompMessage;

public class StompClient {

    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();
    private static final Pattern BLANK_LINE = Pattern.compile("\r?\n\r?\n");

    private final String uri;
    private final Subject<LifecycleEvent> lifecycle = PublishSubject.<LifecycleEvent>create().toSerialized();
    private final Subject<StompMessage> messages = PublishSubject.<StompMessage>create().toSerialized();
    /** One shared stream per destination, so a destination has at most one SUBSCRIBE on the server. */
    private final Map<String, Flowable<StompMessage>> topics = new ConcurrentHashMap<>();
    /** Subscription id per destination that currently has subscribers. */
    private final Map<String, String> subscriptionIds = new ConcurrentHashMap<>();
    private final AtomicInteger nextSubscriptionId = new AtomicInteger();
    private int clientHeartbeat;
    private int serverHeartbeat;
    private int sentClientHeartbeat;
    private volatile WebSocket webSocket;
    private volatile boolean connected;
    private Disposable heartbeat;

    StompClient(String uri) {
        this.uri = uri;
    }

    /** Interval in ms at which this client offers to send heart-beats, used when connect gets no heart-beat header. */
    public StompClient withClientHeartbeat(int ms) {
        clientHeartbeat = ms;
        return this;
    }

    /** Interval in ms at which this client asks the server for heart-beats, used when connect gets no heart-beat header. */
    public StompClient withServerHeartbeat(int ms) {
        serverHeartbeat = ms;
        return this;
    }

    /** OPENED once the server answers CONNECT, ERROR on a transport failure or ERROR frame, CLOSED when the socket closes. */
    public Flowable<LifecycleEvent> lifecycle() {
        return lifecycle.toFlowable(BackpressureStrategy.BUFFER);
    }

    /** True between the server's CONNECTED frame and the end of the socket. */
    public boolean isConnected() {
        return connected;
    }

    /** Opens the WebSocket and sends CONNECT with the given headers; the result arrives through lifecycle(). */
    public void connect(List<StompHeader> headers) {
        List<StompHeader> connectHeaders = new ArrayList<>(headers != null ? headers : Collections.<StompHeader>emptyList());
        Request request = new Request.Builder().url(uri).build();
        if (find(connectHeaders, "accept-version") == null) connectHeaders.add(new StompHeader("accept-version", "1.2,1.1,1.0"));
        if (find(connectHeaders, "host") == null) connectHeaders.add(new StompHeader("host", request.url().host()));
        if (find(connectHeaders, "heart-beat") == null) {
            connectHeaders.add(new StompHeader("heart-beat", clientHeartbeat + "," + serverHeartbeat));
        }
        sentClientHeartbeat = Integer.parseInt(find(connectHeaders, "heart-beat").split(",")[0].trim());
        webSocket = HTTP_CLIENT.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                ws.send(frame("CONNECT", connectHeaders, null));
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                // A frame ends with NUL; a bare end of line between frames is a heart-beat.
                for (String part : text.split("\u0000")) {
                    String frame = part.replaceFirst("^[\r\n]+", "");
                    if (!frame.isEmpty()) handleFrame(frame);
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                stop();
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.CLOSED));
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                stop();
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.ERROR,
                        t instanceof Exception ? (Exception) t : new Exception(t)));
            }
        });
    }

    /**
     * Messages sent to this destination. The first subscriber makes the client SUBSCRIBE (now, or once
     * connected) and disposing the last one sends UNSUBSCRIBE.
     */
    public Flowable<StompMessage> topic(String destination) {
        return topics.computeIfAbsent(destination, d -> messages.toFlowable(BackpressureStrategy.BUFFER)
                .filter(message -> d.equals(message.findHeader("destination")))
                .doOnSubscribe(s -> subscribe(d))
                .doFinally(() -> unsubscribe(d))
                .share());
    }

    /** Sends a SEND frame on subscription; fails when the client is not connected. */
    public Completable send(String destination, String data) {
        return Completable.fromAction(() -> {
            WebSocket ws = webSocket;
            if (!connected || ws == null) throw new IllegalStateException("STOMP client is not connected");
            List<StompHeader> headers = Collections.singletonList(new StompHeader("destination", destination));
            if (!ws.send(frame("SEND", headers, data))) throw new IllegalStateException("WebSocket is closing");
        });
    }

    /** Sends DISCONNECT and closes the socket; CLOSED follows through lifecycle() when the close completes. */
    public void disconnect() {
        WebSocket ws = webSocket;
        if (ws == null) return;
        if (connected) ws.send(frame("DISCONNECT", Collections.<StompHeader>emptyList(), null));
        stop();
        ws.close(1000, null);
    }

    private void handleFrame(String text) {
        Matcher blank = BLANK_LINE.matcher(text);
        boolean hasBody = blank.find();
        String[] lines = (hasBody ? text.substring(0, blank.start()) : text).split("\r?\n");
        String body = hasBody ? text.substring(blank.end()) : "";
        String command = lines[0];
        List<StompHeader> headers = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) headers.add(new StompHeader(unescape(lines[i].substring(0, colon)), unescape(lines[i].substring(colon + 1))));
        }
        StompMessage message = new StompMessage(command, headers, body);
        switch (command) {
            case "CONNECTED":
                onConnected(message.findHeader("heart-beat"));
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.OPENED));
                break;
            case "MESSAGE":
                messages.onNext(message);
                break;
            case "ERROR":
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.ERROR,
                        new Exception("STOMP ERROR frame: " + message.findHeader("message") + (body.isEmpty() ? "" : " " + body))));
                break;
            default:
                break;
        }
    }

    /** Marks the session open, sends the SUBSCRIBEs made while connecting and starts the client heart-beat. */
    private synchronized void onConnected(String serverHeartbeatHeader) {
        connected = true;
        for (Map.Entry<String, String> subscription : subscriptionIds.entrySet()) {
            sendSubscribe(subscription.getValue(), subscription.getKey());
        }
        // The client sends every max(own offer, server's wish) ms, and not at all if either is 0.
        int serverWants = serverHeartbeatHeader == null ? 0 : Integer.parseInt(serverHeartbeatHeader.split(",")[1].trim());
        if (sentClientHeartbeat > 0 && serverWants > 0) {
            long interval = Math.max(sentClientHeartbeat, serverWants);
            heartbeat = Observable.interval(interval, interval, TimeUnit.MILLISECONDS, Schedulers.io())
                    .subscribe(tick -> {
                        WebSocket ws = webSocket;
                        if (connected && ws != null) ws.send("\n");
                    });
        }
    }

    private synchronized void subscribe(String destination) {
        String id = String.valueOf(nextSubscriptionId.getAndIncrement());
        subscriptionIds.put(destination, id);
        if (connected) sendSubscribe(id, destination);
    }

    private synchronized void unsubscribe(String destination) {
        String id = subscriptionIds.remove(destination);
        WebSocket ws = webSocket;
        if (id != null && connected && ws != null) {
            ws.send(frame("UNSUBSCRIBE", Collections.singletonList(new StompHeader("id", id)), null));
        }
    }

    private void sendSubscribe(String id, String destination) {
        List<StompHeader> headers = new ArrayList<>();
        headers.add(new StompHeader("id", id));
        headers.add(new StompHeader("destination", destination));
        webSocket.send(frame("SUBSCRIBE", headers, null));
    }

    private synchronized void stop() {
        connected = false;
        if (heartbeat != null) {
            heartbeat.dispose();
            heartbeat = null;
        }
    }

    private static String frame(String command, List<StompHeader> headers, String body) {
        StringBuilder frame = new StringBuilder(command).append('\n');
        for (StompHeader header : headers) {
            frame.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        frame.append('\n');
        if (body != null) frame.append(body);
        return frame.append('\u0000').toString();
    }

    private static String find(List<StompHeader> headers, String key) {
        for (StompHeader header : headers) {
            if (header.getKey().equals(key)) return header.getValue();
        }
        return null;
    }

    /** Undoes STOMP 1.1/1.2 header escaping (\\, \n, \r, \c). */
    private static String unescape(String value) {
        if (value.indexOf('\\') < 0) return value;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                out.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next == 'c' ? ':' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
