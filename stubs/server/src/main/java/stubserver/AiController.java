// Part of the stand-in backend: the messenger's AI endpoints (translate, spell check, generation, transcription, speech).
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import stubserver.Store.Msg;
import stubserver.Store.StoredFile;

/**
 * Serves the translation, spell-check, reply, transcription and speech endpoints by reading each
 * raw body as UTF-8 JSON and passing its fields to the shared StandIns helper, with missing fields
 * read as empty strings. Transcription strips scheme, host and query from the URL (or the
 * message's own file URL when none is sent), looks the audio up in the Store's file map and writes
 * the transcript back onto the message. Text results go out as UTF-8 plain text; audio goes out
 * base64-encoded inside a JSON map.
 */
@RestController
public class AiController {
    private static final MediaType TEXT = MediaType.parseMediaType("text/plain;charset=UTF-8");

    private final Store store;
    private final StandIns standIns;
    private final ObjectMapper json;

    public AiController(Store store, StandIns standIns, ObjectMapper json) {
        this.store = store;
        this.standIns = standIns;
        this.json = json;
    }

    private JsonNode body(byte[] raw) throws Exception {
        return json.readTree(new String(raw, StandardCharsets.UTF_8));
    }

    private static ResponseEntity<String> text(HttpStatus status, String body) {
        return ResponseEntity.status(status).contentType(TEXT).body(body);
    }

    /** {"prompt", "targetLanguage"} -> the translated text. */
    @PostMapping("/api/translate")
    public ResponseEntity<String> translate(@RequestBody byte[] raw) throws Exception {
        JsonNode b = body(raw);
        return text(HttpStatus.OK, standIns.translate(b.path("prompt").asText(""), b.path("targetLanguage").asText("")));
    }

    /** {"prompt", "targetLanguage"} -> the corrected text. */
    @PostMapping("/api/spellcheck")
    public ResponseEntity<String> spellCheck(@RequestBody byte[] raw) throws Exception {
        return text(HttpStatus.OK, standIns.spellCheck(body(raw).path("prompt").asText("")));
    }

    /** {"history": [messages], "preference"} -> a reply to the latest message with text. */
    @PostMapping("/api/generate-message")
    public ResponseEntity<String> generate(@RequestBody byte[] raw) throws Exception {
        JsonNode b = body(raw);
        String last = null;
        for (JsonNode m : b.path("history")) {
            String content = m.path("content").asText("");
            if (!content.isBlank()) last = content;
        }
        return text(HttpStatus.OK, standIns.generateReply(last, b.path("preference").isTextual() ? b.path("preference").asText() : null));
    }

    /** {"fileUrl"} of a stored voice note -> its transcript, which is also kept on the message. */
    @PostMapping("/api/transcribe/{messageId}")
    public ResponseEntity<String> transcribe(@PathVariable long messageId, @RequestBody byte[] raw) throws Exception {
        String url = body(raw).path("fileUrl").asText("");
        Msg m = store.messages.get(messageId);
        if (url.isEmpty() && m != null && m.fileUrl != null) url = m.fileUrl;
        String path = url.replaceFirst("^https?://[^/]+", "").replaceFirst("\\?.*$", "");
        StoredFile f = store.files.get(path);
        if (f == null) return text(HttpStatus.NOT_FOUND, "Audio file not found: " + url);
        String transcript = standIns.transcribe(f.data);
        if (m != null) m.transcribedContent = transcript;
        return text(HttpStatus.OK, transcript);
    }

    /** {"text", "language"} -> {"audio": base64 WAV made by espeak-ng}. */
    @PostMapping("/api/tts")
    public Map<String, Object> tts(@RequestBody byte[] raw) throws Exception {
        JsonNode b = body(raw);
        byte[] wav = standIns.speak(b.path("text").asText(""), b.path("language").asText(""));
        return Store.obj("audio", Base64.getEncoder().encodeToString(wav), "contentType", "audio/wav");
    }

    /** A recorded clip -> {"original", "translated", "audioBase64" (spoken translation, when withTts)}. */
    @PostMapping("/api/global-assistant/translate-voice")
    public Map<String, Object> translateVoice(@RequestParam("audio") MultipartFile audio, @RequestParam(defaultValue = "en") String targetLanguage,
                                              @RequestParam(defaultValue = "auto") String sourceLanguage,
                                              @RequestParam(defaultValue = "false") boolean withTts) throws Exception {
        String original = standIns.transcribe(audio.getBytes());
        String translated = standIns.translate(original, targetLanguage);
        String speech = withTts ? Base64.getEncoder().encodeToString(standIns.speak(translated, targetLanguage)) : null;
        return Store.obj("original", original, "translated", translated, "audioBase64", speech, "sourceLanguage", sourceLanguage);
    }
}
