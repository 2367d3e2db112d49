// Part of the stand-in backend: the messenger's REST endpoints (users, chats, messages, files, keys, calls, settings).
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import stubserver.Store.Chat;
import stubserver.Store.Msg;
import stubserver.Store.StoredFile;
import stubserver.Store.User;

/**
 * Serves the messenger's REST endpoints over the shared in-memory Store: users, chats, messages,
 * files, public keys, call records and per-room call settings, all answered as JSON maps or
 * plain-text status messages. New-message notices and incoming calls are pushed to per-user STOMP
 * topics through the broker, with non-string payloads serialized to JSON first. Public keys are
 * split by the Host header: for one host family they are kept as a plain map per user, and
 * otherwise they get numbered ids with a history. The ringtone is built here as an 8 kHz, 16-bit
 * mono WAV.
 */
@RestController
public class MessengerController {
    private static final MediaType TEXT = MediaType.parseMediaType("text/plain;charset=UTF-8");

    private final Store store;
    private final SimpMessagingTemplate broker;
    private final ObjectMapper json;

    public MessengerController(Store store, SimpMessagingTemplate broker, ObjectMapper json) {
        this.store = store;
        this.broker = broker;
        this.json = json;
    }

    private static ResponseEntity<String> text(HttpStatus status, String body) {
        return ResponseEntity.status(status).contentType(TEXT).body(body);
    }

    private void publish(String destination, Object payload) {
        try {
            broker.convertAndSend(destination, payload instanceof String ? payload : json.writeValueAsString(payload));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- users ----

    @GetMapping("/api/users")
    public List<Map<String, Object>> users() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (User u : store.users.values()) list.add(store.userJson(u));
        return list;
    }

    @PostMapping("/api/users/create")
    public ResponseEntity<?> createUser(@RequestParam("username") String username, @RequestParam("password") String password,
                                        @RequestParam(value = "bio", required = false) String bio,
                                        @RequestParam(value = "avatar", required = false) MultipartFile avatar) throws Exception {
        if (username.isBlank() || password.isBlank()) return text(HttpStatus.BAD_REQUEST, "Username and password are required");
        User u;
        synchronized (store) {
            if (store.userByName(username) != null) return text(HttpStatus.CONFLICT, "Username already taken");
            u = store.addUser(username, password, bio);
        }
        if (avatar != null && !avatar.isEmpty()) {
            u.avatar = store.saveFile(avatar.getBytes(), "avatar_" + u.id + ".jpg", avatar.getContentType()).path;
        }
        return ResponseEntity.ok(store.userJson(u));
    }

    @PostMapping("/api/users/login")
    public ResponseEntity<?> login(@RequestBody JsonNode body) {
        User u = store.userByName(body.path("username").asText(""));
        if (u == null || !u.password.equals(body.path("password").asText(""))) return text(HttpStatus.UNAUTHORIZED, "Invalid username or password");
        return ResponseEntity.ok(store.userJson(u));
    }

    @GetMapping("/api/users/{id}")
    public ResponseEntity<?> user(@PathVariable int id) {
        User u = store.users.get(id);
        return u == null ? text(HttpStatus.NOT_FOUND, "User not found") : ResponseEntity.ok(store.userJson(u));
    }

    @GetMapping("/api/users/by-username/{username}")
    public ResponseEntity<?> userByName(@PathVariable String username) {
        User u = store.userByName(username);
        return u == null ? text(HttpStatus.NOT_FOUND, "User not found") : ResponseEntity.ok(store.userJson(u));
    }

    /** The "info" part carries the bio; the "avatar" part, when present, replaces the avatar. */
    @PutMapping("/api/users/{id}")
    public ResponseEntity<?> updateUser(@PathVariable int id, @RequestParam(value = "info", required = false) String info,
                                        @RequestParam(value = "avatar", required = false) MultipartFile avatar) throws Exception {
        User u = store.users.get(id);
        if (u == null) return text(HttpStatus.NOT_FOUND, "User not found");
        if (info != null) u.bio = info;
        if (avatar != null && !avatar.isEmpty()) {
            u.avatar = store.saveFile(avatar.getBytes(), "avatar_" + u.id + ".jpg", avatar.getContentType()).path;
        }
        return ResponseEntity.ok(store.userJson(u));
    }

    @DeleteMapping("/api/users/{id}")
    public ResponseEntity<String> deleteUser(@PathVariable int id) {
        if (store.users.remove(id) == null) return text(HttpStatus.NOT_FOUND, "User not found");
        store.currentKey.remove(id);
        return text(HttpStatus.OK, "User " + id + " deleted");
    }

    // ---- chats ----

    @PostMapping("/api/chats")
    public ResponseEntity<?> createChat(@RequestBody JsonNode body) {
        String name = body.path("name").asText("").trim();
        if (name.isEmpty()) return text(HttpStatus.BAD_REQUEST, "Chat name is required");
        return ResponseEntity.ok(store.chatJson(store.addChat(name, body.path("isPrivate").asBoolean(false), body.path("isSecret").asBoolean(false))));
    }

    @GetMapping("/api/chats")
    public List<Map<String, Object>> chats() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Chat c : store.chats.values()) list.add(store.chatJson(c));
        return list;
    }

    @GetMapping("/api/chats/{chatId}")
    public ResponseEntity<?> chat(@PathVariable long chatId) {
        Chat c = store.chats.get(chatId);
        return c == null ? text(HttpStatus.NOT_FOUND, "Chat not found") : ResponseEntity.ok(store.chatJson(c));
    }

    /** The plain (not secret) one-to-one chat of two users, named either way round; no "chatId" when there is none. */
    @GetMapping("/api/chats/check")
    public Map<String, Object> checkChat(@RequestParam String name1, @RequestParam String name2) {
        for (Chat c : store.chats.values()) {
            if (!c.isSecret && (c.name.equals(name1 + "_" + name2) || c.name.equals(name2 + "_" + name1))) {
                return Store.obj("exists", true, "chatId", c.id);
            }
        }
        return Store.obj("exists", false);
    }

    @GetMapping("/api/chats/{chatId}/messages")
    public List<Map<String, Object>> chatMessages(@PathVariable long chatId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Msg m : store.messagesOf(chatId)) list.add(store.msgJson(m));
        return list;
    }

    @GetMapping("/api/messages")
    public List<Map<String, Object>> messages(@RequestParam long chatId) {
        return chatMessages(chatId);
    }

    // ---- a user's private chats ----

    @GetMapping("/api/users/{userId}/private-chats")
    public ResponseEntity<?> privateChats(@PathVariable int userId) {
        User u = store.users.get(userId);
        if (u == null) return text(HttpStatus.NOT_FOUND, "User not found");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Chat c : store.chats.values()) if (u.privateChats.contains(c.id)) list.add(store.chatJson(c));
        return ResponseEntity.ok(list);
    }

    @PostMapping("/api/users/{userId}/private-chats/{chatId}/add")
    public ResponseEntity<String> addPrivateChat(@PathVariable int userId, @PathVariable long chatId) {
        User u = store.users.get(userId);
        if (u == null || !store.chats.containsKey(chatId)) return text(HttpStatus.NOT_FOUND, "User or chat not found");
        u.privateChats.add(chatId);
        return text(HttpStatus.OK, "Chat added to user's private chats");
    }

    @DeleteMapping("/api/users/{userId}/private-chats/{chatId}")
    public ResponseEntity<String> removePrivateChat(@PathVariable int userId, @PathVariable long chatId) {
        User u = store.users.get(userId);
        if (u == null || !u.privateChats.remove(chatId)) return text(HttpStatus.NOT_FOUND, "Chat not found in user's private chats");
        return text(HttpStatus.OK, "Chat removed from user's private chats");
    }

    @GetMapping("/api/users/{userId}/private-chats/{chatId}/exists")
    public ResponseEntity<String> privateChatExists(@PathVariable int userId, @PathVariable long chatId) {
        User u = store.users.get(userId);
        if (u == null || !u.privateChats.contains(chatId)) return text(HttpStatus.NOT_FOUND, "Chat not found in user's private chats");
        return text(HttpStatus.OK, "Chat exists in user's private chats");
    }

    /** Deletes the chat with its messages once no user keeps it among their private chats. */
    @DeleteMapping("/api/users/private-chats/check/{chatId}")
    public ResponseEntity<String> checkAndDeleteChat(@PathVariable long chatId) {
        Chat c = store.chats.get(chatId);
        if (c == null) return text(HttpStatus.NOT_FOUND, "Chat not found");
        if (!c.isPrivate && !c.isSecret) return text(HttpStatus.OK, "Chat " + chatId + " kept: group chat");
        long users = store.users.values().stream().filter(u -> u.privateChats.contains(chatId)).count();
        if (users > 0) return text(HttpStatus.OK, "Chat " + chatId + " kept: still in " + users + " user(s) private chats");
        store.deleteChat(chatId);
        return text(HttpStatus.OK, "Chat " + chatId + " deleted");
    }

    // ---- messages ----

    @GetMapping("/api/messages/{messageId}")
    public ResponseEntity<?> message(@PathVariable long messageId) {
        Msg m = store.messages.get(messageId);
        if (m == null) return text(HttpStatus.NOT_FOUND, "Message not found");
        store.updateDelivered(m);
        return ResponseEntity.ok(store.msgJson(m));
    }

    /** The latest message with exactly this content from this sender in this chat. */
    @GetMapping("/api/messages/search")
    public ResponseEntity<?> search(@RequestParam String content, @RequestParam int senderId, @RequestParam long chatId) {
        Msg found = null;
        for (Msg m : store.messagesOf(chatId)) {
            if (m.senderId == senderId && content.equals(m.content)) found = m;
        }
        return found == null ? text(HttpStatus.NOT_FOUND, "Message not found") : ResponseEntity.ok(store.msgJson(found));
    }

    /** Tells the recipient over STOMP, as plain text carrying "(chatId: N)". */
    @PostMapping("/api/messages/notify")
    public ResponseEntity<String> notifyMessage(@RequestBody JsonNode body) {
        User sender = store.users.get(body.path("senderId").asInt());
        String content = body.path("content").asText("");
        publish("/topic/notifications/" + body.path("recipientId").asInt(), "New message from "
                + (sender != null ? sender.username : "user " + body.path("senderId").asInt()) + ": "
                + (content.isEmpty() ? "(attachment)" : content) + " (chatId: " + body.path("chatId").asLong() + ")");
        return text(HttpStatus.OK, "Notification sent");
    }

    @PostMapping("/api/messages/{messageId}/translate")
    public ResponseEntity<String> saveTranslation(@PathVariable long messageId, @RequestBody JsonNode body) {
        Msg m = store.messages.get(messageId);
        if (m == null) return text(HttpStatus.NOT_FOUND, "Message not found");
        m.translatedContent = body.path("translatedContent").asText(null);
        m.translationLanguage = body.path("translationLanguage").asText(null);
        return text(HttpStatus.OK, "Translation saved");
    }

    // ---- files ----

    private Map<String, Object> fileJson(StoredFile f) {
        return Store.obj("fileUrl", Store.BASE + f.path, "fileName", f.name, "contentType", f.contentType);
    }

    @PostMapping("/api/files/upload")
    public ResponseEntity<?> upload(@RequestParam("file") MultipartFile file) throws Exception {
        return ResponseEntity.ok(fileJson(store.saveFile(file.getBytes(), file.getOriginalFilename(), file.getContentType())));
    }

    /** Stores the ciphertext of a secret chat's file and ties it, with its nonce, to the message. */
    @PostMapping("/api/messages/upload_encrypted_file")
    public ResponseEntity<?> uploadEncrypted(@RequestParam("file") MultipartFile file, @RequestParam("nonce") String nonce,
                                             @RequestParam("messageId") long messageId) throws Exception {
        Msg m = store.messages.get(messageId);
        if (m == null) return text(HttpStatus.NOT_FOUND, "Message not found");
        StoredFile f = store.saveFile(file.getBytes(), file.getOriginalFilename(), file.getContentType());
        m.fileUrl = Store.BASE + f.path;
        m.fileNonce = nonce;
        m.contentType = f.contentType;
        if (m.publicKeyId == null) m.publicKeyId = store.currentKey.get(m.senderId);
        return ResponseEntity.ok(fileJson(f));
    }

    @GetMapping("/api/messages/file_metadata/{messageId}")
    public ResponseEntity<?> fileMetadata(@PathVariable long messageId) {
        Msg m = store.messages.get(messageId);
        if (m == null || m.fileUrl == null) return text(HttpStatus.NOT_FOUND, "No file for this message");
        return ResponseEntity.ok(Store.obj("messageId", m.id, "fileUrl", m.fileUrl, "nonce", m.fileNonce,
                "publicKeyId", m.publicKeyId, "contentType", m.contentType));
    }

    /** Stored files and avatars by path; any query string (such as ?t=...) is ignored. */
    @GetMapping("/uploads/{n}/{name}")
    public ResponseEntity<byte[]> file(@PathVariable String n, @PathVariable String name) {
        StoredFile f = store.files.get("/uploads/" + n + "/" + name);
        if (f == null) return ResponseEntity.notFound().build();
        MediaType type;
        try {
            type = MediaType.parseMediaType(f.contentType);
        } catch (Exception e) {
            type = MediaType.APPLICATION_OCTET_STREAM;
        }
        return ResponseEntity.ok().contentType(type).body(f.data);
    }

    // ---- public keys ----

    private static boolean secureCallHost(String host) {
        return host != null && host.startsWith("api.calls.example");
    }

    /** Messenger keys get an id and a history; the secure call's signing keys (api.calls.example) are kept apart. */
    @PostMapping("/api/public_keys")
    public ResponseEntity<?> uploadKey(@RequestHeader(value = "Host", required = false) String host, @RequestBody JsonNode body) {
        String userId = body.path("userId").asText(""), key = body.path("publicKey").asText("");
        if (userId.isEmpty() || key.isEmpty()) return text(HttpStatus.BAD_REQUEST, "userId and publicKey are required");
        if (secureCallHost(host)) {
            store.callKeys.put(userId, key);
            return ResponseEntity.ok(Store.obj("userId", userId, "publicKey", key));
        }
        int id = body.path("userId").asInt();
        if (!store.users.containsKey(id)) return text(HttpStatus.NOT_FOUND, "User not found");
        long keyId = store.addKey(id, key);
        return ResponseEntity.ok(Store.obj("id", keyId, "publicKeyId", keyId, "userId", id, "publicKey", key));
    }

    @GetMapping("/api/public_keys/{userId}")
    public ResponseEntity<?> currentKey(@RequestHeader(value = "Host", required = false) String host, @PathVariable String userId) {
        if (secureCallHost(host)) {
            String key = store.callKeys.get(userId);
            return key == null ? text(HttpStatus.NOT_FOUND, "No public key") : ResponseEntity.ok(Store.obj("userId", userId, "publicKey", key));
        }
        Long keyId;
        try {
            keyId = store.currentKey.get(Integer.parseInt(userId));
        } catch (NumberFormatException e) {
            keyId = null;
        }
        if (keyId == null) return text(HttpStatus.NOT_FOUND, "No public key");
        Object[] k = store.keyHistory.get(keyId);
        return ResponseEntity.ok(Store.obj("id", keyId, "publicKeyId", keyId, "userId", k[0], "publicKey", k[1]));
    }

    @GetMapping("/api/public_keys/history/{publicKeyId}")
    public ResponseEntity<?> keyById(@PathVariable long publicKeyId) {
        Object[] k = store.keyHistory.get(publicKeyId);
        if (k == null) return text(HttpStatus.NOT_FOUND, "No such public key");
        return ResponseEntity.ok(Store.obj("id", publicKeyId, "publicKeyId", publicKeyId, "userId", k[0], "publicKey", k[1]));
    }

    // ---- calls ----

    private static String str(JsonNode n) {
        return n == null || n.isNull() || n.isMissingNode() ? null : n.asText();
    }

    /** Records one call for the user in ?userId=; ids are stored as text, as the app's Call model reads them. */
    @PostMapping("/api/calls")
    public Map<String, Object> saveCall(@RequestParam String userId, @RequestBody JsonNode body) {
        List<String> participants = null;
        if (body.path("participants").isArray()) {
            participants = new ArrayList<>();
            for (JsonNode p : body.path("participants")) participants.add(p.asText());
        }
        String initiator = str(body.get("initiatorId"));
        if (initiator == null && participants != null) initiator = str(body.get("caller"));
        long id = store.nextCallId();
        Map<String, Object> record = Store.obj("id", id, "caller", str(body.get("caller")), "receiver", str(body.get("receiver")),
                "initiatorId", initiator, "participants", participants, "direction", str(body.get("direction")),
                "status", str(body.get("status")), "callType", str(body.get("callType")),
                "timestamp", body.hasNonNull("timestamp") ? body.get("timestamp").asText() : Store.now(),
                "roomId", str(body.get("roomId")), "userId", userId);
        store.calls.put(id, record);
        return record;
    }

    @GetMapping("/api/calls")
    public List<Map<String, Object>> calls(@RequestParam String userId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> c : store.calls.values()) if (userId.equals(c.get("userId"))) list.add(c);
        return list;
    }

    @DeleteMapping("/api/calls/{callId}")
    public ResponseEntity<String> deleteCall(@PathVariable long callId, @RequestParam String userId) {
        Map<String, Object> c = store.calls.get(callId);
        if (c == null || !userId.equals(c.get("userId"))) return text(HttpStatus.NOT_FOUND, "Call not found");
        store.calls.remove(callId);
        return text(HttpStatus.OK, "Call deleted");
    }

    /** Hands the call to the recipient over STOMP. */
    @PostMapping("/api/webrtc/call")
    public ResponseEntity<String> call(@RequestBody JsonNode body) {
        int recipient = body.path("recipientId").asInt();
        if (!store.users.containsKey(recipient)) return text(HttpStatus.NOT_FOUND, "Recipient not found");
        publish("/topic/calls/" + recipient, Store.obj("type", body.path("type").asText("voice"),
                "callerId", body.path("callerId").asInt(), "roomId", body.path("roomId").asText()));
        return text(HttpStatus.OK, "Call sent");
    }

    /** Per-room settings of the translated call, read when that user's partner speaks. */
    @PostMapping("/api/settings")
    public ResponseEntity<String> settings(@RequestBody JsonNode body) {
        String room = body.path("roomId").asText(""), user = body.path("userId").asText("");
        store.settings.put(room + "|" + user, Store.obj("translationEnabled", body.path("translationEnabled").asBoolean(false),
                "targetLanguage", body.path("targetLanguage").asText("auto"), "ttsEnabled", body.path("ttsEnabled").asBoolean(false)));
        return text(HttpStatus.OK, "Settings saved");
    }

    /** The ringtone the call screens play: a dial tone (425 Hz, 1 s on, 3 s off), WAV made here. */
    @GetMapping({"/incoming_dial_tone.mp3", "/Messenger/incoming_dial_tone.mp3"})
    public ResponseEntity<byte[]> ringtone() {
        int rate = 8000, seconds = 4, n = rate * seconds;
        byte[] wav = new byte[44 + n * 2];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort((short) (i < rate ? 8000 * Math.sin(2 * Math.PI * 425 * i / rate) : 0));
        return ResponseEntity.ok().contentType(MediaType.parseMediaType("audio/wav")).body(wav);
    }
}
