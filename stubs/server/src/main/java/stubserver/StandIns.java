// Part of the stand-in backend: plain stand-ins for the AI model, translator, spell checker and recogniser; speech by espeak-ng.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class StandIns {
    private static final List<String> LANGS = List.of("en", "ru", "uk", "de", "es", "fr");
    /** One row per word: en, ru, uk, de, es, fr. */
    private static final String[][] WORDS = {
            {"hello", "привет", "привіт", "hallo", "hola", "bonjour"},
            {"hi", "привет", "привіт", "hallo", "hola", "salut"},
            {"goodbye", "пока", "бувай", "tschüss", "adiós", "au revoir"},
            {"yes", "да", "так", "ja", "sí", "oui"},
            {"no", "нет", "ні", "nein", "no", "non"},
            {"thanks", "спасибо", "дякую", "danke", "gracias", "merci"},
            {"please", "пожалуйста", "будь ласка", "bitte", "por favor", "s'il vous plaît"},
            {"good", "хорошо", "добре", "gut", "bien", "bien"},
            {"morning", "утро", "ранок", "morgen", "mañana", "matin"},
            {"evening", "вечер", "вечір", "abend", "tarde", "soir"},
            {"night", "ночь", "ніч", "nacht", "noche", "nuit"},
            {"friend", "друг", "друг", "freund", "amigo", "ami"},
            {"how", "как", "як", "wie", "cómo", "comment"},
            {"you", "ты", "ти", "du", "tú", "tu"},
            {"i", "я", "я", "ich", "yo", "je"},
            {"we", "мы", "ми", "wir", "nosotros", "nous"},
            {"love", "любовь", "любов", "liebe", "amor", "amour"},
            {"today", "сегодня", "сьогодні", "heute", "hoy", "aujourd'hui"},
            {"tomorrow", "завтра", "завтра", "morgen", "mañana", "demain"},
            {"call", "звонок", "дзвінок", "anruf", "llamada", "appel"},
            {"message", "сообщение", "повідомлення", "nachricht", "mensaje", "message"},
            {"work", "работа", "робота", "arbeit", "trabajo", "travail"},
            {"where", "где", "де", "wo", "dónde", "où"},
            {"what", "что", "що", "was", "qué", "quoi"},
            {"world", "мир", "світ", "welt", "mundo", "monde"},
            {"time", "время", "час", "zeit", "tiempo", "temps"},
            {"water", "вода", "вода", "wasser", "agua", "eau"},
            {"cat", "кот", "кіт", "katze", "gato", "chat"},
            {"dog", "собака", "собака", "hund", "perro", "chien"},
            {"house", "дом", "дім", "haus", "casa", "maison"},
            {"and", "и", "і", "und", "y", "et"},
    };
    private static final Map<String, String> TYPOS = Map.ofEntries(
            Map.entry("teh", "the"), Map.entry("recieve", "receive"), Map.entry("adress", "address"),
            Map.entry("definately", "definitely"), Map.entry("seperate", "separate"), Map.entry("occured", "occurred"),
            Map.entry("untill", "until"), Map.entry("wich", "which"), Map.entry("becuase", "because"),
            Map.entry("thier", "their"), Map.entry("freind", "friend"), Map.entry("tommorow", "tomorrow"),
            Map.entry("beleive", "believe"), Map.entry("wierd", "weird"), Map.entry("alot", "a lot"),
            Map.entry("dont", "don't"), Map.entry("im", "I'm"), Map.entry("i", "I"), Map.entry("helo", "hello"),
            Map.entry("превет", "привет"), Map.entry("спосибо", "спасибо"), Map.entry("пожалуста", "пожалуйста"),
            Map.entry("здраствуйте", "здравствуйте"), Map.entry("извените", "извините"), Map.entry("щас", "сейчас"),
            Map.entry("чтото", "что-то"), Map.entry("ктото", "кто-то"), Map.entry("вообщем", "в общем"));
    private static final Pattern TOKENS = Pattern.compile("[\\p{L}']+|[^\\p{L}']+");
    private static final Pattern ARITHMETIC = Pattern.compile("(-?\\d+(?:[.,]\\d+)?)\\s*([-+*/×:])\\s*(-?\\d+(?:[.,]\\d+)?)");

    /** Speech this server made itself: SHA-256 of the audio -> the text it speaks. */
    private final Map<String, String> knownSpeech = new ConcurrentHashMap<>();

    public static boolean cyrillic(String s) {
        return s != null && s.codePoints().anyMatch(c -> Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CYRILLIC);
    }

    public static String detectLanguage(String s) {
        if (!cyrillic(s)) return "en";
        return s.matches("(?s).*[іїєґІЇЄҐ].*") ? "uk" : "ru";
    }

    private static String lang(String code) {
        if (code == null) return "";
        String c = code.trim().toLowerCase(Locale.ROOT);
        int dash = c.indexOf('-');
        return dash > 0 ? c.substring(0, dash) : c;
    }

    private static String sameCase(String original, String word) {
        if (!original.isEmpty() && Character.isUpperCase(original.charAt(0)) && !word.isEmpty()) {
            return word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1);
        }
        return word;
    }

    /** Word-by-word translation from a small dictionary; text with no known word comes back marked with the target code. */
    public String translate(String text, String targetLanguage) {
        String target = lang(targetLanguage);
        if (text == null || text.isBlank() || target.isEmpty() || target.equals("auto")) return text == null ? "" : text;
        String source = detectLanguage(text);
        if (target.equals(source)) return text;
        int to = LANGS.indexOf(target), from = LANGS.indexOf(source);
        if (to < 0) return "[" + target + "] " + text;
        StringBuilder out = new StringBuilder();
        boolean changed = false;
        Matcher m = TOKENS.matcher(text);
        while (m.find()) {
            String token = m.group(), lower = token.toLowerCase(Locale.ROOT), found = null;
            if (Character.isLetter(token.charAt(0))) {
                for (String[] row : WORDS) {
                    if (row[from].equals(lower)) { found = row[to]; break; }
                }
                if (found == null) {
                    for (String[] row : WORDS) {
                        if (List.of(row).contains(lower)) { found = row[to]; break; }
                    }
                }
            }
            if (found != null && !found.equals(lower)) changed = true;
            out.append(found != null ? sameCase(token, found) : token);
        }
        return changed ? out.toString() : "[" + target + "] " + text;
    }

    /** Fixes a list of common misspellings, doubled words, stray spaces and the first letter's case. */
    public String spellCheck(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder();
        String previous = null;
        Matcher m = TOKENS.matcher(text.trim().replaceAll("\\s+", " "));
        while (m.find()) {
            String token = m.group();
            if (Character.isLetter(token.charAt(0))) {
                String lower = token.toLowerCase(Locale.ROOT);
                String fixed = TYPOS.containsKey(lower) ? sameCase(token, TYPOS.get(lower)) : token;
                if (fixed.toLowerCase(Locale.ROOT).equals(previous) && out.toString().endsWith(" ")) {
                    out.setLength(out.length() - 1);
                    continue;
                }
                previous = fixed.toLowerCase(Locale.ROOT);
                out.append(fixed);
            } else {
                if (!token.isBlank()) previous = null;
                out.append(token);
            }
        }
        String result = out.toString().replaceAll("\\s+([,.!?;:])", "$1");
        return result.isEmpty() ? result : result.substring(0, 1).toUpperCase(Locale.ROOT) + result.substring(1);
    }

    private static List<String> keywords(String text) {
        Set<String> words = new LinkedHashSet<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (w.length() >= 4) words.add(w);
        List<String> list = new ArrayList<>(words);
        list.sort((a, b) -> b.length() - a.length());
        return list.subList(0, Math.min(3, list.size()));
    }

    /** The language model's stand-in: arithmetic is worked out, greetings answered, anything else summed up. */
    public String answer(String prompt) {
        String p = prompt == null ? "" : prompt.trim();
        boolean ru = cyrillic(p);
        if (p.isEmpty()) return ru ? "Пустой запрос." : "The prompt is empty.";
        Matcher m = ARITHMETIC.matcher(p);
        if (m.find()) {
            double a = Double.parseDouble(m.group(1).replace(',', '.')), b = Double.parseDouble(m.group(3).replace(',', '.'));
            String op = m.group(2);
            double r = op.equals("+") ? a + b : op.equals("-") ? a - b : op.equals("*") || op.equals("×") ? a * b : a / b;
            String value = r == Math.rint(r) && !Double.isInfinite(r) ? String.valueOf((long) r) : String.valueOf(r);
            return (ru ? "Ответ: " : "Answer: ") + value;
        }
        String lower = p.toLowerCase(Locale.ROOT);
        if (lower.matches("(?s)^(привет|здравствуй|добрый день|hello|hi|hey|good morning)\\b.*")) {
            return ru ? "Привет! Чем могу помочь?" : "Hello! How can I help you?";
        }
        int words = p.split("\\s+").length;
        String kw = String.join(", ", keywords(p));
        if (ru) {
            return (p.endsWith("?") ? "Хороший вопрос. " : "") + "Вы написали: «" + p + "». Слов: " + words
                    + ", символов: " + p.length() + "." + (kw.isEmpty() ? "" : " Ключевые слова: " + kw + ".");
        }
        return (p.endsWith("?") ? "Good question. " : "") + "You wrote: \"" + p + "\". Words: " + words
                + ", characters: " + p.length() + "." + (kw.isEmpty() ? "" : " Key words: " + kw + ".");
    }

    /** A reply to the last message of the history, following the user's wish when one is given. */
    public String generateReply(String lastMessage, String preference) {
        String last = lastMessage == null ? "" : lastMessage.trim();
        boolean ru = cyrillic(last) || cyrillic(preference);
        StringBuilder out = new StringBuilder();
        if (last.isEmpty()) out.append(ru ? "Привет! Как дела?" : "Hi! How are you?");
        else if (last.endsWith("?")) out.append(ru ? "Хороший вопрос про «" + last + "» — отвечу чуть позже." : "Good question about \"" + last + "\" - I will answer soon.");
        else out.append(ru ? "Спасибо за сообщение «" + last + "»!" : "Thanks for your message \"" + last + "\"!");
        if (preference != null && !preference.isBlank()) out.append(ru ? " (" : " (").append(preference.trim()).append(")");
        return out.toString();
    }

    // ---- audio ----

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Speaks the text with espeak-ng (WAV, 22.05 kHz mono); a leading "[xx] " marker is not read out. */
    public byte[] speak(String text, String language) {
        String spoken = text == null ? "" : text.replaceFirst("^\\[[a-z-]+\\] ", "");
        String voice = lang(language);
        if (voice.isEmpty() || voice.equals("auto")) voice = detectLanguage(spoken);
        byte[] wav = espeak(spoken, voice);
        if (wav == null && !voice.equals("en")) wav = espeak(spoken, "en");
        if (wav == null) throw new IllegalStateException("espeak-ng failed");
        knownSpeech.put(sha256(wav), spoken);
        return wav;
    }

    private static byte[] espeak(String text, String voice) {
        Path in = null, out = null;
        try {
            in = Files.createTempFile("tts", ".txt");
            out = Files.createTempFile("tts", ".wav");
            Files.writeString(in, text, StandardCharsets.UTF_8);
            Process p = new ProcessBuilder("espeak-ng", "-v", voice, "-w", out.toString(), "-f", in.toString())
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0) return null;
            byte[] wav = Files.readAllBytes(out);
            return wav.length > 44 ? wav : null;
        } catch (Exception e) {
            return null;
        } finally {
            try { if (in != null) Files.deleteIfExists(in); if (out != null) Files.deleteIfExists(out); } catch (Exception ignored) { }
        }
    }

    /** Length in seconds of a WAV or MP4/M4A recording, or -1 when the container is not understood. */
    static double duration(byte[] d) {
        ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        if (d.length > 44 && new String(d, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
            int byteRate = b.getInt(28);
            for (int i = 12; i + 8 <= d.length; ) {
                String id = new String(d, i, 4, StandardCharsets.US_ASCII);
                int size = b.getInt(i + 4);
                if (id.equals("data")) return byteRate > 0 ? Math.min(size, d.length - i - 8) / (double) byteRate : -1;
                i += 8 + Math.max(size, 0) + (size & 1);
            }
            return -1;
        }
        b.order(ByteOrder.BIG_ENDIAN);
        for (int i = 4; i + 24 < d.length; i++) {
            if (d[i] == 'm' && d[i + 1] == 'v' && d[i + 2] == 'h' && d[i + 3] == 'd') {
                boolean v1 = d[i + 4] == 1;
                long timescale = v1 ? b.getInt(i + 24) & 0xffffffffL : b.getInt(i + 16) & 0xffffffffL;
                long length = v1 ? (i + 36 <= d.length ? b.getLong(i + 28) : -1) : b.getInt(i + 20) & 0xffffffffL;
                return timescale > 0 && length >= 0 ? length / (double) timescale : -1;
            }
        }
        return -1;
    }

    /** The speech recogniser's stand-in: speech made here is known word for word, other audio is described by its length. */
    public String transcribe(byte[] audio) {
        if (audio == null || audio.length == 0) return "";
        String known = knownSpeech.get(sha256(audio));
        if (known != null) return known;
        double seconds = duration(audio);
        return seconds >= 0 ? String.format(Locale.ROOT, "Voice message, %.1f s", seconds)
                : String.format(Locale.ROOT, "Voice message, %d KB", Math.max(1, audio.length / 1024));
    }

    /**
     * Splits a live stream of 16 kHz 16-bit mono PCM chunks into utterances: a chunk louder than the silence level is
     * speech, and an utterance ends after half a second of silence or after five seconds of speech.
     */
    public static class Segmenter {
        private static final int RATE = 32000, SILENCE_RMS = 300;
        private final ByteArrayOutputStream speech = new ByteArrayOutputStream();
        private int silentBytes;

        /** Feeds one chunk; returns the finished utterance's text, or null while none has ended. */
        public synchronized String feed(byte[] pcm) {
            ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
            double sum = 0;
            int n = pcm.length / 2;
            for (int i = 0; i < n; i++) { double s = b.getShort(i * 2); sum += s * s; }
            boolean loud = n > 0 && Math.sqrt(sum / n) > SILENCE_RMS;
            if (loud) {
                speech.write(pcm, 0, pcm.length);
                silentBytes = 0;
            } else if (speech.size() > 0) {
                silentBytes += pcm.length;
            }
            if (speech.size() > 0 && (silentBytes >= RATE / 2 || speech.size() >= 5 * RATE)) {
                String text = String.format(Locale.ROOT, "Speech, %.1f s", speech.size() / (double) RATE);
                speech.reset();
                silentBytes = 0;
                return text;
            }
            return null;
        }
    }
}
