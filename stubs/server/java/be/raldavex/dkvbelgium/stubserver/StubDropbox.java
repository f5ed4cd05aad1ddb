// Replacement of the Dropbox API, which can't be had here: the calls the app's DropboxSupport makes
// through the real dropbox-core-sdk (files/search, files/upload, files/upload_session/start,
// append_v2 and finish), served over plain HTTP on a free local port, plus the direct links that
// the Dropbox chooser hands out. The app reaches it through the system property dropbox.api.url
// (DropboxSupport.newClient), set to url(). Each account (an access token) keeps its files for real
// in a folder of its own. Errors come as Dropbox sends them: 401 for an unknown token, 409 with
// {"error_summary": ..., "error": {".tag": ...}} for a route's error, 400 with plain text for a
// malformed request.
package be.raldavex.dkvbelgium.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Serves a local imitation of Dropbox's HTTP API. The constructor starts a loopback HttpServer
 * whose daemon threads pass every request to handle. Handle reads the body and calls route. It
 * turns an ApiError into a JSON error answer, or into plain text when the error object is null,
 * and any other exception into 500. Route and the test methods are synchronized on the instance,
 * so the account map (token to folder), the in-memory upload sessions and the expiry countdown all
 * change under one lock. An upload session gathers its bytes from start through append_v2 until
 * finish writes them as one file and drops the session.
 */
public final class StubDropbox {
    /** files/search answers at most this many matches per page when the request names no limit. */
    private static final int DEFAULT_MAX_RESULTS = 100;

    private final Map<String, Path> accounts = new LinkedHashMap<>();
    private final Map<String, ByteArrayOutputStream> sessions = new LinkedHashMap<>();
    private int expiringSessions;
    private final Path storageDir;
    private final HttpServer server;
    private final ExecutorService executor;
    private final String url;

    private StubDropbox() throws IOException {
        storageDir = Files.createTempDirectory("stub-dropbox");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-dropbox");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---------------------------------------------------------------- API for tests

    public static StubDropbox start() throws IOException {
        return new StubDropbox();
    }

    /** "http://127.0.0.1:port", the value for the app's dropbox.api.url setting. */
    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** An empty Dropbox that the given access token opens. */
    public synchronized void addAccount(String token) throws IOException {
        if (accounts.containsKey(token)) {
            throw new IllegalArgumentException("token taken: " + token);
        }
        Path root = storageDir.resolve("account" + (accounts.size() + 1));
        Files.createDirectories(root);
        accounts.put(token, root);
    }

    /** Stores a file as an upload would, e.g. put(token, "/Bill.pdf", bytes). */
    public synchronized void put(String token, String path, byte[] content) throws IOException {
        Path file = file(root(token), path);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    /** The next upload sessions looked up have expired, as Dropbox's do after a week. */
    public synchronized void expireNextSessions(int count) {
        expiringSessions = count;
    }

    /** The content of the file at that path, or null. */
    public synchronized byte[] get(String token, String path) throws IOException {
        Path file = file(root(token), path);
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    /** The names in a folder ("/" for the top), sorted. */
    public synchronized List<String> list(String token, String folder) throws IOException {
        Path dir = file(root(token), folder);
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> children = Files.list(dir)) {
            return children.map(child -> child.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    /** The direct link the chooser hands out for a file: anyone holding it can read the file. */
    public synchronized String directLink(String token, String path) {
        // Dropbox's chooser links stop working after four hours; these serve the file for as long
        // as the server runs and the file exists.
        String account = root(token).getFileName().toString();
        StringBuilder link = new StringBuilder(url).append("/dl/").append(account);
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                link.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
            }
        }
        return link.toString();
    }

    // ---------------------------------------------------------------- HTTP

    private static final class ApiError extends RuntimeException {
        final int status;
        final JsonObject error;

        /** A route error (409), or with a null error a plain-text one (400, 401...). */
        ApiError(int status, String summary, JsonObject error) {
            super(summary);
            this.status = status;
            this.error = error;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String contentType = "application/json";
        byte[] reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply = route(exchange, body);
            if (exchange.getRequestURI().getRawPath().startsWith("/dl/")) {
                contentType = "application/octet-stream";
            }
        } catch (ApiError e) {
            status = e.status;
            if (e.error == null) {
                contentType = "text/plain; charset=utf-8";
                reply = e.getMessage().getBytes(StandardCharsets.UTF_8);
            } else {
                JsonObject answer = new JsonObject();
                answer.addProperty("error_summary", e.getMessage());
                answer.add("error", e.error);
                reply = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException | IOException e) {
            status = 500;
            contentType = "text/plain; charset=utf-8";
            reply = ("Internal error: " + e).getBytes(StandardCharsets.UTF_8);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized byte[] route(HttpExchange exchange, byte[] body) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        if (path.startsWith("/dl/") && method.equals("GET")) {
            return directLinkContent(path.substring("/dl/".length()));
        }
        if (!method.equals("POST")) {
            throw new ApiError(400, "Unsupported method " + method, null);
        }
        Path root = authorize(exchange);
        switch (path) {
            case "/2/files/search":
                return json(search(root, parse(new String(body, StandardCharsets.UTF_8))));
            case "/2/files/upload":
                // This stub sets no size limit, whereas Dropbox refuses a files/upload body above
                // 150 MB and wants upload sessions for larger files.
                return json(upload(root, argument(exchange), body));
            case "/2/files/upload_session/start":
                // The argument must be present but is otherwise ignored, so a "close" flag has no
                // effect in this stub, unlike Dropbox, where a closed session refuses further
                // appends; append_v2 ignores it too.
                argument(exchange);
                return json(uploadSessionStart(body));
            case "/2/files/upload_session/append_v2":
                uploadSessionAppend(argument(exchange), body);
                return "null".getBytes(StandardCharsets.UTF_8);
            case "/2/files/upload_session/finish":
                return json(uploadSessionFinish(root, argument(exchange), body));
            default:
                throw new ApiError(400, "Unknown API function: " + path, null);
        }
    }

    private Path authorize(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Path root = authorization != null && authorization.startsWith("Bearer ")
                ? accounts.get(authorization.substring("Bearer ".length())) : null;
        if (root == null) {
            JsonObject error = new JsonObject();
            error.addProperty(".tag", "invalid_access_token");
            throw new ApiError(401, "invalid_access_token/", error);
        }
        return root;
    }

    // ---------------------------------------------------------------- routes

    /**
     * Matches files and folders anywhere below the path whose name holds, for each word of the
     * query, a word starting with it (case ignored), in path order, one page at a time.
     */
    private JsonObject search(Path root, JsonObject arg) throws IOException {
        // The "mode" argument is ignored and only names are matched, whereas Dropbox's
        // files/search can also match file content or deleted files, depending on the mode.
        String query = string(arg, "query");
        String searchPath = string(arg, "path");
        if (query == null || searchPath == null) {
            throw new ApiError(400, "Error in call to API function \"files/search\": missing path or query", null);
        }
        long start = arg.has("start") ? arg.get("start").getAsLong() : 0;
        long maxResults = arg.has("max_results") ? arg.get("max_results").getAsLong() : DEFAULT_MAX_RESULTS;
        Path base = file(root, searchPath);
        if (!Files.isDirectory(base)) {
            throw new ApiError(409, "path/not_found/", lookupError("not_found"));
        }
        List<String> queryWords = words(query);
        List<Path> found;
        try (Stream<Path> all = Files.walk(base)) {
            found = all.filter(p -> !p.equals(base))
                    .filter(p -> matches(queryWords, words(p.getFileName().toString())))
                    .sorted()
                    .collect(Collectors.toList());
        }
        JsonArray matches = new JsonArray();
        long end = Math.min(found.size(), start + maxResults);
        for (long i = start; i < end; i++) {
            JsonObject match = new JsonObject();
            JsonObject matchType = new JsonObject();
            matchType.addProperty(".tag", "filename");
            match.add("match_type", matchType);
            match.add("metadata", metadata(root, found.get((int) i)));
            matches.add(match);
        }
        JsonObject result = new JsonObject();
        result.add("matches", matches);
        result.addProperty("more", end < found.size());
        result.addProperty("start", end);
        return result;
    }

    private JsonObject upload(Path root, JsonObject commit, byte[] content) throws IOException {
        return commit(root, commit, content, UUID.randomUUID().toString(), false);
    }

    private JsonObject uploadSessionStart(byte[] content) {
        String sessionId = UUID.randomUUID().toString();
        ByteArrayOutputStream session = new ByteArrayOutputStream();
        session.write(content, 0, content.length);
        sessions.put(sessionId, session);
        JsonObject result = new JsonObject();
        result.addProperty("session_id", sessionId);
        return result;
    }

    private void uploadSessionAppend(JsonObject arg, byte[] content) {
        ByteArrayOutputStream session = session(arg.getAsJsonObject("cursor"));
        session.write(content, 0, content.length);
    }

    private JsonObject uploadSessionFinish(Path root, JsonObject arg, byte[] content) throws IOException {
        JsonObject cursor = arg.getAsJsonObject("cursor");
        ByteArrayOutputStream session;
        try {
            session = session(cursor);
        } catch (ApiError e) {
            if (e.error == null) {
                throw e;
            }
            JsonObject error = new JsonObject();
            error.addProperty(".tag", "lookup_failed");
            error.add("lookup_failed", e.error);
            throw new ApiError(409, "lookup_failed/" + e.getMessage(), error);
        }
        session.write(content, 0, content.length);
        String sessionId = string(cursor, "session_id");
        JsonObject metadata = commit(root, arg.getAsJsonObject("commit"), session.toByteArray(), sessionId, true);
        sessions.remove(sessionId);
        return metadata;
    }

    /** The session of a cursor, whose offset must be the length received so far. */
    private ByteArrayOutputStream session(JsonObject cursor) {
        if (cursor == null || string(cursor, "session_id") == null || !cursor.has("offset")) {
            throw new ApiError(400, "Error in call to API function: missing cursor", null);
        }
        // Apart from this countdown, a session in this stub never expires.
        if (expiringSessions > 0) {
            expiringSessions--;
            sessions.remove(string(cursor, "session_id"));
        }
        ByteArrayOutputStream session = sessions.get(string(cursor, "session_id"));
        if (session == null) {
            throw new ApiError(409, "not_found/", lookupError("not_found"));
        }
        long offset = cursor.get("offset").getAsLong();
        if (offset != session.size()) {
            JsonObject error = lookupError("incorrect_offset");
            error.addProperty("correct_offset", session.size());
            throw new ApiError(409, "incorrect_offset/", error);
        }
        return session;
    }

    /**
     * Writes the content at the commit's path in "add" mode: a file already there (names compared
     * without case) is a conflict.
     */
    private JsonObject commit(Path root, JsonObject commit, byte[] content, String sessionId, boolean fromSession)
            throws IOException {
        String path = commit == null ? null : string(commit, "path");
        if (path == null || !path.startsWith("/") || path.endsWith("/")) {
            throw new ApiError(400, "Error in call to API function: a file path is needed", null);
        }
        JsonElement mode = commit.get("mode");
        String modeTag = mode == null ? "add"
                : mode.isJsonObject() ? string(mode.getAsJsonObject(), ".tag") : mode.getAsString();
        // Dropbox also accepts the "overwrite" and "update" modes and autorename; this stub
        // refuses them with 400.
        if (!"add".equals(modeTag) || (commit.has("autorename") && commit.get("autorename").getAsBoolean())) {
            throw new ApiError(400, "This replacement writes in \"add\" mode without autorename only", null);
        }
        Path file = file(root, path);
        if (existsIgnoringCase(file)) {
            JsonObject conflict = new JsonObject();
            // The conflict is tagged "file" even when a folder holds the name; Dropbox reports
            // that case as a "folder" conflict.
            conflict.addProperty(".tag", "file");
            JsonObject writeError = new JsonObject();
            writeError.addProperty(".tag", "conflict");
            writeError.add("conflict", conflict);
            JsonObject error = new JsonObject();
            error.addProperty(".tag", "path");
            if (fromSession) {
                error.add("path", writeError);
            } else {
                error.add("reason", writeError);
                error.addProperty("upload_session_id", sessionId);
            }
            throw new ApiError(409, "path/conflict/file/", error);
        }
        Files.createDirectories(file.getParent());
        Files.write(file, content);
        JsonObject metadata = metadata(root, file);
        if (commit.has("client_modified")) {
            metadata.addProperty("client_modified", string(commit, "client_modified"));
        }
        return metadata;
    }

    private byte[] directLinkContent(String rawPath) throws IOException {
        List<String> segments = new ArrayList<>();
        for (String segment : rawPath.split("/")) {
            segments.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
        }
        Path account = storageDir.resolve(segments.get(0));
        if (segments.get(0).isEmpty() || !accounts.containsValue(account)) {
            throw new ApiError(404, "No such link", null);
        }
        Path file = file(account, "/" + String.join("/", segments.subList(1, segments.size())));
        if (!Files.isRegularFile(file)) {
            throw new ApiError(404, "No such link", null);
        }
        return Files.readAllBytes(file);
    }

    // ---------------------------------------------------------------- helpers

    private Path root(String token) {
        Path root = accounts.get(token);
        if (root == null) {
            throw new IllegalArgumentException("no account " + token);
        }
        return root;
    }

    /** The file of a Dropbox path ("" or "/" is the top); ".." and the like are refused. */
    private static Path file(Path root, String path) {
        // Segments keep their case, so on a case-sensitive file system "/bills" misses a folder
        // stored as "/Bills", though Dropbox paths ignore case; only the conflict check in commit
        // compares names without case.
        Path file = root;
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (segment.equals(".") || segment.equals("..") || segment.contains("\\")) {
                throw new ApiError(400, "Error in call to API function: malformed path " + path, null);
            }
            file = file.resolve(segment);
        }
        return file;
    }

    private static boolean existsIgnoringCase(Path file) throws IOException {
        if (!Files.isDirectory(file.getParent())) {
            return false;
        }
        String name = file.getFileName().toString();
        try (Stream<Path> siblings = Files.list(file.getParent())) {
            return siblings.anyMatch(sibling -> sibling.getFileName().toString().equalsIgnoreCase(name));
        }
    }

    private static JsonObject metadata(Path root, Path file) throws IOException {
        StringBuilder display = new StringBuilder();
        for (Path segment : root.relativize(file)) {
            display.append('/').append(segment);
        }
        JsonObject metadata = new JsonObject();
        boolean folder = Files.isDirectory(file);
        metadata.addProperty(".tag", folder ? "folder" : "file");
        metadata.addProperty("name", file.getFileName().toString());
        metadata.addProperty("id", "id:" + Integer.toHexString(display.toString().toLowerCase(Locale.ROOT).hashCode()));
        metadata.addProperty("path_lower", display.toString().toLowerCase(Locale.ROOT));
        metadata.addProperty("path_display", display.toString());
        if (!folder) {
            long modified = Files.getLastModifiedTime(file).toMillis();
            metadata.addProperty("client_modified", date(modified));
            metadata.addProperty("server_modified", date(modified));
            metadata.addProperty("rev", String.format(Locale.ROOT, "%015x", modified));
            metadata.addProperty("size", Files.size(file));
        }
        return metadata;
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static JsonObject lookupError(String tag) {
        JsonObject error = new JsonObject();
        error.addProperty(".tag", tag);
        return error;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private static boolean matches(List<String> queryWords, List<String> nameWords) {
        for (String queryWord : queryWords) {
            if (nameWords.stream().noneMatch(word -> word.startsWith(queryWord))) {
                return false;
            }
        }
        return true;
    }

    /** The argument of a content call, in its Dropbox-API-Arg header. */
    private static JsonObject argument(HttpExchange exchange) {
        String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        if (arg == null) {
            throw new ApiError(400, "Error in call to API function: missing Dropbox-API-Arg header", null);
        }
        return parse(arg);
    }

    private static JsonObject parse(String json) {
        try {
            JsonElement element = JsonParser.parseString(json);
            if (!element.isJsonObject()) {
                throw new ApiError(400, "Error in call to API function: the argument is not an object", null);
            }
            return element.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new ApiError(400, "Error in call to API function: could not decode input as JSON", null);
        }
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static byte[] json(JsonObject object) {
        return object.toString().getBytes(StandardCharsets.UTF_8);
    }
}
