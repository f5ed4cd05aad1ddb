// Replacement of the insurer's REST server, which can't be had here. It serves every endpoint of the
// app's DKVService over HTTPS on a free local port, with real state: user accounts, their medicards,
// profile pictures and documents, a status message, and the medicards it knows from its data file
// (stubs/server/data/medicards.json). It checks the Authorization header the way the app signs it,
// answers errors with {"message": "..."} and records the mails it would send and each request's
// headers. The tests start it, and so does the README's start (main).
package be.raldavex.dkvbelgium.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Runs an HTTPS imitation of the insurer's server. Handle reads each request body and calls route,
 * which is synchronized with every test method, so all state changes happen under one lock. Route
 * logs the headers, decodes the path into segments and picks an endpoint by segment count, names
 * and method. An endpoint's HttpError becomes a JSON message reply, any other exception becomes
 * 500, and replies from empty() carry no body at all. The PUT, picture, medicard and document
 * routes under /user/{id} first pass authorize, which decrypts the signature with the SHA-256 of
 * the stored password and checks the id and a ten-minute clock window. The test methods hand out
 * new lists, but the users and documents in them are the server's own objects.
 */
public final class StubServer {
    /** The data file of known medicards, relative to the working directory (the project folder). */
    public static final String MEDICARDS_FILE = "stubs/server/data/medicards.json";
    public static final String TRUST_STORE_PASSWORD = StubTls.PASSWORD;
    public static final String TRUST_STORE_TYPE = "PKCS12";

    /** How far the time in a signature may lie from the server's clock. */
    private static final long MAX_SIGNATURE_AGE_MILLIS = 10 * 60 * 1000L;
    private static final Pattern AUTHORIZATION = Pattern.compile(
            "BJS1-HMAC-SHA256 id=([^,\\s]+),\\s*signature=([0-9a-fA-F]+),\\s*nonce=([0-9a-fA-F]+)");
    /** Ids and codes that end up in file names. */
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_-]+");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, StubMediCard> knownMedicards = new LinkedHashMap<>();
    private final Map<String, StubUser> users = new LinkedHashMap<>();
    private final List<StubMail> mails = new ArrayList<>();
    private final List<StubDocument> documents = new ArrayList<>();
    private final Path storageDir;
    private final HttpsServer server;
    private final ExecutorService executor;
    private final String url;
    private StubStatusMessage statusMessage;
    private final List<Map<String, List<String>>> requestHeaders = new ArrayList<>();
    private int nextUserId = 1;
    private int documentFailures;

    private StubServer(Path medicardsFile) throws IOException, GeneralSecurityException {
        try (Reader reader = Files.newBufferedReader(medicardsFile, StandardCharsets.UTF_8)) {
            JsonArray cards = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("medicards");
            for (JsonElement element : cards) {
                StubMediCard card = gson.fromJson(element, StubMediCard.class);
                knownMedicards.put(card.code, card);
            }
        }
        storageDir = Files.createTempDirectory("stub-server");

        final SSLContext sslContext = StubTls.serverContext();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(HttpsParameters params) {
                // The JDK's default suites include the app's TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256.
                SSLParameters parameters = sslContext.getDefaultSSLParameters();
                parameters.setProtocols(new String[] {"TLSv1.3", "TLSv1.2"});
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        url = "https://localhost:" + server.getAddress().getPort();
    }

    // ---------------------------------------------------------------- API for tests and the start

    /** Starts a server with the default data file. */
    public static StubServer start() throws IOException {
        return start(Paths.get(MEDICARDS_FILE));
    }

    public static StubServer start(Path medicardsFile) throws IOException {
        try {
            return new StubServer(medicardsFile);
        } catch (GeneralSecurityException e) {
            throw new IOException("unable to set up TLS", e);
        }
    }

    /**
     * Makes this JVM trust the servers' certificate: call it before the app's first HTTPS request
     * (OkHttp keeps the socket factory it makes first).
     */
    public static void trustInThisJvm() throws IOException {
        try {
            StubTls.trustInThisJvm();
        } catch (GeneralSecurityException e) {
            throw new IOException("unable to set up TLS", e);
        }
    }

    /** A client context that trusts the servers' certificate (and the JDK's usual authorities). */
    public static SSLContext clientSslContext() throws IOException {
        try {
            return StubTls.clientContext();
        } catch (GeneralSecurityException e) {
            throw new IOException("unable to set up TLS", e);
        }
    }

    /** The same trust as a PKCS12 file (password TRUST_STORE_PASSWORD), for another JVM. */
    public static Path trustStore() throws IOException {
        try {
            return StubTls.trustStore();
        } catch (GeneralSecurityException e) {
            throw new IOException("unable to set up TLS", e);
        }
    }

    /** "https://localhost:port", the value for the app's server URL setting. */
    public String url() {
        return url;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The folder that holds the received pictures and document PDFs. */
    public Path storageDir() {
        return storageDir;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized List<StubMail> mails() {
        return new ArrayList<>(mails);
    }

    public synchronized List<StubUser> users() {
        return new ArrayList<>(users.values());
    }

    /** The user with that user name, or null. */
    public synchronized StubUser user(String userName) {
        return byUserName(userName);
    }

    public synchronized List<StubDocument> documents() {
        return new ArrayList<>(documents);
    }

    public synchronized List<StubMediCard> knownMedicards() {
        return new ArrayList<>(knownMedicards.values());
    }

    /**
     * The headers of each request received, in order (names in any case), with "Request" holding
     * its method and path, e.g. "GET /statusMessage".
     */
    public synchronized List<Map<String, List<String>>> requestHeaders() {
        return new ArrayList<>(requestHeaders);
    }

    /** The message GET /statusMessage serves; null (the default) serves an empty answer. */
    public synchronized void setStatusMessage(StubStatusMessage statusMessage) {
        this.statusMessage = statusMessage;
    }

    /** The next count POST /user/{id}/document calls answer 503, as a server that is down does. */
    public synchronized void failNextDocuments(int count) {
        documentFailures = count;
    }

    /**
     * An account with a confirmed e-mail address, holding the known medicard with that code as its
     * main card; the names and the date of birth come from that card.
     */
    public synchronized StubUser addUser(String userName, String password, String email, String medicardCode) {
        StubMediCard known = knownMedicards.get(medicardCode);
        if (known == null) {
            throw new IllegalArgumentException("no known medicard " + medicardCode);
        }
        if (byUserName(userName) != null) {
            throw new IllegalArgumentException("user name taken: " + userName);
        }
        StubMediCard card = new StubMediCard();
        card.code = known.code;
        card.mainCard = true;
        card.email = email;
        card.dateOfBirth = known.dateOfBirth;
        card.firstName = known.firstName;
        card.lastName = known.lastName;
        card.name = known.firstName + " " + known.lastName;
        card.assistanceType = known.assistanceType;
        card.cardType = known.cardType;

        StubUser user = new StubUser();
        user.id = String.valueOf(nextUserId++);
        user.userName = userName;
        user.password = password;
        user.email = email;
        user.firstName = known.firstName;
        user.lastName = known.lastName;
        user.dateOfBirth = known.dateOfBirth;
        user.medicards.add(card);
        users.put(user.id, user);
        return user;
    }

    /** What following the link in the confirmation mail does. */
    public synchronized void confirmEmail(String userName) {
        StubUser user = byUserName(userName);
        if (user == null) {
            throw new IllegalArgumentException("no user " + userName);
        }
        user.emailConfirmationPending = false;
        user.confirmationCode = null;
    }

    /** Starts a server and prints its URL and trust store; args[0] may name another data file. */
    public static void main(String[] args) throws Exception {
        StubServer server = args.length > 0 ? start(Paths.get(args[0])) : start();
        System.out.println("Stub server: " + server.url());
        System.out.println("Trust store: " + trustStore() + " (" + TRUST_STORE_TYPE + ", password " + TRUST_STORE_PASSWORD + ")");
        System.out.println("Storage: " + server.storageDir());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- HTTP

    private static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply = route(exchange, body);
        } catch (HttpError e) {
            reply = error(e.status, e.getMessage());
        } catch (RuntimeException | IOException e) {
            reply = error(500, "Internal error: " + e);
        }
        try {
            if (reply.body == null) {
                // No body at all: Retrofit then hands a null to the Void endpoints.
                exchange.sendResponseHeaders(reply.status, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", reply.contentType);
                exchange.sendResponseHeaders(reply.status, reply.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized Reply route(HttpExchange exchange, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(exchange.getRequestHeaders());
        headers.put("Request", Collections.singletonList(method + " " + exchange.getRequestURI().getPath()));
        requestHeaders.add(headers);
        List<String> path = new ArrayList<>();
        for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
            if (!segment.isEmpty()) {
                path.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
            }
        }
        int n = path.size();
        String first = n > 0 ? path.get(0) : "";

        if (n == 1 && first.equals("statusMessage") && method.equals("GET")) {
            return getStatusMessage();
        }
        if (n == 2 && first.equals("medicard") && method.equals("GET")) {
            return getMedicard(path.get(1), query(exchange, "dateOfBirth"));
        }
        if (n == 2 && first.equals("picture") && method.equals("GET")) {
            return getPicture(path.get(1));
        }
        if (first.equals("user")) {
            if (n == 1 && method.equals("POST")) {
                return postUser(json(body));
            }
            if (n == 2 && method.equals("POST")) {
                switch (path.get(1)) {
                    case "login":
                        return postUserLogin(json(body));
                    case "forgotPassword":
                        return postUserForgotPassword(json(body));
                    case "forgotAccount":
                        return postUserForgotAccount(json(body));
                    default:
                        break;
                }
            }
            if (n == 2 && method.equals("PUT")) {
                return putUser(authorize(exchange, path.get(1)), json(body));
            }
            if (n == 3 && path.get(1).equals("confirm") && path.get(2).equals("resend") && method.equals("POST")) {
                return postUserConfirmResend(json(body));
            }
            if (n == 3 && path.get(2).equals("confirm") && method.equals("POST")) {
                return postUserConfirm(path.get(1), json(body));
            }
            if (n == 3 && path.get(2).equals("picture") && method.equals("PUT")) {
                return putUserPicture(authorize(exchange, path.get(1)), json(body));
            }
            if (n == 3 && path.get(2).equals("medicard") && method.equals("POST")) {
                return postUserMedicard(authorize(exchange, path.get(1)), json(body));
            }
            if (n == 3 && path.get(2).equals("document") && method.equals("POST")) {
                return postUserDocument(authorize(exchange, path.get(1)), json(body));
            }
            if (n == 4 && path.get(2).equals("medicard") && method.equals("DELETE")) {
                return deleteUserMedicard(authorize(exchange, path.get(1)), path.get(3));
            }
        }
        throw new HttpError(404, "There is no such service: " + method + " " + exchange.getRequestURI().getPath());
    }

    // ---------------------------------------------------------------- endpoints

    private Reply getStatusMessage() {
        return statusMessage == null ? empty() : json(200, gson.toJsonTree(statusMessage));
    }

    private Reply getMedicard(String code, String dateOfBirth) {
        StubMediCard known = knownMedicards.get(code);
        if (known == null || dateOfBirth == null || !dateOfBirth.equals(known.dateOfBirth)) {
            throw new HttpError(404, "No medicard is known with this number and date of birth.");
        }
        JsonObject reply = new JsonObject();
        reply.add("medicard", gson.toJsonTree(known));
        return json(200, reply);
    }

    private Reply getPicture(String fileName) throws IOException {
        String id = fileName.endsWith(".jpg") ? fileName.substring(0, fileName.length() - 4) : fileName;
        StubUser user = users.get(id);
        Path file = user == null ? null : picturePath(user);
        if (file == null || !Files.exists(file)) {
            throw new HttpError(404, "There is no such picture.");
        }
        byte[] bytes = Files.readAllBytes(file);
        String type = "application/octet-stream";
        if (bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
            type = "image/jpeg";
        } else if (bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            type = "image/png";
        }
        return new Reply(200, type, bytes);
    }

    private Reply postUser(JsonObject body) {
        String userName = trimmed(body, "userName");
        String password = string(body, "password");
        String email = trimmed(body, "email");
        if (isBlank(userName)) {
            throw new HttpError(400, "A user name is required.");
        }
        if (isBlank(password)) {
            throw new HttpError(400, "A password is required.");
        }
        if (isBlank(email)) {
            throw new HttpError(400, "An e-mail address is required.");
        }
        if (byUserName(userName) != null) {
            throw new HttpError(409, "This user name is already taken.");
        }
        StubUser user = new StubUser();
        user.userName = userName;
        user.password = password;
        user.email = email;
        user.firstName = string(body, "firstName");
        user.lastName = string(body, "lastName");
        user.dateOfBirth = string(body, "dateOfBirth");
        user.doctorName = string(body, "doctorName");
        user.doctorPhone = string(body, "doctorPhone");
        user.emergencyPhone = string(body, "emergencyPhone");
        if (body.has("medicards") && body.get("medicards").isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray("medicards")) {
                StubMediCard card = gson.fromJson(element, StubMediCard.class);
                if (isBlank(card.code)) {
                    throw new HttpError(400, "A medicard number is required.");
                }
                completeFromKnown(card);
                user.medicards.add(card);
                // The registration form may leave the date of birth out; the main card has it.
                if (user.dateOfBirth == null && card.mainCard) {
                    user.dateOfBirth = card.dateOfBirth;
                }
            }
        }
        user.id = String.valueOf(nextUserId++);
        users.put(user.id, user);
        sendConfirmation(user);
        return empty();
    }

    private Reply postUserLogin(JsonObject body) {
        StubUser user = byUserName(trimmed(body, "userName"));
        String password = string(body, "password");
        if (user == null || password == null || !password.equals(user.password)) {
            throw new HttpError(401, "Wrong user name or password.");
        }
        return json(200, gson.toJsonTree(user));
    }

    private Reply postUserConfirmResend(JsonObject body) {
        StubUser user = byUserName(trimmed(body, "userName"));
        if (user == null) {
            throw new HttpError(404, "There is no account with this user name.");
        }
        if (!user.emailConfirmationPending) {
            throw new HttpError(409, "This e-mail address is already confirmed.");
        }
        // The address typed on the confirmation screen replaces the registered one.
        String email = trimmed(body, "email");
        if (!isBlank(email)) {
            user.email = email;
        }
        sendConfirmation(user);
        return empty();
    }

    private Reply postUserConfirm(String id, JsonObject body) {
        StubUser user = users.get(id);
        if (user == null) {
            throw new HttpError(404, "There is no such account.");
        }
        if (!user.emailConfirmationPending) {
            return empty();
        }
        String code = string(body, "code");
        if (code == null || !code.equals(user.confirmationCode)) {
            throw new HttpError(400, "This confirmation code is not valid.");
        }
        user.emailConfirmationPending = false;
        user.confirmationCode = null;
        return empty();
    }

    private Reply postUserForgotPassword(JsonObject body) {
        StubUser user = byUserName(trimmed(body, "userName"));
        if (user == null) {
            throw new HttpError(404, "There is no account with this user name.");
        }
        String token = randomHex(16);
        mails.add(new StubMail(StubMail.Type.PASSWORD_RESET, user.email, user.userName,
                "Your password",
                "Hello " + nullToEmpty(user.firstName) + ",\n\nSomeone asked to reset the password of your account "
                        + user.userName + ". Use this code to choose a new one: " + token + "\n"));
        return empty();
    }

    private Reply postUserForgotAccount(JsonObject body) {
        String code = string(body, "medicardCode");
        String dateOfBirth = string(body, "dateOfBirth");
        for (StubUser user : users.values()) {
            StubMediCard card = user.card(code);
            if (card != null && dateOfBirth != null
                    && (dateOfBirth.equals(card.dateOfBirth) || dateOfBirth.equals(user.dateOfBirth))) {
                mails.add(new StubMail(StubMail.Type.USER_NAME, user.email, user.userName,
                        "Your user name",
                        "Hello " + nullToEmpty(user.firstName) + ",\n\nThe user name of the account holding medicard "
                                + code + " is: " + user.userName + "\n"));
                return empty();
            }
        }
        throw new HttpError(404, "No account was found for this medicard and date of birth.");
    }

    private Reply putUser(StubUser user, JsonObject body) {
        String userName = trimmed(body, "userName");
        String email = trimmed(body, "email");
        if (userName != null && userName.isEmpty()) {
            throw new HttpError(400, "A user name is required.");
        }
        if (email != null && email.isEmpty()) {
            throw new HttpError(400, "An e-mail address is required.");
        }
        if (userName != null) {
            StubUser other = byUserName(userName);
            if (other != null && other != user) {
                throw new HttpError(409, "This user name is already taken.");
            }
        }
        String oldPassword = string(body, "oldPassword");
        String password = string(body, "password");
        if (oldPassword != null) {
            if (!oldPassword.equals(user.password)) {
                throw new HttpError(403, "The current password is not correct.");
            }
            if (isBlank(password)) {
                throw new HttpError(400, "A new password is required.");
            }
        }

        if (userName != null) {
            user.userName = userName;
        }
        if (oldPassword != null) {
            user.password = password;
        }
        user.firstName = body.has("firstName") ? string(body, "firstName") : user.firstName;
        user.lastName = body.has("lastName") ? string(body, "lastName") : user.lastName;
        user.dateOfBirth = body.has("dateOfBirth") ? string(body, "dateOfBirth") : user.dateOfBirth;
        user.doctorName = body.has("doctorName") ? string(body, "doctorName") : user.doctorName;
        user.doctorPhone = body.has("doctorPhone") ? string(body, "doctorPhone") : user.doctorPhone;
        user.emergencyPhone = body.has("emergencyPhone") ? string(body, "emergencyPhone") : user.emergencyPhone;
        // A new address has to be confirmed again.
        if (email != null && !email.equals(user.email)) {
            user.email = email;
            sendConfirmation(user);
        }
        return empty();
    }

    private Reply putUserPicture(StubUser user, JsonObject body) throws IOException {
        String picture = string(body, "picture");
        if (isBlank(picture)) {
            throw new HttpError(400, "A picture is required.");
        }
        byte[] bytes;
        try {
            // The app sends Base64 with line breaks.
            bytes = Base64.getMimeDecoder().decode(picture);
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "The picture is not valid base64.");
        }
        Path file = picturePath(user);
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
        user.pictureUrl = url + "/picture/" + user.id + ".jpg";
        JsonObject reply = new JsonObject();
        reply.addProperty("pictureUrl", user.pictureUrl);
        return json(200, reply);
    }

    private Reply postUserMedicard(StubUser user, JsonObject body) {
        String code = string(body, "code");
        if (isBlank(code)) {
            throw new HttpError(400, "A medicard number is required.");
        }
        StubMediCard card = user.card(code);
        if (card == null) {
            card = new StubMediCard();
            card.code = code;
            user.medicards.add(card);
        }
        String newCode = string(body, "newCode");
        if (!isBlank(newCode) && !newCode.equals(code)) {
            if (user.card(newCode) != null) {
                throw new HttpError(409, "This medicard is already in your account.");
            }
            card.code = newCode;
        }
        card.firstName = body.has("firstName") ? string(body, "firstName") : card.firstName;
        card.lastName = body.has("lastName") ? string(body, "lastName") : card.lastName;
        card.email = body.has("email") ? string(body, "email") : card.email;
        card.dateOfBirth = body.has("dateOfBirth") ? string(body, "dateOfBirth") : card.dateOfBirth;
        card.bloodType = body.has("bloodType") ? string(body, "bloodType") : card.bloodType;
        card.heightCm = body.has("heightCm") ? string(body, "heightCm") : card.heightCm;
        card.weightKg = body.has("weightKg") ? string(body, "weightKg") : card.weightKg;
        card.allergy = body.has("allergy") ? string(body, "allergy") : card.allergy;
        card.dailyMedication = body.has("dailyMedication") ? string(body, "dailyMedication") : card.dailyMedication;
        card.doctorName = body.has("doctorName") ? string(body, "doctorName") : card.doctorName;
        card.doctorPhone = body.has("doctorPhone") ? string(body, "doctorPhone") : card.doctorPhone;
        card.familyPhone = body.has("familyPhone") ? string(body, "familyPhone") : card.familyPhone;
        if (body.has("mainCard") && body.get("mainCard").isJsonPrimitive()) {
            card.mainCard = body.get("mainCard").getAsBoolean();
        }
        if (card.mainCard) {
            for (StubMediCard other : user.medicards) {
                if (other != card) {
                    other.mainCard = false;
                }
            }
        }
        completeFromKnown(card);
        if (card.firstName != null || card.lastName != null) {
            card.name = (nullToEmpty(card.firstName) + " " + nullToEmpty(card.lastName)).trim();
        }
        return empty();
    }

    private Reply deleteUserMedicard(StubUser user, String code) {
        for (Iterator<StubMediCard> iterator = user.medicards.iterator(); iterator.hasNext(); ) {
            if (code.equals(iterator.next().code)) {
                iterator.remove();
                return empty();
            }
        }
        throw new HttpError(404, "This medicard is not in your account.");
    }

    /**
     * The body is the document's JSON with ,"pdfPages":true,"pages":["<base64 of the PDF>"] spliced
     * in before its closing brace (PostUserDocumentBody.writeTo).
     */
    private Reply postUserDocument(StubUser user, JsonObject body) throws IOException {
        if (documentFailures > 0) {
            documentFailures--;
            throw new HttpError(503, "The service is unavailable.");
        }
        JsonElement pages = body.remove("pages");
        boolean pdfPages = body.has("pdfPages") && body.get("pdfPages").isJsonPrimitive()
                && body.get("pdfPages").getAsBoolean();
        if (!pdfPages || pages == null || !pages.isJsonArray() || pages.getAsJsonArray().size() != 1
                || !pages.getAsJsonArray().get(0).isJsonPrimitive()) {
            throw new HttpError(400, "A document needs its PDF as its one page.");
        }
        String id = string(body, "id");
        String medicardCode = string(body, "medicardCode");
        if (id == null || !SAFE_NAME.matcher(id).matches()) {
            throw new HttpError(400, "A document needs an id.");
        }
        if (medicardCode == null || !SAFE_NAME.matcher(medicardCode).matches()) {
            throw new HttpError(400, "A document needs a medicard number.");
        }
        byte[] pdf;
        try {
            pdf = Base64.getDecoder().decode(pages.getAsJsonArray().get(0).getAsString());
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "The document's PDF is not valid base64.");
        }
        Path file = storageDir.resolve("documents").resolve(user.id).resolve(medicardCode).resolve(id + ".pdf");
        Files.createDirectories(file.getParent());
        Files.write(file, pdf);
        // A document sent again replaces the earlier copy.
        documents.removeIf(d -> d.getUserId().equals(user.id) && d.getMedicardCode().equals(medicardCode) && d.getId().equals(id));
        documents.add(new StubDocument(user.id, body, file));
        return empty();
    }

    // ---------------------------------------------------------------- signature

    /**
     * Checks "BJS1-HMAC-SHA256 id=<userId>, signature=<hex>, nonce=<hex>": the signature is
     * "<userId>:<currentTimeMillis>" encrypted with AES/CBC/PKCS5Padding, the key being the SHA-256
     * of the user's password and the IV the nonce.
     */
    private StubUser authorize(HttpExchange exchange, String id) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null) {
            throw new HttpError(401, "This request needs a signature.");
        }
        Matcher matcher = AUTHORIZATION.matcher(header.trim());
        StubUser user = users.get(id);
        if (!matcher.matches() || !matcher.group(1).equals(id) || user == null) {
            throw new HttpError(401, "The signature is not valid.");
        }
        String message;
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(user.password.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(fromHex(matcher.group(3))));
            message = new String(cipher.doFinal(fromHex(matcher.group(2))), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new HttpError(401, "The signature is not valid.");
        }
        int colon = message.lastIndexOf(':');
        if (colon < 0 || !message.substring(0, colon).equals(id)) {
            throw new HttpError(401, "The signature is not valid.");
        }
        long time;
        try {
            time = Long.parseLong(message.substring(colon + 1));
        } catch (NumberFormatException e) {
            throw new HttpError(401, "The signature is not valid.");
        }
        if (Math.abs(System.currentTimeMillis() - time) > MAX_SIGNATURE_AGE_MILLIS) {
            throw new HttpError(401, "The signature has expired.");
        }
        return user;
    }

    // ---------------------------------------------------------------- helpers

    private void sendConfirmation(StubUser user) {
        user.emailConfirmationPending = true;
        user.confirmationCode = randomHex(8);
        mails.add(new StubMail(StubMail.Type.CONFIRMATION, user.email, user.userName,
                "Confirm your e-mail address",
                "Hello " + nullToEmpty(user.firstName) + ",\n\nPlease confirm the e-mail address of your account "
                        + user.userName + " with this code: " + user.confirmationCode + "\n"));
    }

    /** Fills what the card leaves out (types and names) from the data file, when the card is known there. */
    private void completeFromKnown(StubMediCard card) {
        StubMediCard known = knownMedicards.get(card.code);
        if (known == null) {
            return;
        }
        if (card.assistanceType == null) {
            card.assistanceType = known.assistanceType;
        }
        if (card.cardType == null) {
            card.cardType = known.cardType;
        }
        if (isBlank(card.firstName) && isBlank(card.lastName)) {
            card.firstName = known.firstName;
            card.lastName = known.lastName;
        }
    }

    private Path picturePath(StubUser user) {
        return storageDir.resolve("pictures").resolve(user.id + ".jpg");
    }

    private StubUser byUserName(String userName) {
        if (userName == null) {
            return null;
        }
        for (StubUser user : users.values()) {
            if (userName.equalsIgnoreCase(user.userName)) {
                return user;
            }
        }
        return null;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            if (key.equals(name)) {
                return equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static JsonObject json(byte[] body) {
        try {
            JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (!element.isJsonObject()) {
                throw new HttpError(400, "The request body must be a JSON object.");
            }
            return element.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new HttpError(400, "The request body is not valid JSON.");
        }
    }

    private Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=UTF-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        return json(status, body);
    }

    private static Reply empty() {
        return new Reply(200, null, null);
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (!element.isJsonPrimitive()) {
            throw new HttpError(400, "\"" + name + "\" must be a plain value.");
        }
        return element.getAsString();
    }

    private static String trimmed(JsonObject object, String name) {
        String value = string(object, name);
        return value == null ? null : value.trim();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
