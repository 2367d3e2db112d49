// Part of the stand-in backend: STOMP handlers (/app/...) for presence, chats, keys, calls and the translated call's transcripts.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.Message;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;

import stubserver.Store.Chat;
import stubserver.Store.Msg;
import stubserver.Store.User;

@Controller
public class StompController {
    private static final Logger log = LoggerFactory.getLogger(StompController.class);

    private final Store store;
    private final SimpMessagingTemplate broker;
    private final ObjectMapper json;
    private final StandIns standIns;
    /** STOMP session id -> the user it announced in heartbeat/setOnline. */
    private final Map<String, Integer> sessionUsers = new ConcurrentHashMap<>();
    /** Translated calls: roomId -> (the app's sessionId -> the partner listening to it). */
    private final Map<String, Map<String, String>> roomRecipients = new ConcurrentHashMap<>();
    private final Map<String, StandIns.Segmenter> segmenters = new ConcurrentHashMap<>();
    private final ExecutorService speech = Executors.newFixedThreadPool(2);

    public StompController(Store store, SimpMessagingTemplate broker, ObjectMapper json, StandIns standIns) {
        this.store = store;
        this.broker = broker;
        this.json = json;
        this.standIns = standIns;
    }

    private static String text(Message<?> message) {
        Object p = message.getPayload();
        return p instanceof byte[] ? new String((byte[]) p, StandardCharsets.UTF_8) : String.valueOf(p);
    }

    private JsonNode body(Message<?> message) {
        try {
            return json.readTree(text(message));
        } catch (Exception e) {
            return json.createObjectNode();
        }
    }

    private static String session(Message<?> message) {
        return SimpMessageHeaderAccessor.getSessionId(message.getHeaders());
    }

    private void publish(String destination, Object payload) {
        try {
            broker.convertAndSend(destination, payload instanceof String ? payload : json.writeValueAsString(payload));
        } catch (Exception e) {
            log.warn("publish to {} failed: {}", destination, e.toString());
        }
    }

    // ---- presence ----

    private void status(User u) {
        publish("/topic/users/status", Store.obj("userId", u.id, "online", u.online));
    }

    private void setOnline(User u, boolean online) {
        u.online = online;
        u.lastSeen = System.currentTimeMillis();
        if (online) {
            for (Msg m : store.messages.values()) if (m.senderId != u.id) store.updateDelivered(m);
        }
    }

    private User user(Message<?> message, boolean orSessionUser) {
        User u = store.users.get(body(message).path("userId").asInt(-1));
        if (u == null && orSessionUser) {
            Integer id = sessionUsers.get(session(message));
            if (id != null) u = store.users.get(id);
        }
        if (u != null) sessionUsers.put(session(message), u.id);
        return u;
    }

    /** Keeps the user's session known; it brings a user back online only if they did not go offline themselves. */
    @MessageMapping("/heartbeat")
    public void heartbeat(Message<?> message) {
        User u = user(message, false);
        if (u == null) return;
        u.lastSeen = System.currentTimeMillis();
        if (!u.online && !u.away) {
            setOnline(u, true);
            status(u);
        }
    }

    @MessageMapping("/setOnline")
    public void setOnline(Message<?> message) {
        User u = user(message, false);
        if (u == null) return;
        u.away = false;
        setOnline(u, true);
        status(u);
    }

    /** Logout sends userId -1: the session's own user goes offline then. */
    @MessageMapping("/setOffline")
    public void setOffline(Message<?> message) {
        User u = user(message, true);
        if (u == null) return;
        u.away = true;
        setOnline(u, false);
        status(u);
    }

    @MessageMapping("/requestUserStatus")
    public void requestUserStatus(Message<?> message) {
        User u = store.users.get(body(message).path("userId").asInt(-1));
        if (u != null) status(u);
    }

    /** A closed connection takes its user offline unless another session of theirs is still open. */
    @EventListener
    public void disconnected(SessionDisconnectEvent event) {
        Integer id = sessionUsers.remove(event.getSessionId());
        User u = id == null ? null : store.users.get(id);
        if (u != null && u.online && !sessionUsers.containsValue(id)) {
            setOnline(u, false);
            status(u);
        }
    }

    // ---- chat ----

    private static String opt(JsonNode b, String key) {
        JsonNode n = b.get(key);
        return n == null || n.isNull() ? null : n.asText();
    }

    /** Stores a new message (new id, server time) or, for an id already in this chat, updates it; then sends it to the chat. */
    @MessageMapping("/sendMessage/chat/{chatId}")
    public void sendMessage(@DestinationVariable long chatId, Message<?> message) {
        JsonNode b = body(message);
        Chat chat = store.chats.get(chatId);
        if (chat == null) {
            log.warn("message for unknown chat {}", chatId);
            return;
        }
        Msg m = store.messages.get(b.path("id").asLong(-1));
        if (m == null || m.chatId != chatId) {
            m = store.addMessage(chatId, b.path("sender").path("id").asInt(-1));
            m.messageType = b.path("messageType").asText("text");
        } else if (b.hasNonNull("messageType")) {
            m.messageType = b.get("messageType").asText();
        }
        if (b.has("content")) m.content = opt(b, "content");
        if (b.hasNonNull("fileUrl")) m.fileUrl = opt(b, "fileUrl");
        if (b.hasNonNull("contentType")) m.contentType = opt(b, "contentType");
        if (b.hasNonNull("encryptedContent")) {
            m.encryptedContent = opt(b, "encryptedContent");
            m.nonce = opt(b, "nonce");
            m.publicKeyId = store.currentKey.get(m.senderId);
        }
        store.updateDelivered(m);
        publish("/topic/chat/" + chatId + "/messages", store.msgJson(m));
    }

    private Msg messageById(Message<?> message, long chatId) {
        try {
            Msg m = store.messages.get(Long.parseLong(text(message).trim().replace("\"", "")));
            return m != null && m.chatId == chatId ? m : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @MessageMapping("/readMessage/{chatId}")
    public void readMessage(@DestinationVariable long chatId, Message<?> message) {
        Msg m = messageById(message, chatId);
        if (m != null) {
            m.read = true;
            m.delivered = true;
        }
    }

    @MessageMapping("/deleteMessage/{chatId}")
    public void deleteMessage(@DestinationVariable long chatId, Message<?> message) {
        Msg m = messageById(message, chatId);
        if (m == null) return;
        Map<String, Object> deleted = store.msgJson(m);
        store.messages.remove(m.id);
        deleted.keySet().retainAll(java.util.List.of("id", "sender", "chat", "timestamp", "messageType"));
        deleted.put("content", "Message deleted");
        publish("/topic/chat/" + chatId + "/messages", deleted);
    }

    @MessageMapping("/typing/{chatId}")
    public void typing(@DestinationVariable long chatId, Message<?> message) {
        publish("/topic/chat/" + chatId + "/typing", text(message));
    }

    @MessageMapping("/publicKey/{userId}")
    public void publicKey(@DestinationVariable String userId, Message<?> message) {
        publish("/topic/publicKey/" + userId, text(message));
    }

    // ---- calls ----

    @MessageMapping("/call/{recipientId}")
    public void call(@DestinationVariable String recipientId, Message<?> message) {
        publish("/topic/calls/" + recipientId, text(message));
    }

    @MessageMapping("/signal/{roomId}")
    public void signal(@DestinationVariable String roomId, Message<?> message) {
        publish("/topic/room/" + roomId, text(message));
    }

    @MessageMapping("/groupSignal/{roomId}")
    public void groupSignal(@DestinationVariable String roomId, Message<?> message) {
        publish("/topic/room/" + roomId, text(message));
    }

    @MessageMapping("/groupCall/{userId}")
    public void groupCall(@DestinationVariable String userId, Message<?> message) {
        publish("/topic/groupCalls/" + userId, text(message));
    }

    // ---- translated call ----

    @MessageMapping("/register-recipient/{roomId}")
    public void registerRecipient(@DestinationVariable String roomId, Message<?> message) {
        JsonNode b = body(message);
        roomRecipients.computeIfAbsent(roomId, r -> new ConcurrentHashMap<>()).put(b.path("sessionId").asText(), b.path("recipientId").asText());
    }

    /**
     * 16 kHz PCM chunks of one speaker: each finished utterance goes to the room (for the speaker's own view) and to the
     * partner, and, when the partner's settings ask for speech, as spoken (translated) text to the partner.
     */
    @MessageMapping("/audio-transcription/{roomId}")
    public void audio(@DestinationVariable String roomId, Message<?> message) {
        JsonNode b = body(message);
        String sessionId = b.path("sessionId").asText();
        byte[] pcm;
        try {
            pcm = Base64.getMimeDecoder().decode(b.path("audio").asText(""));
        } catch (IllegalArgumentException e) {
            publish("/topic/transcription/" + roomId, Store.obj("error", "Bad audio chunk", "sessionId", sessionId));
            return;
        }
        String transcript = segmenters.computeIfAbsent(roomId + "|" + sessionId, k -> new StandIns.Segmenter()).feed(pcm);
        if (transcript == null) return;
        publish("/topic/transcription/" + roomId, Store.obj("transcription", transcript, "sessionId", sessionId));
        String recipient = roomRecipients.getOrDefault(roomId, Map.of()).get(sessionId);
        if (recipient == null) return;
        publish("/topic/friend-transcription/" + roomId + "/" + recipient, Store.obj("transcription", transcript, "sessionId", sessionId));
        Map<String, Object> settings = store.settings.get(roomId + "|" + recipient);
        if (settings == null || !Boolean.TRUE.equals(settings.get("ttsEnabled"))) return;
        String target = String.valueOf(settings.get("targetLanguage"));
        boolean translate = Boolean.TRUE.equals(settings.get("translationEnabled")) && !target.equals("auto");
        speech.submit(() -> {
            try {
                String said = translate ? standIns.translate(transcript, target) : transcript;
                byte[] wav = standIns.speak(said, translate ? target : StandIns.detectLanguage(said));
                publish("/topic/tts/" + roomId + "/" + recipient, Store.obj("audio", Base64.getEncoder().encodeToString(wav), "sessionId", sessionId));
            } catch (Exception e) {
                log.warn("tts for room {} failed: {}", roomId, e.toString());
            }
        });
    }

    /** Ends the room's translated session: its recipients and unfinished audio are dropped. */
    @MessageMapping("/close-websocket")
    public void closeRoom(Message<?> message) {
        String roomId = body(message).path("roomId").asText();
        roomRecipients.remove(roomId);
        segmenters.keySet().removeIf(k -> k.startsWith(roomId + "|"));
    }
}
