// Stand-in for the Telegram Bot API server, for local runs only (not the real service).
// Serves the four methods the bot calls, keeps each chat's messages in memory and prints every change.
// Start: java stubs/TelegramBotApi.java PORT TOKEN

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TelegramBotApi {
    private static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private static final Pattern BUTTON = Pattern.compile("\"(text|url)\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    private static String token;
    private static final Map<String, Set<Integer>> chats = new HashMap<>();
    private static final Map<String, Integer> lastIds = new HashMap<>();

    public static void main(String[] args) throws IOException {
        token = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", TelegramBotApi::handle);
        server.start();
        out.println("Bot API stand-in on http://localhost:" + args[0] + "/bot" + token);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/", 3);
        String method = path.length == 3 ? path[2] : "";
        if (path.length < 2 || !path[1].equals("bot" + token)) {
            refuse(exchange, method, 401, "Unauthorized");
            return;
        }
        if (!Set.of("sendPhoto", "sendSticker", "sendMessage", "deleteMessage").contains(method)) {
            refuse(exchange, method, 404, "Not Found");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> fields = new HashMap<>();
        // Only multipart and urlencoded bodies are read here. A JSON body or query-string
        // parameters, both accepted by the real Bot API, leave chat_id empty and get the
        // chat-not-found refusal.
        String file = type.startsWith("multipart/") ? multipart(body, type.split("boundary=")[1], fields) : form(body, fields);
        String chatId = fields.getOrDefault("chat_id", "");
        // Any non-empty chat_id is accepted and gets a chat created on first use, whereas the real
        // API refuses chats the bot cannot reach.
        if (chatId.isEmpty()) {
            refuse(exchange, method, 400, "Bad Request: chat not found");
            return;
        }
        Set<Integer> messages = chats.computeIfAbsent(chatId, id -> new HashSet<>());
        if (method.equals("deleteMessage")) {
            int messageId = Integer.parseInt(fields.get("message_id"));
            // Ids live only in this process's memory, so messages sent before a restart cannot be
            // deleted here, unlike with the real API.
            if (!messages.remove(messageId)) {
                refuse(exchange, method, 400, "Bad Request: message to delete not found");
                return;
            }
            out.println("chat " + chatId + ": deleted #" + messageId);
            answer(exchange, 200, "{\"ok\":true,\"result\":true}");
            return;
        }
        int messageId = lastIds.merge(chatId, 1, Integer::sum);
        messages.add(messageId);
        String kind = method.equals("sendPhoto") ? "photo " + file
                : method.equals("sendSticker") ? "sticker " + fields.get("sticker") : "text";
        String content = fields.containsKey("caption") ? "caption" : fields.containsKey("text") ? "text" : null;
        StringBuilder line = new StringBuilder("chat " + chatId + ": sent #" + messageId + " " + kind);
        if (content != null) {
            line.append(" (").append(fields.getOrDefault("parse_mode", "plain")).append(") ")
                    .append(fields.get(content).replace("\n", " / "));
        }
        Matcher button = BUTTON.matcher(fields.getOrDefault("reply_markup", ""));
        while (button.find()) {
            line.append(button.group(1).equals("text") ? " [" : " -> ").append(unescape(button.group(2)))
                    .append(button.group(1).equals("text") ? "" : "]");
        }
        out.println(line);
        String chatJson = chatId.matches("-?\\d+") ? chatId : json(chatId);
        // The result carries only message_id, date, chat id and caption or text. The real Message
        // also has the chat's type and, for photos and stickers, their file data.
        answer(exchange, 200, "{\"ok\":true,\"result\":{\"message_id\":" + messageId + ",\"date\":"
                + System.currentTimeMillis() / 1000 + ",\"chat\":{\"id\":" + chatJson + "}"
                + (content != null ? ",\"" + content + "\":" + json(fields.get(content)) : "") + "}}");
    }

    // Reads the text fields into fields; returns the uploaded file's name and size
    private static String multipart(byte[] body, String boundary, Map<String, String> fields) {
        String file = "";
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (fileName.find()) {
                file = fileName.group(1) + " (" + value.length() + " bytes)";
            } else if (name.find()) {
                fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static String form(byte[] body, Map<String, String> fields) {
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        return "";
    }

    private static void refuse(HttpExchange exchange, String method, int code, String description) throws IOException {
        out.println("refused " + method + ": " + code + " " + description);
        answer(exchange, code, "{\"ok\":false,\"error_code\":" + code + ",\"description\":" + json(description) + "}");
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    // JSON string escapes, as the client writes them in reply_markup
    private static String unescape(String text) {
        return Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(text).replaceAll(escape -> Matcher.quoteReplacement(
                escape.group(1).length() == 1 ? escape.group(1) : Character.toString(Integer.parseInt(escape.group(1).substring(1), 16))));
    }
}
