// Stand-in for the app's own API server (the one ApiClient talks to), which can't be had here: it answers on 127.0.0.1 from the data files in stubs/server/data.
package server.devserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * The API server's stand-in. It listens on the loopback address only, on the port it is given,
 * and answers the paths that ApiClient and the screens call in the shapes that ApiResponse and
 * ScreenParser read. Members, settings and screens come from JSON files read at start; logins,
 * lockouts and tokens live in memory for as long as the server runs.
 *
 * <p>Run it with {@code java server.devserver.ApiServer <port> [dataDir]}, or from code with
 * {@code new ApiServer().start(port)} and {@link #stop()}.
 */
public final class ApiServer {

    private static final Logger LOG = Logger.getLogger(ApiServer.class.getName());
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** The path that the login screen's button posts to (its action value in AuthorizationLogin.json). */
    static final String LOGIN_PATH = "screens/authentication/login";
    /** The screen that offers biometric login after a login on a device that has biometrics. */
    static final String BIOMETRICS_OFFER = "BiometricsOptIn";
    /** The path of a screen to show: screens/show/<name>. */
    static final String SHOW_PATH = "screens/show/";

    private final Path dataDir;

    private HttpServer http;
    private ExecutorService executor;
    private JsonObject settings;
    private Members members;
    private SignIn signIn;
    private Sessions sessions;
    private Screens screens;
    private MemberPaths memberPaths;
    private OnboardingPaths onboardingPaths;
    private ConsultPayments consultPayments;
    private Pharmacies pharmacies;
    private VideoVisits videoVisits;
    private ChatPaths chatPaths;
    private List<String> publicFlows;
    private List<String> memberFlows;
    private String landingScreen;
    /** The bytes of the photos that members uploaded; a photo's uuid is its place, from 1. */
    private final List<byte[]> photos = new ArrayList<>();
    /** The capture SDK's uploads. */
    private final IxsafenCapture ixsafenCapture = new IxsafenCapture();

    /** A server that reads its data from {@link #defaultDataDir()}. */
    public ApiServer() {
        this(defaultDataDir());
    }

    /** A server that reads its data from the given folder. */
    public ApiServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * The data folder: the system property devserver.data when set, else stubs/server/data under
     * the working directory (the project root, as Maven and the start command run).
     */
    public static Path defaultDataDir() {
        String dir = System.getProperty("devserver.data");
        return dir != null ? Paths.get(dir) : Paths.get("stubs", "server", "data");
    }

    /**
     * Reads the data files and starts listening on 127.0.0.1.
     *
     * @param port the port to listen on; 0 picks a free one
     * @return the port it listens on
     */
    public synchronized int start(int port) throws IOException {
        if (http != null) {
            throw new IllegalStateException("already started on port " + getPort());
        }
        loadData();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        // Several threads, because the app's background tasks call settings and both screen
        // downloads at the same time.
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.start();
        Members.serverUrl = baseUrl();
        chatPaths.origin = "127.0.0.1:" + getPort();
        return getPort();
    }

    /** Stops listening; sessions and lockouts are dropped with it. */
    public synchronized void stop() {
        if (http == null) {
            return;
        }
        http.stop(0);
        chatPaths.stop();
        videoVisits.stop();
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        http = null;
        executor = null;
    }

    /** The port it listens on, or -1 when stopped. */
    public synchronized int getPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    /** The base URL for ApiClient.baseUrl, e.g. http://127.0.0.1:8080. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Runs the server until the process ends: {@code ApiServer <port> [dataDir]}. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ApiServer <port> [dataDir]");
            System.exit(2);
        }
        ApiServer server = args.length > 1 ? new ApiServer(Paths.get(args[1])) : new ApiServer();
        server.start(Integer.parseInt(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("API server stand-in at " + server.baseUrl() + " (data: " + server.dataDir.toAbsolutePath() + ")");
    }

    private void loadData() throws IOException {
        JsonObject config = readJson(dataDir.resolve("server.json")).getAsJsonObject();
        JsonObject login = config.getAsJsonObject("login");
        JsonObject tokens = config.getAsJsonObject("tokens");
        JsonObject flows = config.getAsJsonObject("screens");

        settings = readJson(dataDir.resolve("settings.json")).getAsJsonObject();
        members = new Members(readJson(dataDir.resolve("members.json")).getAsJsonArray(),
                login.get("max_attempts").getAsInt(),
                TimeUnit.MINUTES.toMillis(login.get("lock_minutes").getAsLong()));
        signIn = new SignIn(members);
        sessions = new Sessions(TimeUnit.MINUTES.toMillis(tokens.get("access_minutes").getAsLong()));
        screens = new Screens(dataDir.resolve("screens"));
        publicFlows = strings(flows.getAsJsonArray("public_flows"));
        memberFlows = strings(flows.getAsJsonArray("member_flows"));
        landingScreen = flows.get("landing_screen").getAsString();
        for (String flow : publicFlows) {
            screens.flow(flow);
        }
        for (String flow : memberFlows) {
            screens.flow(flow);
        }
        memberPaths = new MemberPaths(merged("paths"), merged("lists"), screens);
        onboardingPaths = new OnboardingPaths(merged("lists"), screens, members);
        consultPayments = new ConsultPayments(screens);
        pharmacies = new Pharmacies(merged("lists"), screens);
        videoVisits = new VideoVisits(members);
        chatPaths = new ChatPaths(screens);
        JsonObject records = merged("records");
        for (String username : records.keySet()) {
            members.addRecords(username, VideoVisits.scheduled(records.getAsJsonObject(username)));
        }
        if (screens.byName(landingScreen) == null) {
            throw new IOException("landing screen " + landingScreen + " is in no flow under " + dataDir.resolve("screens"));
        }
    }

    /**
     * The objects of the JSON files in a data folder (one file an area), merged; an array file
     * stands under its file's name.
     */
    private JsonObject merged(String folder) throws IOException {
        JsonObject all = new JsonObject();
        Path dir = dataDir.resolve(folder);
        if (!Files.isDirectory(dir)) {
            return all;
        }
        List<Path> files;
        try (java.util.stream.Stream<Path> list = Files.list(dir)) {
            files = list.filter(p -> p.toString().endsWith(".json")).sorted().collect(java.util.stream.Collectors.toList());
        }
        for (Path file : files) {
            JsonElement json = readJson(file);
            if (json.isJsonArray()) {
                all.add(file.getFileName().toString().replaceFirst("\\.json$", ""), json);
                continue;
            }
            for (String key : json.getAsJsonObject().keySet()) {
                JsonElement value = json.getAsJsonObject().get(key);
                if (all.has(key) && all.get(key).isJsonObject() && value.isJsonObject()) {
                    for (String inner : value.getAsJsonObject().keySet()) {
                        all.getAsJsonObject(key).add(inner, value.getAsJsonObject().get(inner));
                    }
                } else {
                    all.add(key, value);
                }
            }
        }
        return all;
    }

    static JsonElement readJson(Path file) throws IOException {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (JsonParseException e) {
            throw new IOException("bad JSON in " + file + ": " + e.getMessage(), e);
        }
    }

    private static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : array) {
            list.add(e.getAsString());
        }
        return list;
    }

    // ------------------------------------------------------------------------------------------
    // Requests
    // ------------------------------------------------------------------------------------------

    /** One request: its method, its path without the leading "/", its params and headers. */
    static final class Request {
        final HttpExchange exchange;
        final String method;
        final String path;
        final JsonObject params;

        Request(HttpExchange exchange, String method, String path, JsonObject params) {
            this.exchange = exchange;
            this.method = method;
            this.path = path;
            this.params = params;
        }

        List<String> headers(String name) {
            List<String> values = exchange.getRequestHeaders().get(name);
            return values == null ? new ArrayList<>() : values;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** A param as a string: "" when missing or null, numbers and booleans as written. */
        String param(String name) {
            JsonElement value = params.get(name);
            if (value == null || value.isJsonNull()) {
                return "";
            }
            return value.isJsonPrimitive() ? value.getAsString() : value.toString();
        }
    }

    /** A status and a JSON body to answer with. */
    static final class Reply {
        final int status;
        final JsonObject body;
        /** The bytes of a file answered instead of the JSON body, and their type. */
        byte[] bytes;
        String type;

        Reply(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }

        /** An error in the shape ApiClient reads: "error" for non-200 answers, "error_code" for parseErrorResponse. */
        static Reply error(int status, int code, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("error", message);
            body.addProperty("error_code", code);
            return new Reply(status, body);
        }

        /** Where a redirect (302) sends the browser. */
        String location;

        /** A file's bytes, of the given MIME type. */
        static Reply file(byte[] bytes, String type) {
            Reply reply = new Reply(200, new JsonObject());
            reply.bytes = bytes;
            reply.type = type;
            return reply;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        String method = exchange.getRequestMethod().toUpperCase();
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        try {
            JsonObject params;
            try {
                params = readParams(exchange);
            } catch (JsonParseException | IllegalStateException e) {
                params = null;
            }
            reply = params == null ? Reply.error(400, 2, "The request body is not a JSON object.")
                    : route(new Request(exchange, method, path, params));
        } catch (RuntimeException e) {
            LOG.warning("failed on " + method + " /" + path + ": " + e);
            reply = Reply.error(500, 500, "Uncaught Exception - internal error.");
        }
        LOG.fine(method + " /" + path + " -> " + reply.status);

        byte[] body = reply.bytes != null ? reply.bytes : GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type != null ? reply.type : "application/json; charset=utf-8");
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        if (method.equals("HEAD")) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /**
     * The params as ApiClient sends them: the query string (GET, HEAD and DELETE), merged with a
     * JSON object body (every other method).
     */
    private static JsonObject readParams(HttpExchange exchange) throws IOException {
        JsonObject params = new JsonObject();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.addProperty(key, value);
            }
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            // A file upload: its handler reads the body.
            return params;
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        if (!body.isEmpty()) {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            for (String key : json.keySet()) {
                params.add(key, json.get(key));
            }
        }
        return params;
    }

    private Reply route(Request request) {
        switch (request.path) {
            case "settings":
                return allow(request, "POST", "GET") ? new Reply(200, settings.deepCopy()) : notAllowed(request);
            case "screens/background_download":
                return allow(request, "POST", "GET") ? backgroundDownload() : notAllowed(request);
            case "screens/logged_in_background_download":
                return allow(request, "POST", "GET") ? loggedInBackgroundDownload(request) : notAllowed(request);
            case LOGIN_PATH:
                // POST only, so that a password never travels in a query string.
                return allow(request, "POST") ? login(request) : notAllowed(request);
            case "authentication/token_refresh":
                return allow(request, "POST") ? tokenRefresh(request) : notAllowed(request);
            case "authentication/logout":
                return allow(request, "DELETE", "POST") ? logout(request) : notAllowed(request);
            case SignIn.AUTHORIZE_PATH:
                return allow(request, "GET") ? signIn.authorize(request) : notAllowed(request);
            case SignIn.LOGIN_PATH:
                if (!allow(request, "POST")) {
                    return notAllowed(request);
                }
                Members.Member signedIn = signIn.redeem(request.param("code"));
                return signedIn == null ? Reply.error(401, 3, "The sign-in code is not valid.") : loggedIn(signedIn, request);
            case "photo_uploads":
                return allow(request, "POST") ? photoUpload(request) : notAllowed(request);
            case "photo_uploads/photo":
                return allow(request, "GET") ? photo(request) : notAllowed(request);
            case "consult_payment":
                return allow(request, "POST") ? consultPayment(request) : notAllowed(request);
            case IxsafenCapture.PATH:
                return allow(request, "POST") ? ixsafenCapture.upload(request) : notAllowed(request);
            case IxsafenCapture.FACE_VIDEO_PATH:
                return allow(request, "POST") ? ixsafenCapture.uploadFaceVideo(request) : notAllowed(request);
            default:
                if (request.path.startsWith("v2/")) {
                    return chatPaths.pubNub.answer(request.path, request.param("tt"));
                }
                if (request.path.startsWith(VideoVisits.PREFIX)) {
                    return allow(request, "POST") ? videoVisits.route(request) : notAllowed(request);
                }
                Reply onboarding = onboardingPaths.run(request);
                if (onboarding != null) {
                    return onboarding;
                }
                if (memberPaths.entry(request.path) != null || HealthRecords.serves(request.path)
                        || pharmacies.handles(request.path) || chatPaths.handles(request.path)) {
                    return allow(request, "POST", "GET", "PUT", "DELETE") ? memberPath(request) : notAllowed(request);
                }
                if (request.path.startsWith(SHOW_PATH)) {
                    return allow(request, "POST", "GET") ? showScreen(request, request.path.substring(SHOW_PATH.length())) : notAllowed(request);
                }
                return Reply.error(404, 5, "No such path: /" + request.path);
        }
    }

    private static boolean allow(Request request, String... methods) {
        for (String m : methods) {
            if (m.equals(request.method) || (m.equals("GET") && request.method.equals("HEAD"))) {
                return true;
            }
        }
        return false;
    }

    private static Reply notAllowed(Request request) {
        return Reply.error(405, 25, request.method + " is not allowed on /" + request.path);
    }

    // ------------------------------------------------------------------------------------------
    // Paths
    // ------------------------------------------------------------------------------------------

    /** The screens that anyone gets before logging in: the public flows. */
    private Reply backgroundDownload() {
        JsonObject body = new JsonObject();
        // The public screens know the server's address ({{server_url}}), e.g. for the outside sign-in.
        JsonObject values = new JsonObject();
        values.addProperty("server_url", baseUrl());
        body.add("screens", screens.flows(publicFlows, values));
        body.addProperty("show_screens", false);
        return new Reply(200, body);
    }

    /**
     * The logged-in member's screens, filled with the member's data, with the member, its
     * pharmacies and its unread count. The member id sent must be the token holder's.
     */
    /**
     * A screen of the flows by its name, filled with the member's values, to be shown: the answer
     * to a url action that leads to it.
     */
    private Reply showScreen(Request request, String name) {
        Auth auth = authenticate(request, false);
        if (auth.refusal != null) {
            return auth.refusal;
        }
        Members.Member member = members.byPersonId(auth.session.personId);
        JsonObject screen = screens.byName(name);
        if (member == null || screen == null) {
            return Reply.error(404, 5, "No such screen: " + name);
        }
        JsonArray shown = new JsonArray();
        shown.add(Screens.fill(screen, member.templateValues()));
        JsonObject body = new JsonObject();
        body.addProperty("show_screens", true);
        body.add("screens", shown);
        return new Reply(200, body);
    }

    /** A path of data/paths, for the member whose token the request carries. */
    private Reply memberPath(Request request) {
        Auth auth = authenticate(request, false);
        if (auth.refusal != null) {
            return auth.refusal;
        }
        Members.Member member = members.byPersonId(auth.session.personId);
        if (member == null) {
            return Reply.error(403, 20, "Access Denied.");
        }
        return HealthRecords.serves(request.path) ? HealthRecords.answer(request.path, member, request.params, screens)
                : pharmacies.handles(request.path) ? pharmacies.run(request.path, member, request.params)
                : chatPaths.handles(request.path) ? chatPaths.run(request.path, member, request.params)
                : memberPaths.run(memberPaths.entry(request.path), member, request.params);
    }

    /** A visit's payment, for the member whose token the request carries: unpaid unless marked paid. */
    private Reply consultPayment(Request request) {
        Auth auth = authenticate(request, false);
        if (auth.refusal != null) {
            return auth.refusal;
        }
        Members.Member member = members.byPersonId(auth.session.personId);
        return member == null ? Reply.error(403, 20, "Access Denied.") : consultPayments.pay(member);
    }

    /** Marks the member of this user name's visit payments paid: a test's own call, never a request. */
    /** The capture SDK's server, for a test to see what it kept. */
    public IxsafenCapture ixsafenCapture() {
        return ixsafenCapture;
    }

    public void markPaid(String username) {
        consultPayments.markPaid(username);
    }

    /** The provider of the visit of the member of this user name leaves its call: a test's own call. */
    public void providerLeaves(String username) {
        videoVisits.providerLeaves(members.find(username));
    }

    /** Sets what the member of this user name keeps under this record: a test's own call, never a request. */
    public void keep(String username, String name, JsonElement value) {
        Members.Member member = members.find(username);
        synchronized (member.records) {
            member.records.add(name, value);
        }
    }

    /** A copy of what the member of this user name keeps under this record: a test's own read. */
    public JsonElement record(String username, String name) {
        Members.Member member = members.find(username);
        synchronized (member.records) {
            return member.records.has(name) ? member.records.get(name).deepCopy() : null;
        }
    }

    private Reply loggedInBackgroundDownload(Request request) {
        Auth auth = authenticate(request, false);
        if (auth.refusal != null) {
            return auth.refusal;
        }
        Members.Member member = members.byPersonId(auth.session.personId);
        String memberId = request.param("logged_in_member_id");
        if (memberId.isEmpty()) {
            return Reply.error(400, 2, "logged_in_member_id is required.");
        }
        if (member == null || !memberId.equals(member.memberId())) {
            return Reply.error(403, 20, "Access Denied.");
        }
        JsonObject body = new JsonObject();
        body.add("screens", screens.flows(memberFlows, member.templateValues()));
        body.add("response_data", memberData(member));
        return new Reply(200, body);
    }

    /**
     * Checks the username (or email) and password. A right pair answers the authentication (a
     * bearer token pair, or a person id and token for Basic), the member and the landing screen
     * to show; a wrong one answers its error code inside response_data.authentication, which
     * ApiResponse hands to parseErrorResponse (3 wrong credentials, 7 last try, 6 locked, 21
     * login expired).
     */
    private Reply login(Request request) {
        String username = request.param("username");
        if (username.isEmpty()) {
            username = request.param("email");
        }
        String password = request.param("password");
        JsonObject body = new JsonObject();
        JsonObject data = new JsonObject();
        body.add("response_data", data);
        if (username.isEmpty() || password.isEmpty()) {
            data.add("authentication", errorCode(2, "Please enter your username and password."));
            body.addProperty("show_screens", false);
            return new Reply(200, body);
        }

        Members.Outcome outcome = members.login(username, password, System.currentTimeMillis());
        if (outcome.code != Members.OK) {
            data.add("authentication", errorCode(outcome.code, null));
            body.addProperty("show_screens", false);
            return new Reply(200, body);
        }

        return loggedIn(outcome.member, request);
    }

    /**
     * Opens a session for the member and answers as a right login does: the authentication, the
     * member and the landing screen to show; a device that names the biometrics it has
     * (supported_biometrics other than NONE) is first offered them (BIOMETRICS_OFFER).
     */
    private Reply loggedIn(Members.Member member, Request request) {
        JsonObject body = new JsonObject();
        Sessions.Session session = sessions.open(member.personId(), member.authScheme(), System.currentTimeMillis());
        JsonObject memberData = memberData(member);
        memberData.add("authentication", authentication(session));
        body.add("response_data", memberData);
        JsonArray shown = new JsonArray();
        String biometrics = request.param("supported_biometrics");
        if (!biometrics.isEmpty() && !"NONE".equals(biometrics) && screens.byName(BIOMETRICS_OFFER) != null) {
            shown.add(Screens.fill(screens.byName(BIOMETRICS_OFFER), member.templateValues()));
        }
        shown.add(Screens.fill(screens.byName(landingScreen), member.templateValues()));
        body.add("screens", shown);
        body.addProperty("show_screens", true);
        return new Reply(200, body);
    }

    /**
     * Swaps a refresh token (header oauth-refresh-token, or param refresh_token) for a new token
     * pair; the old pair stops working.
     */
    private Reply tokenRefresh(Request request) {
        String refresh = request.header("oauth-refresh-token");
        if (refresh == null || refresh.isEmpty()) {
            refresh = request.param("refresh_token");
        }
        Sessions.Session session = sessions.refresh(refresh, System.currentTimeMillis());
        if (session == null) {
            return Reply.error(401, 1, "The refresh token passed is not valid.");
        }
        JsonObject data = new JsonObject();
        data.add("authentication", authentication(session));
        JsonObject body = new JsonObject();
        body.add("response_data", data);
        return new Reply(200, body);
    }

    /** Ends the session that the credentials (even an expired token) or the refresh token name. */
    private Reply logout(Request request) {
        Auth auth = authenticate(request, true);
        Sessions.Session session = auth.session;
        if (session == null) {
            session = sessions.byRefreshToken(request.header("oauth-refresh-token"));
        }
        if (session == null) {
            return auth.refusal != null ? auth.refusal : Reply.error(401, 1, "The authentication token passed is not valid.");
        }
        sessions.close(session);
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        return new Reply(200, body);
    }

    /**
     * Keeps the photo that a logged-in member uploads, as ApiClient.makeMultiPartApiCall sends it:
     * a multipart body of one file part. Answers the uuid it is kept under ("1" for the first
     * photo, and so on), which the photo field then sends.
     */
    private Reply photoUpload(Request request) {
        Auth auth = authenticate(request, false);
        if (auth.refusal != null) {
            return auth.refusal;
        }
        String type = request.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        byte[] body;
        try (InputStream in = request.exchange.getRequestBody()) {
            body = in.readAllBytes();
        } catch (IOException e) {
            return Reply.error(400, 2, "The photo could not be read.");
        }
        if (at < 0) {
            return Reply.error(400, 2, "The request holds no photo.");
        }
        byte[] delimiter = ("\r\n--" + type.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        int end = lastIndexOf(body, delimiter);
        if (headersEnd < 0 || end < headersEnd + 4) {
            return Reply.error(400, 2, "The request holds no photo.");
        }
        String uuid;
        synchronized (photos) {
            photos.add(Arrays.copyOfRange(body, headersEnd + 4, end));
            uuid = String.valueOf(photos.size());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("uuid", uuid);
        Members.Member member = members.byPersonId(auth.session.personId);
        if (member != null) {
            // The photo joins the member's files, which the files list shows from this answer.
            String part = new String(body, 0, headersEnd, StandardCharsets.ISO_8859_1);
            if (part.contains("; message_room_id=")) {
                // A message room's attachment is kept in the room instead (ChatPaths).
                return chatPaths.roomAttachment(member, part, uuid, end - headersEnd - 4);
            }
            int name = part.indexOf("; name=");
            JsonObject image = new JsonObject();
            image.addProperty("member_attachment_id", uuid);
            image.addProperty("description", name < 0 ? "" : part.substring(name + 7).split(";", 2)[0]);
            image.addProperty("created_at", java.time.Instant.now().toString());
            image.addProperty("user_interaction_enabled", true);
            synchronized (member.records) {
                if (!member.records.has("images")) {
                    member.records.add("images", new JsonArray());
                }
                member.records.getAsJsonArray("images").add(image);
                answer.add("images", member.records.get("images").deepCopy());
            }
        }
        return new Reply(200, answer);
    }

    /** An uploaded photo's bytes by its uuid (param "uuid"), as a message room's attachment shows it. */
    private Reply photo(Request request) {
        Auth auth = authenticate(request, false);
        if (auth.refusal != null) {
            return auth.refusal;
        }
        synchronized (photos) {
            int place = request.param("uuid").matches("\\d+") ? Integer.parseInt(request.param("uuid")) : 0;
            return place < 1 || place > photos.size() ? Reply.error(404, 5, "No such photo.") : Reply.file(photos.get(place - 1), "image/jpeg");
        }
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    /** The session that a request's credentials name, or the answer refusing it. */
    private static final class Auth {
        final Sessions.Session session;
        final Reply refusal;

        Auth(Sessions.Session session, Reply refusal) {
            this.session = session;
            this.refusal = refusal;
        }
    }

    /**
     * Reads every Authorization header (ApiClient may send Basic and Bearer together) and takes
     * the first that names an open session: "Basic base64(person_id:authentication_token)" or
     * "Bearer access_token". An expired token is refused with 21 unless allowExpired.
     */
    private Auth authenticate(Request request, boolean allowExpired) {
        long now = System.currentTimeMillis();
        boolean sawExpired = false;
        for (String header : request.headers("Authorization")) {
            Sessions.Session session = null;
            String value = header.trim();
            if (value.regionMatches(true, 0, "Bearer ", 0, 7)) {
                session = sessions.byAccessToken(value.substring(7).trim());
            } else if (value.regionMatches(true, 0, "Basic ", 0, 6)) {
                String pair;
                try {
                    pair = new String(Base64.getDecoder().decode(value.substring(6).trim()), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    continue;
                }
                int colon = pair.indexOf(':');
                if (colon > 0) {
                    session = sessions.byBasic(pair.substring(0, colon), pair.substring(colon + 1));
                }
            }
            if (session == null) {
                continue;
            }
            if (!allowExpired && session.isExpired(now)) {
                sawExpired = true;
                continue;
            }
            return new Auth(session, null);
        }
        if (sawExpired) {
            return new Auth(null, Reply.error(401, 21, "Login Expired."));
        }
        return new Auth(null, Reply.error(401, 1, "The authentication token passed is not valid."));
    }

    /** The authentication block for a session, in the shape ApiClient.handleLoginResponse reads. */
    private static JsonObject authentication(Sessions.Session session) {
        JsonObject auth = new JsonObject();
        if (session.scheme.equals(Sessions.BASIC)) {
            auth.addProperty("person_id", session.personId);
            auth.addProperty("authentication_token", session.accessToken);
            auth.addProperty("client_refresh_token", session.refreshToken);
        } else {
            auth.addProperty("jwt_token", session.accessToken);
            auth.addProperty("refresh_token", session.refreshToken);
        }
        auth.addProperty("expires_in", session.secondsLeft(System.currentTimeMillis()));
        return auth;
    }

    /** response_data for a member: the member record, its pharmacies, its unread count and its location campaigns. */
    private static JsonObject memberData(Members.Member member) {
        JsonObject data = new JsonObject();
        data.add("member", member.publicRecord());
        data.add("pharmacies", member.pharmacies());
        data.add("unviewed_messages", new JsonPrimitive(member.unviewedMessages()));
        if (member.records.has("campaigns")) {
            data.add("campaigns", member.records.get("campaigns").deepCopy());
        }
        return data;
    }

    /** Where the bytes of part first occur in data, or -1. */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i <= data.length - part.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
        return -1;
    }

    /** Where the bytes of part last occur in data, or -1. */
    private static int lastIndexOf(byte[] data, byte[] part) {
        for (int i = data.length - part.length; i >= 0; i--) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
        return -1;
    }

    private static JsonObject errorCode(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error_code", code);
        if (message != null) {
            error.addProperty("message", message);
        }
        return error;
    }
}
