// Part of the stand-in backend: the in-memory data (users, chats, messages, files, keys, calls, settings) and its JSON shapes.
package stubserver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

@Component
public class Store {
    /** Host used in absolute file URLs: the messenger backend's own host. */
    public static final String BASE = "https://messenger-server.example";

    public static class User {
        public int id;
        public String username, password, bio, avatar;
        public final Set<Long> privateChats = ConcurrentHashMap.newKeySet();
        /** online: shown to others; away: the user went offline themselves (background, logout). */
        public volatile boolean online, away;
        public volatile long lastSeen;
    }

    public static class Chat {
        public long id;
        public String name;
        public boolean isPrivate, isSecret;
    }

    public static class Msg {
        public long id, chatId;
        public int senderId;
        public String content, timestamp, fileUrl, messageType, contentType, encryptedContent, nonce, fileNonce;
        public String translatedContent, translationLanguage, transcribedContent;
        public Long publicKeyId;
        public boolean delivered, read;
    }

    public static class StoredFile {
        public String path, name, contentType;
        public byte[] data;
    }

    public final Map<Integer, User> users = new ConcurrentSkipListMap<>();
    public final Map<Long, Chat> chats = new ConcurrentSkipListMap<>();
    public final Map<Long, Msg> messages = new ConcurrentSkipListMap<>();
    public final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    /** Messenger public keys: key id -> [userId, key]; the latest id per user is the current one. */
    public final Map<Long, Object[]> keyHistory = new ConcurrentSkipListMap<>();
    public final Map<Integer, Long> currentKey = new ConcurrentHashMap<>();
    /** Signing keys of the secure call (api.calls.example), kept apart from the messenger's keys. */
    public final Map<String, String> callKeys = new ConcurrentHashMap<>();
    /** Call history: id -> record; each record belongs to the user it was posted for. */
    public final Map<Long, Map<String, Object>> calls = new ConcurrentSkipListMap<>();
    /** Call settings by roomId + "|" + userId. */
    public final Map<String, Map<String, Object>> settings = new ConcurrentHashMap<>();

    private final AtomicInteger userSeq = new AtomicInteger();
    private final AtomicLong chatSeq = new AtomicLong(), msgSeq = new AtomicLong(), keySeq = new AtomicLong();
    private final AtomicLong callSeq = new AtomicLong(), fileSeq = new AtomicLong();

    /** Builds a JSON object from key/value pairs, leaving out null values (the app's org.json reads a JSON null as "null"). */
    public static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    public static String now() {
        return Instant.now().toString();
    }

    public synchronized User addUser(String username, String password, String bio) {
        User u = new User();
        u.id = userSeq.incrementAndGet();
        u.username = username;
        u.password = password;
        u.bio = bio;
        users.put(u.id, u);
        return u;
    }

    public User userByName(String name) {
        for (User u : users.values()) if (u.username.equals(name)) return u;
        return null;
    }

    public synchronized Chat addChat(String name, boolean isPrivate, boolean isSecret) {
        Chat c = new Chat();
        c.id = chatSeq.incrementAndGet();
        c.name = name;
        c.isPrivate = isPrivate;
        c.isSecret = isSecret;
        chats.put(c.id, c);
        // A one-to-one chat ("alice_bob", "alice_bob_secret") goes straight into both named users' chat lists.
        if (isPrivate || isSecret) {
            for (String part : name.split("_")) {
                User u = userByName(part);
                if (u != null) u.privateChats.add(c.id);
            }
        }
        return c;
    }

    public synchronized void deleteChat(long chatId) {
        chats.remove(chatId);
        messages.values().removeIf(m -> m.chatId == chatId);
        for (User u : users.values()) u.privateChats.remove(chatId);
    }

    /** Group chats belong to everyone; one-to-one chats to the users listing them or named in them. */
    public boolean isMember(User u, Chat c) {
        if (!c.isPrivate && !c.isSecret) return true;
        if (u.privateChats.contains(c.id)) return true;
        for (String part : c.name.split("_")) if (part.equals(u.username)) return true;
        return false;
    }

    public synchronized Msg addMessage(long chatId, int senderId) {
        Msg m = new Msg();
        m.id = msgSeq.incrementAndGet();
        m.chatId = chatId;
        m.senderId = senderId;
        m.timestamp = now();
        messages.put(m.id, m);
        return m;
    }

    public List<Msg> messagesOf(long chatId) {
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages.values()) if (m.chatId == chatId) list.add(m);
        return list;
    }

    /** A message counts as delivered once another member of its chat is online. */
    public void updateDelivered(Msg m) {
        Chat c = chats.get(m.chatId);
        if (c == null || m.delivered) return;
        for (User u : users.values()) {
            if (u.id != m.senderId && u.online && isMember(u, c)) {
                m.delivered = true;
                return;
            }
        }
    }

    public StoredFile saveFile(byte[] data, String originalName, String contentType) {
        StoredFile f = new StoredFile();
        String name = originalName == null ? "" : originalName.replaceAll("[^A-Za-z0-9._-]", "_");
        f.name = name.isEmpty() ? "file" : name;
        f.path = "/uploads/" + fileSeq.incrementAndGet() + "/" + f.name;
        String guessed = java.net.URLConnection.guessContentTypeFromName(f.name);
        f.contentType = contentType != null && !contentType.contains("*") ? contentType : guessed != null ? guessed : "application/octet-stream";
        f.data = data;
        files.put(f.path, f);
        return f;
    }

    public synchronized long addKey(int userId, String key) {
        Long current = currentKey.get(userId);
        if (current != null && key.equals(keyHistory.get(current)[1])) return current;
        long id = keySeq.incrementAndGet();
        keyHistory.put(id, new Object[]{userId, key});
        currentKey.put(userId, id);
        return id;
    }

    public long nextCallId() {
        return callSeq.incrementAndGet();
    }

    public Map<String, Object> userJson(User u) {
        return obj("id", u.id, "username", u.username, "avatar", u.avatar, "bio", u.bio, "online", u.online);
    }

    public Map<String, Object> chatJson(Chat c) {
        return obj("id", c.id, "name", c.name, "isPrivate", c.isPrivate, "isSecret", c.isSecret);
    }

    public Map<String, Object> msgJson(Msg m) {
        User u = users.get(m.senderId);
        Chat c = chats.get(m.chatId);
        return obj("id", m.id, "content", m.content,
                "sender", u != null ? userJson(u) : obj("id", m.senderId, "username", "Deleted user"),
                "chat", c != null ? chatJson(c) : obj("id", m.chatId),
                "timestamp", m.timestamp, "fileUrl", m.fileUrl, "messageType", m.messageType, "contentType", m.contentType,
                "delivered_status", m.delivered, "read_status", m.read,
                "encryptedContent", m.encryptedContent, "nonce", m.nonce, "publicKeyId", m.publicKeyId,
                "translatedContent", m.translatedContent, "translationLanguage", m.translationLanguage,
                "transcribedContent", m.transcribedContent);
    }
}
