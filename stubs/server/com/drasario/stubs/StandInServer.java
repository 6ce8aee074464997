/*
 * Stand-in for the app's backend on this machine: its web services (accounts, general get/put,
 * general get, messages, nearest users, tracks), photo upload and storage host, the workers that
 * drain its Azure queues (run against Azurite), Google's geocoding, translate and static-map APIs,
 * the FAQ, report and live-chat pages, and tweets by id. State lives in memory, seeded from
 * stubs/server/seed.json; hosts, paths, Azure names and the SAS come from the app's
 * src/main/res/values/settings.xml.
 *
 * Run: java -cp <classpath> com.drasario.stubs.StandInServer   (from the project root)
 *      java -cp <classpath> com.drasario.stubs.StandInServer sas   prints a fresh account SAS
 * In-process: StandInServer s = StandInServer.start(); ... s.stop();
 */
package com.drasario.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    static final ObjectMapper JSON = new ObjectMapper();
    static final String TABLE_CHATS = "MessagesChatsLatestActivity";
    static final String TABLE_CONVERSATIONS = "MessagesConversationsLatestActivity";
    static final long ONLINE_MS = 15 * 60 * 1000L;

    static class Photo {
        String name;
        int rating;

        Photo(String name, int rating) {
            this.name = name;
            this.rating = rating;
        }
    }

    static class Member {
        int uid, age;
        String username = "", tagLine = "", instagram = "", twitter = "", role = "", language = "", locale = "";
        String subscription = "", digitsId, udidSecure, deviceToken;
        double height, weight;
        Double lat, lon;
        boolean travelling, banned, closed, alwaysOnline, loggedOut;
        long lastSeen;
        Map<Integer, Photo> photos = new HashMap<>();
    }

    static class Msg {
        int uid, from, to, localUid;
        String type, value;
        long dtSent;
        boolean read;
    }

    static class Track {
        String type;
        long time;
    }

    private final Map<String, String> mSettings;
    private final JsonNode mSeed;
    private final Azure mAzure;
    private final Map<Integer, Member> mMembers = new LinkedHashMap<>();
    private final List<Msg> mMessages = new ArrayList<>();
    private final Set<String> mFavourites = new HashSet<>(), mBlocks = new HashSet<>(), mPrivateAccess = new HashSet<>();
    private final Map<String, Track> mTracks = new HashMap<>();
    private final Map<String, Long> mDeletedBefore = new HashMap<>(), mTracksViewed = new HashMap<>();
    private final Map<String, Integer> mUdids = new HashMap<>(), mPageOffsets = new HashMap<>();
    private final Map<String, byte[]> mStorage = new HashMap<>();
    private final List<String> mReports = new ArrayList<>();
    private int mNextUid, mNextMessageUid = 1;

    private final List<ServerSocket> mSockets = new ArrayList<>();
    private final ExecutorService mPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        return t;
    });
    private HttpServer mHttp;
    private HttpsServer mHttps;
    private volatile boolean mRunning = true;
    private volatile boolean mAzureReady;

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("sas")) {
            System.out.println(Azure.accountSas("2099-12-31T00:00:00Z"));
            return;
        }
        start();
        System.out.println("Stand-in server up");
        Thread.currentThread().join();
    }

    /** Loads settings and seed, makes the certificate if missing, starts listening and draining. */
    public static StandInServer start() throws Exception {
        StandInServer s = new StandInServer(System.getProperty("standin.settings", "src/main/res/values/settings.xml"),
                System.getProperty("standin.seed", "stubs/server/seed.json"));
        s.listen(new File(System.getProperty("standin.dir", "target/stubs")));
        return s;
    }

    public void stop() {
        mRunning = false;
        for (ServerSocket ss : mSockets) {
            try {
                ss.close();
            } catch (IOException ignored) {
            }
        }
        mHttp.stop(0);
        mHttps.stop(0);
        mPool.shutdownNow();
    }

    /** For tests: the udid a member's app sends once logged in. */
    public synchronized String udid(int uid) {
        return mMembers.get(uid).udidSecure;
    }

    /** For tests: whether a member has gone offline ("do not disturb"). */
    public synchronized boolean loggedOut(int uid) {
        return mMembers.get(uid).loggedOut;
    }

    /** For tests: a member's subscription type ("monthly", "yearly", "legacy", "free" or ""). */
    public synchronized void setSubscription(int uid, String type) {
        mMembers.get(uid).subscription = type;
    }

    /** For tests: a new member with a seeded member's profile, place and photos; returns its uid. */
    public synchronized int addMemberLike(int uid) {
        Member like = mMembers.get(uid), b = new Member();
        readBoy(b, boyFields(like));
        b.uid = mNextUid++;
        b.udidSecure = UUID.randomUUID().toString();
        b.lat = like.lat;
        b.lon = like.lon;
        b.alwaysOnline = like.alwaysOnline;
        b.lastSeen = like.lastSeen;
        like.photos.forEach((k, p) -> b.photos.put(k, new Photo(p.name, p.rating)));
        mMembers.put(b.uid, b);
        return b.uid;
    }

    /** For tests: what one member left on another: "favourite", "blocked", "track:TYPE", message types, space-joined. */
    public synchronized String between(int from, int to) {
        StringBuilder s = new StringBuilder();
        String key = from + ">" + to;
        s.append(mFavourites.contains(key) ? " favourite" : "").append(mBlocks.contains(key) ? " blocked" : "")
                .append(mTracks.containsKey(key) ? " track:" + mTracks.get(key).type : "");
        for (Msg m : mMessages) {
            s.append(m.from == from && m.to == to ? " " + m.type : "");
        }
        return s.toString().trim();
    }

    /** For tests: a new member at a place, online or last seen a day ago, without photos; returns its uid. */
    public synchronized int addMember(String username, int age, String role, double lat, double lon, boolean online) {
        Member b = newMember(username);
        b.age = age;
        b.role = role;
        b.lat = lat;
        b.lon = lon;
        b.alwaysOnline = online;
        b.lastSeen = System.currentTimeMillis() - (online ? 0 : 24 * 60 * 60000L);
        return b.uid;
    }

    /** For tests: one member favourites (or blocks) another. */
    public synchronized void relate(int from, int to, boolean block) {
        (block ? mBlocks : mFavourites).add(from + ">" + to);
    }

    StandInServer(String settingsPath, String seedPath) throws Exception {
        System.setProperty("java.awt.headless", "true");
        mSettings = new HashMap<>();
        Matcher m = Pattern.compile("<string name=\"(\\w+)\"[^>]*>(.*?)</string>")
                .matcher(new String(Files.readAllBytes(new File(settingsPath).toPath()), StandardCharsets.UTF_8));
        while (m.find()) {
            mSettings.put(m.group(1), m.group(2).replace("&amp;", "&"));
        }
        mSeed = JSON.readTree(new File(seedPath));
        mAzure = new Azure(setting("settings_azure_blob_url"), setting("settings_azure_queue_url"),
                setting("settings_azure_table_url"), setting("settings_azure_sas"));
        long now = System.currentTimeMillis();
        for (JsonNode n : mSeed.path("members")) {
            Member b = new Member();
            b.uid = n.path("Uid").asInt();
            readBoy(b, n);
            b.lat = n.path("Lat").asDouble();
            b.lon = n.path("Lon").asDouble();
            b.alwaysOnline = n.path("Online").asBoolean();
            b.lastSeen = now - n.path("LastSeenMinutesAgo").asLong() * 60000L;
            b.subscription = n.path("Subscription").asText();
            b.banned = n.path("Banned").asBoolean();
            b.closed = n.path("Closed").asBoolean();
            b.digitsId = n.path("DigitsId").isTextual() ? n.path("DigitsId").asText() : null;
            b.udidSecure = UUID.randomUUID().toString();
            for (JsonNode p : n.path("Photos")) {
                String name = "seed" + b.uid + "p" + p.path("Number").asInt();
                b.photos.put(p.path("Number").asInt(), new Photo(name, p.path("Rating").asInt()));
                BufferedImage img = picture(720, 720, Color.decode(p.path("Colour").asText()), b.username.substring(0, 1));
                storePhoto(name, img, jpeg(img));
            }
            mMembers.put(b.uid, b);
            mNextUid = Math.max(mNextUid, b.uid + 1);
        }
    }

    private String setting(String name) {
        String v = mSettings.get(name);
        if (v == null) {
            throw new IllegalStateException("settings.xml lacks " + name);
        }
        return v;
    }

    private static int port(String host) {
        return Integer.parseInt(host.replaceAll("^[^:]*:(\\d+).*$", "$1"));
    }

    // ---------------------------------------------------------------- listening

    /**
     * Both public ports take plain HTTP and TLS alike: the first byte of a connection (0x16 opens
     * a TLS handshake) picks the inner HTTPS or HTTP server it is piped to.
     */
    private void listen(File dir) throws Exception {
        SSLContext ssl = sslContext(dir);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mHttp = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        mHttps = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{mHttp, mHttps}) {
            server.createContext("/", this::handle);
            server.setExecutor(mPool);
            server.start();
        }
        // Queues, tables and containers exist before the ports answer (Azurite may still be starting).
        for (int i = 0; i < 60 && !mAzureReady; i++) {
            mAzureReady = createAzure();
            if (!mAzureReady) {
                Thread.sleep(500);
            }
        }
        for (int p : new int[]{port(setting("settings_services_host")), port(setting("settings_web_host"))}) {
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(loopback, p));
            mSockets.add(ss);
            mPool.execute(() -> accept(ss));
        }
        mPool.execute(this::drainLoop);
    }

    private boolean createAzure() {
        return mAzure.create(queues(), Arrays.asList(TABLE_CHATS, TABLE_CONVERSATIONS),
                Arrays.asList(setting("settings_container_photos_messages"), setting("settings_container_videos_messages")));
    }

    private void accept(ServerSocket ss) {
        while (mRunning) {
            try {
                Socket client = ss.accept();
                mPool.execute(() -> {
                    try {
                        PushbackInputStream in = new PushbackInputStream(client.getInputStream(), 1);
                        int first = in.read();
                        if (first < 0) {
                            client.close();
                            return;
                        }
                        in.unread(first);
                        int inner = (first == 0x16 ? mHttps : mHttp).getAddress().getPort();
                        Socket server = new Socket(InetAddress.getLoopbackAddress(), inner);
                        mPool.execute(() -> pipe(in, server, client));
                        pipe(server.getInputStream(), client, server);
                    } catch (IOException e) {
                        close(client);
                    }
                });
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private static void pipe(InputStream in, Socket to, Socket from) {
        try {
            in.transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
        close(to);
        close(from);
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    /** Key pair for localhost made with the JDK's keytool, plus a truststore holding its cert. */
    private static SSLContext sslContext(File dir) throws Exception {
        File keyStore = new File(dir, "server.p12");
        if (!keyStore.exists()) {
            dir.mkdirs();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            File cert = new File(dir, "server.cer");
            run(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keyStore + ".tmp", "-storepass", "changeit", "-keypass", "changeit");
            run(keytool, "-exportcert", "-alias", "standin", "-keystore", keyStore + ".tmp", "-storepass", "changeit", "-file", cert.getPath());
            new File(dir, "truststore.p12").delete();
            run(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-storetype", "PKCS12",
                    "-keystore", new File(dir, "truststore.p12").getPath(), "-storepass", "changeit");
            new File(keyStore + ".tmp").renameTo(keyStore);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + out);
        }
    }

    // ---------------------------------------------------------------- queues

    private List<String> queues() {
        return Arrays.asList(setting("settings_queue_messages"), setting("settings_queue_mark_conversation_as_read"),
                setting("settings_queue_delete_conversation"), setting("settings_queue_leave_track"),
                setting("settings_queue_request_privates"));
    }

    /** Every ~300 ms: each message of the five queues is applied, its tables touched, then deleted. */
    private void drainLoop() {
        while (mRunning) {
            try {
                if (!mAzureReady) {
                    mAzureReady = createAzure();
                }
                if (mAzureReady) {
                    for (String queue : queues()) {
                        for (String[] m : mAzure.receive(queue)) {
                            List<String[]> touches;
                            synchronized (this) {
                                touches = apply(queue, JSON.readTree(m[2]));
                            }
                            for (String[] t : touches) {
                                mAzure.touch(t[0], t[1], t[2]);
                            }
                            mAzure.delete(queue, m[0], m[1]);
                        }
                    }
                }
            } catch (Exception e) {
                if (mRunning) {
                    System.err.println("Stand-in queue drain: " + e);
                }
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Applies one queue message; returns the table entities to touch as {table, PK, RK}. */
    private List<String[]> apply(String queue, JsonNode n) {
        List<String[]> touches = new ArrayList<>();
        long now = System.currentTimeMillis();
        if (queue.equals(setting("settings_queue_messages"))) {
            addMessage(n.path("BoyFromId").asInt(), n.path("BoyToId").asInt(), n.path("Type").asText(),
                    n.path("Value").asText(), n.path("LocalUid").asInt(), touches);
        } else if (queue.equals(setting("settings_queue_request_privates"))) {
            addMessage(n.path("BoyFromId").asInt(), n.path("BoyToId").asInt(), "priva", "", 0, touches);
        } else if (queue.equals(setting("settings_queue_mark_conversation_as_read"))) {
            int me = n.path("ThisBoyId").asInt(), other = n.path("ThatBoyId").asInt();
            for (Msg m : mMessages) {
                if (m.from == other && m.to == me) {
                    m.read = true;
                }
            }
            touchPair(me, other, touches);
        } else if (queue.equals(setting("settings_queue_delete_conversation"))) {
            // The app sends the header's from/to, so the deleting side is the one owning the udid.
            int a = n.path("ThisBoyId").asInt(), b = n.path("ThatBoyId").asInt();
            Integer owner = mUdids.get(n.path("Udid").asText());
            int me = owner != null && owner == b ? b : a, other = me == a ? b : a;
            mDeletedBefore.put(me + ">" + other, now);
            touchPair(me, other, touches);
        } else if (queue.equals(setting("settings_queue_leave_track"))) {
            String key = n.path("BoyFromId").asInt() + ">" + n.path("BoyToId").asInt();
            String type = n.path("TrackType").asText();
            Track old = mTracks.get(key);
            if (type.equals("clear")) {
                mTracks.remove(key);
            } else if (!type.equals("view") || old == null || old.type.equals("view")) {
                // an automatic view keeps an earlier positive track
                Track t = new Track();
                t.type = type;
                t.time = now;
                mTracks.put(key, t);
            }
        }
        return touches;
    }

    private void addMessage(int from, int to, String type, String value, int localUid, List<String[]> touches) {
        Member sender = mMembers.get(from), recipient = mMembers.get(to);
        if (sender == null || recipient == null) {
            return;
        }
        sender.lastSeen = System.currentTimeMillis();
        touchPair(from, to, touches);
        if (mBlocks.contains(to + ">" + from)) {
            return; // the recipient blocked the sender
        }
        if (type.equals("sendprivates")) {
            mPrivateAccess.add(from + ">" + to);
        }
        Msg m = new Msg();
        m.uid = mNextMessageUid++;
        m.from = from;
        m.to = to;
        m.type = type;
        m.value = value;
        m.localUid = localUid;
        m.dtSent = System.currentTimeMillis();
        mMessages.add(m);
        touchPair(to, from, touches);
    }

    private static void touchPair(int me, int other, List<String[]> touches) {
        touches.add(new String[]{TABLE_CHATS, String.valueOf(me), String.valueOf(me)});
        touches.add(new String[]{TABLE_CONVERSATIONS, String.valueOf(me), String.valueOf(other)});
    }

    /** For tests: a new member, not seen online yet, with one photo in the given colour (or none for null); returns its id. */
    public synchronized int newMember(String username, String colour) throws IOException {
        Member b = newMember(username);
        b.language = "en";
        if (colour != null) {
            BufferedImage img = picture(720, 720, Color.decode(colour), username.substring(0, 1));
            storePhoto("test" + b.uid + "p1", img, jpeg(img));
            b.photos.put(1, new Photo("test" + b.uid + "p1", 0));
        }
        return b.uid;
    }

    /** A new member known by a fresh id and udid, for the test hooks. */
    private Member newMember(String username) {
        Member b = new Member();
        b.uid = mNextUid++;
        b.username = username;
        b.udidSecure = UUID.randomUUID().toString();
        mMembers.put(b.uid, b);
        mUdids.put(b.udidSecure, b.uid);
        return b;
    }

    /** For tests: the device token a member's app registered last. */
    public synchronized String deviceToken(int uid) {
        return mMembers.get(uid).deviceToken;
    }

    /** For tests: a message from one member to another, applied as if it came through the messages queue. */
    public void message(int from, int to, String type, String value) throws Exception {
        List<String[]> touches = new ArrayList<>();
        synchronized (this) {
            addMessage(from, to, type, value, 0, touches);
        }
        for (String[] t : touches) {
            mAzure.touch(t[0], t[1], t[2]);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/storage/")) {
                byte[] file = storage(URLDecoder.decode(path.substring("/storage/".length()), StandardCharsets.UTF_8));
                reply(ex, file == null ? 404 : 200, contentType(path), file == null ? new byte[0] : file);
                return;
            }
            if (path.startsWith("/tweets/")) {
                JsonNode t = mSeed.path("tweets").path(path.substring("/tweets/".length()));
                ObjectNode tweet = JSON.createObjectNode();
                tweet.put("id", path.substring("/tweets/".length()));
                tweet.put("text", t.path("text").asText());
                tweet.put("created_at", t.path("created_at").asText());
                tweet.putObject("user").put("name", t.path("name").asText()).put("screen_name", t.path("screen_name").asText());
                reply(ex, t.isMissingNode() ? 404 : 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(tweet));
                return;
            }
            String method = path.substring(path.lastIndexOf('/') + 1);
            Object out;
            synchronized (this) {
                out = route(method, path, q, body, ex.getRequestHeaders().getFirst("Content-Type"));
            }
            if (out == null) {
                reply(ex, 404, "text/plain", ("No such method: " + method).getBytes(StandardCharsets.UTF_8));
            } else if (out instanceof byte[]) {
                reply(ex, 200, "image/png", (byte[]) out);
            } else if (out instanceof String) {
                reply(ex, 200, "text/html; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8));
            } else {
                reply(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(out));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static String contentType(String path) {
        return path.endsWith(".png") ? "image/png" : path.endsWith(".mov") || path.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
    }

    private Object route(String method, String path, Map<String, String> q, byte[] body, String contentType) throws Exception {
        Member me = mMembers.get(num(q.getOrDefault("thisBoyId", q.get("boyId"))));
        if (me != null) {
            me.lastSeen = System.currentTimeMillis();
            for (String key : new String[]{"udid", "deviceId"}) {
                if (q.get(key) != null) {
                    mUdids.put(q.get(key), me.uid);
                }
            }
        }
        Member that = mMembers.get(num(q.get("thatBoyId")));
        switch (method) {
            // ---- accounts
            case "GetSubscriptionStatus":
                return me == null ? envelope(false, "noSuchProfile") : envelope(true, me.subscription);
            case "GetBoy":
                return me == null ? envelope(false, "noSuchProfile") : envelope(true, ownBoy(me));
            case "CreateBoySecure": {
                Member b = new Member();
                b.uid = mNextUid++;
                b.udidSecure = UUID.randomUUID().toString();
                b.lastSeen = System.currentTimeMillis();
                readBoy(b, JSON.readTree(body));
                mMembers.put(b.uid, b);
                mUdids.put(q.getOrDefault("udid", ""), b.uid);
                mUdids.put(b.udidSecure, b.uid);
                return envelope(true, ownBoy(b));
            }
            case "EditBoy": {
                JsonNode boy = JSON.readTree(body);
                Member b = mMembers.get(boy.path("Uid").asInt());
                if (b == null) {
                    return envelope(false, "noSuchProfile");
                }
                readBoy(b, boy);
                return envelope(true, ownBoy(b));
            }
            case "DeleteBoy":
                if (me == null) {
                    return envelope(false, "noSuchProfile");
                }
                mMembers.remove(me.uid);
                return envelope(true, true);
            case "DeletePhotoWithBoyIdAndPhotoNumber":
                return envelope(me != null && me.photos.remove(num(q.get("photoNumber"))) != null, "");
            case "UploadProfilePhoto":
                return uploadPhoto(q, body, contentType);
            case "LoginWithDigitsId": {
                for (Member b : mMembers.values()) {
                    if (tokenUid(q.get("oauthEchoTokenAndSecret")).equals(b.digitsId)) {
                        b.loggedOut = false;
                        return envelope(true, b.uid + "|" + b.udidSecure);
                    }
                }
                return envelope(false, "userShouldRegister");
            }
            case "RegisterWithDigitsId": {
                String digitsId = tokenUid(q.get("oauthEchoTokenAndSecret"));
                for (Member b : mMembers.values()) {
                    if (digitsId.equals(b.digitsId) && b != me) {
                        return envelope(false, "userShouldLogin");
                    }
                }
                if (me == null || digitsId.isEmpty()) {
                    return envelope(false, "noSuchProfile");
                }
                me.digitsId = digitsId;
                return envelope(true, "registered");
            }
            case "GetSubscriptionSKUs": {
                // this build's SKU ids, named after the app (flavour), e.g. "wapasa_monthly"
                String pkg = q.getOrDefault("packageName", "");
                String app = q.getOrDefault("appName", pkg.substring(pkg.lastIndexOf('.') + 1)).toLowerCase();
                ObjectNode value = JSON.createObjectNode().put("PromoText", "");
                ArrayNode skus = value.putArray("SubscriptionSKUs");
                skus.addObject().put("Sku", app + "_week_trial_then_monthly_" + (app.endsWith("sa") ? "99" : "299"))
                        .put("DurationType", "monthly").put("IsLive", false);
                skus.addObject().put("Sku", app + "_monthly").put("DurationType", "monthly").put("IsLive", true);
                skus.addObject().put("Sku", app + "_yearly").put("DurationType", "yearly").put("IsLive", true);
                return envelope(true, value);
            }
            case "ValidateSubscriptionPurchase":
                // purchases are never accepted here
                return envelope(false, "invalid");
            case "ApplyUpgradeCode":
                // no upgrade code is issued here, so every code is refused
                return envelope(false, me != null && !me.subscription.isEmpty() ? "alreadySubscribed" : "invalid");
            case "GoOffline":
            case "GoOnline":
                if (me == null) {
                    return envelope(false, "noSuchProfile");
                }
                me.loggedOut = method.equals("GoOffline");
                return envelope(true, true);
            // ---- general get/put and general get
            case "GetClosedView": {
                ObjectNode view = mSeed.path("closedView").deepCopy();
                for (JsonNode b : view.path("Buttons")) {
                    for (String key : new String[]{"Url", "FallbackUrl"}) {
                        if (b.path(key).asText().startsWith("/")) {
                            ((ObjectNode) b).put(key, "http://" + setting("settings_web_host") + b.path(key).asText());
                        }
                    }
                }
                return envelope(true, view);
            }
            case "IsBanned": {
                Member b = mMembers.get(mUdids.get(q.getOrDefault("udid", "")));
                // a closed member's app is told to show the closed notice instead
                return b != null && b.closed ? envelope(true, "closed_textual_2") : envelope(true, b != null && b.banned);
            }
            case "DoesElevatedProfileExist":
                return envelope(true, me != null && me.digitsId != null);
            case "MakePhotoPrivate":
            case "MakePhotoPublic": {
                Photo p = me == null ? null : me.photos.get(num(q.get("photoNumber")));
                if (p != null) {
                    p.rating = method.equals("MakePhotoPrivate") ? 10 : 0;
                }
                return envelope(p != null, "");
            }
            case "GetBoyInRelationToOtherBoy": {
                if (me == null || that == null) {
                    ObjectNode gone = JSON.createObjectNode().put("Uid", 0);
                    return envelope(true, gone);
                }
                return envelope(true, boy(that, me, me.lat, me.lon));
            }
            case "FavouriteBoy":
            case "UnfavouriteBoy":
            case "BlockBoy":
            case "UnblockBoy": {
                if (me == null || that == null) {
                    return envelope(false, "noSuchProfile");
                }
                Set<String> set = method.toLowerCase().contains("favourite") ? mFavourites : mBlocks;
                if (method.startsWith("Un")) {
                    set.remove(me.uid + ">" + that.uid);
                } else {
                    set.add(me.uid + ">" + that.uid);
                }
                return envelope(true, true);
            }
            case "GetRecentSentPhotos":
            case "GetRecentSentVideos": {
                ArrayNode files = JSON.createArrayNode();
                List<String> seen = new ArrayList<>();
                for (int i = mMessages.size() - 1; i >= 0 && seen.size() < 20; i--) {
                    Msg m = mMessages.get(i);
                    boolean wanted = method.contains("Photos") ? m.type.equals("photo") : m.type.startsWith("video");
                    if (me != null && m.from == me.uid && wanted && !seen.contains(m.value)) {
                        seen.add(m.value);
                        files.addObject().put("Filename", m.value);
                    }
                }
                return envelope(true, files);
            }
            case "GetIsOnlineBatch": {
                ArrayNode ids = JSON.createArrayNode();
                for (String id : q.getOrDefault("boyIds", "").split("!")) {
                    Member b = mMembers.get(num(id));
                    if (b != null && online(b)) {
                        ids.add(b.uid);
                    }
                }
                return envelope(true, ids);
            }
            case "GetLiveChatSupportFeatureUrl":
                // live chat is offered to subscribers only
                return envelope(true, "true".equals(q.get("isPremiumUser"))
                        ? "http://" + setting("settings_web_host") + "/support/livechat.aspx?boyId=" + q.get("boyId") : "");
            case "ReRegisterDeviceTokenElevated":
                if (me == null) {
                    return envelope(false, "noSuchProfile");
                }
                me.deviceToken = q.get("deviceToken");
                return envelope(true, true);
            // ---- messages
            case "GetChatsElevatedv20161104":
                return me == null ? envelope(false, "noSuchProfile") : chats(me, Long.parseLong(q.getOrDefault("afterTime", "0")), num(q.get("howMany")));
            case "GetConversationElevatedv20161104":
                return me == null || that == null ? envelope(false, "noSuchProfile")
                        : conversation(me, that, Long.parseLong(q.getOrDefault("afterTime", "0")), num(q.get("howMany")));
            case "GetNewMessagesElevatedv20161104": {
                if (me == null) {
                    return envelope(false, "noSuchProfile");
                }
                long since = (Long.parseLong(q.get("dtLastCheckedForNewMessagesMs")) - 621355968000000000L) / 10000;
                ArrayNode list = JSON.createArrayNode();
                for (Msg m : visible(me.uid, -1)) {
                    if (m.dtSent >= since) {
                        list.add(message(m, me));
                    }
                }
                return envelope(true, list);
            }
            // ---- nearest users and tracks
            case "GetBoysNearest":
            case "GetFriendsNearest":
            case "GetBlockedNearest":
            case "GetGlobal":
            case "GetTracks":
                return me == null ? envelope(false, "noSuchProfile") : boys(method, me, q);
            case "GetPositiveTracksCount": {
                int count = 0;
                long viewed = mTracksViewed.getOrDefault(String.valueOf(num(q.get("thisBoyId"))), 0L);
                for (Map.Entry<String, Track> t : mTracks.entrySet()) {
                    if (t.getKey().endsWith(">" + q.get("thisBoyId")) && !t.getValue().type.equals("view") && t.getValue().time > viewed) {
                        count++;
                    }
                }
                return envelope(true, count);
            }
            // ---- Google
            case "json":
                return path.contains("geocode") ? geocode(q.getOrDefault("address", "")) : null;
            case "v2":
                return translate(q.getOrDefault("q", ""), q.getOrDefault("source", ""), q.getOrDefault("target", ""));
            case "staticmap": {
                // Google's Static Maps API draws a real map from the center, zoom and markers it
                // is sent, and it refuses a request without a size. This stub reads only size,
                // falling back to 300x300 when none is given. Whatever is asked, it returns a flat
                // grey picture with one red dot in the middle.
                String[] size = q.getOrDefault("size", "300x300").split("x");
                BufferedImage map = picture(num(size[0]), num(size[1]), new Color(0xE5E3DF), "");
                Graphics2D g = map.createGraphics();
                g.setColor(Color.RED);
                g.fillOval(map.getWidth() / 2 - 8, map.getHeight() / 2 - 8, 16, 16);
                g.dispose();
                return png(map);
            }
            // ---- pages
            case "wapo_faq.aspx": {
                StringBuilder html = new StringBuilder("<html><body><h1>FAQ</h1>");
                for (JsonNode f : mSeed.path("faq")) {
                    html.append("<h3>").append(f.path("q").asText()).append("</h3><p>").append(f.path("a").asText()).append("</p>");
                }
                return html.append("</body></html>").toString();
            }
            case "report.aspx":
                mReports.add(q.get("thisBoyId") + ">" + q.get("otherBoyId") + ":" + q.get("reportType"));
                return "<html><body><h1>Report received</h1><p>Thank you. We will review profile " + num(q.get("otherBoyId")) + ".</p></body></html>";
            case "download.aspx":
            case "transfer.aspx":
                return "<html><body><h1>The new app</h1><p>Install the new app from your app store.</p></body></html>";
            case "livechat.aspx":
                return "<html><body><h1>Live chat</h1><p>Hello! How can we help you today?</p></body></html>";
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- accounts

    private static void readBoy(Member b, JsonNode n) {
        b.username = n.path("Username").asText(b.username);
        b.tagLine = n.path("TagLine").asText(b.tagLine);
        b.instagram = n.path("Instagram").asText(b.instagram);
        b.twitter = n.path("Twitter").asText(b.twitter);
        b.role = n.path("Role").asText(b.role);
        b.language = n.path("Language").asText(b.language);
        b.locale = n.path("Locale").asText(b.locale);
        b.age = n.path("Age").asInt(b.age);
        b.height = n.path("Height").asDouble(b.height);
        b.weight = n.path("Weight").asDouble(b.weight);
    }

    private ObjectNode ownBoy(Member b) {
        ObjectNode n = boyFields(b);
        n.put("IPhoneIdentifier", b.udidSecure);
        ArrayNode photos = n.putArray("Photos");
        b.photos.keySet().stream().sorted().forEach(k -> photos.addObject()
                .put("Filename", b.photos.get(k).name).put("Rating", b.photos.get(k).rating).put("PhotoNumber", k));
        return n;
    }

    private static ObjectNode boyFields(Member b) {
        return JSON.createObjectNode().put("Uid", b.uid).put("Username", b.username).put("TagLine", b.tagLine)
                .put("Instagram", b.instagram).put("Twitter", b.twitter).put("Age", b.age).put("Height", b.height)
                .put("Weight", b.weight).put("Role", b.role);
    }

    private Object uploadPhoto(Map<String, String> q, byte[] body, String contentType) throws IOException {
        Member me = mMembers.get(num(q.get("boyId")));
        byte[] file = multipartFile(body, contentType, "uploaded_file");
        BufferedImage img = file == null ? null : ImageIO.read(new ByteArrayInputStream(file));
        String name = q.getOrDefault("filename", "");
        if (me == null || img == null || !name.matches("[\\w-]+")) {
            return envelope(false, "badUpload");
        }
        storePhoto(name, img, file);
        me.photos.put(num(q.get("photoNumber")), new Photo(name, 0));
        return envelope(true, name);
    }

    /** The part of a multipart/form-data body with the given name, or null. */
    private static byte[] multipartFile(byte[] body, String contentType, String field) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!m.find()) {
            return null;
        }
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            int next = indexOf(data, delimiter, start);
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                return null;
            }
            String headers = new String(data, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"" + field + "\"")) {
                return Arrays.copyOfRange(data, headersEnd + 4, next);
            }
            at = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- people

    private boolean online(Member b) {
        return !b.loggedOut && (b.alwaysOnline || System.currentTimeMillis() - b.lastSeen < ONLINE_MS);
    }

    private static double miles(Double lat1, Double lon1, Double lat2, Double lon2) {
        if (lat1 == null || lat2 == null) {
            return 0;
        }
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A photo's name as the viewer may see it: locked and unrated ones are marked, unless shared. */
    private String shownName(Member owner, Photo p, Member viewer) {
        if (p.rating > 4 && viewer.uid != owner.uid && !mPrivateAccess.contains(owner.uid + ">" + viewer.uid)) {
            return p.name + (p.rating == 10 ? "_private" : "_unrated");
        }
        return p.name;
    }

    private ObjectNode boy(Member b, Member viewer, Double lat, Double lon) {
        ObjectNode n = boyFields(b);
        long ago = (System.currentTimeMillis() - b.lastSeen) / 60000;
        n.put("Distance", miles(lat, lon, b.lat, b.lon))
                .put("IsBlocked", mBlocks.contains(viewer.uid + ">" + b.uid))
                .put("IsFavourite", mFavourites.contains(viewer.uid + ">" + b.uid))
                .put("IsLoggedIn", online(b))
                .put("IsTravelling", b.travelling)
                .put("LastSeenOnline", online(b) ? "Online now" : ago < 60 ? "Seen " + ago + " min ago"
                        : ago < 48 * 60 ? "Seen " + ago / 60 + " hours ago" : "Seen " + ago / 1440 + " days ago");
        ArrayNode photos = n.putArray("Photos");
        b.photos.keySet().stream().sorted().forEach(k -> photos.addObject().put("Filename", shownName(b, b.photos.get(k), viewer)));
        n.putObject("PhotoMain").put("Filename", photos.size() > 0 ? photos.get(0).path("Filename").asText()
                : setting("settings_no_photo_filename").replace(".jpg", ""));
        return n;
    }

    private Object boys(String method, Member me, Map<String, String> q) {
        Double lat = q.get("thisBoyLat") == null ? me.lat : Double.valueOf(q.get("thisBoyLat"));
        Double lon = q.get("thisBoyLon") == null ? me.lon : Double.valueOf(q.get("thisBoyLon"));
        boolean travelling = "true".equals(q.get("isTravelling"));
        if (method.equals("GetBoysNearest")) {
            me.travelling = travelling;
            if (!travelling) {
                me.lat = lat;
                me.lon = lon;
            }
        }
        List<Member> list = new ArrayList<>();
        for (Member b : mMembers.values()) {
            boolean pick;
            switch (method) {
                case "GetFriendsNearest":
                    pick = mFavourites.contains(me.uid + ">" + b.uid);
                    break;
                case "GetBlockedNearest":
                    pick = mBlocks.contains(me.uid + ">" + b.uid);
                    break;
                case "GetTracks":
                    pick = mTracks.containsKey(b.uid + ">" + me.uid);
                    break;
                case "GetGlobal":
                    pick = b != me && !mBlocks.contains(b.uid + ">" + me.uid);
                    break;
                default:
                    pick = b != me && !mBlocks.contains(b.uid + ">" + me.uid) && passesFilters(b, me, q);
            }
            if (pick) {
                list.add(b);
            }
        }
        Comparator<Member> order = Comparator.comparingDouble(b -> b.lat == null ? Double.MAX_VALUE : miles(lat, lon, b.lat, b.lon));
        if (method.equals("GetGlobal")) {
            order = Comparator.comparingLong(b -> -b.lastSeen);
        } else if (method.equals("GetTracks")) {
            order = Comparator.comparingLong(b -> -mTracks.get(b.uid + ">" + me.uid).time);
            mTracksViewed.put(String.valueOf(me.uid), System.currentTimeMillis());
        } else if (method.equals("GetBoysNearest") && "true".equals(q.get("showFavouritesAtTop"))) {
            order = Comparator.<Member, Boolean>comparing(b -> !mFavourites.contains(me.uid + ">" + b.uid)).thenComparing(order);
        }
        list.sort(order);
        // paging: a load-more call continues where this member's previous page of the method ended
        int howMany = q.get("howMany") == null ? list.size() : num(q.get("howMany"));
        String pageKey = me.uid + ">" + method;
        int from = "true".equals(q.get("loadMore")) ? Math.min(mPageOffsets.getOrDefault(pageKey, 0), list.size()) : 0;
        // loading more is premium: an unpaid member's load-more gets no further members
        int to = "true".equals(q.get("loadMore")) && me.subscription.isEmpty() ? from : Math.min(from + howMany, list.size());
        mPageOffsets.put(pageKey, to);
        ObjectNode value = JSON.createObjectNode();
        ArrayNode boys = value.putArray("Boys");
        for (Member b : list.subList(from, to)) {
            ObjectNode n = boy(b, me, lat, lon);
            if (method.equals("GetTracks")) {
                Track t = mTracks.get(b.uid + ">" + me.uid);
                n.put("Track", t.type).put("DtTrackLeft", date(t.time));
            }
            boys.add(n);
        }
        value.put("ResultCount", list.size()).put("ResultFrom", from).put("ResultTo", to);
        return envelope(true, value);
    }

    private boolean passesFilters(Member b, Member me, Map<String, String> q) {
        if ("true".equals(q.get("hideGuysWhoAreOffline")) && !online(b)) {
            return false;
        }
        if ("true".equals(q.get("hideGuysWhoAreBlocked")) && mBlocks.contains(me.uid + ">" + b.uid)) {
            return false;
        }
        String[][] roles = {{"Active", "showActiveGuys"}, {"Active/Versatile", "showActiveVersGuys"}, {"Versatile", "showVersGuys"},
                {"Passive/Versatile", "showPassiveVersGuys"}, {"Passive", "showPassiveGuys"}};
        for (String[] r : roles) {
            if (b.role.equalsIgnoreCase(r[0]) && "false".equals(q.get(r[1]))) {
                return false;
            }
        }
        int lower = num(q.get("lowerAgeLimit")), upper = num(q.get("upperAgeLimit"));
        return (lower <= 0 || b.age >= lower) && (upper <= 0 || b.age <= upper);
    }

    // ---------------------------------------------------------------- messages

    /** Messages of a member (with one other member, or all for other = -1) not deleted on its side, oldest first. */
    private List<Msg> visible(int me, int other) {
        List<Msg> list = new ArrayList<>();
        for (Msg m : mMessages) {
            int o = m.from == me ? m.to : m.to == me ? m.from : 0;
            if (o != 0 && (other < 0 || o == other) && mMembers.containsKey(o)
                    && m.dtSent > mDeletedBefore.getOrDefault(me + ">" + o, 0L)) {
                list.add(m);
            }
        }
        return list;
    }

    /** A message as the viewer sees it: name, photo, language and online state are the other member's. */
    private ObjectNode message(Msg m, Member viewer) {
        Member other = mMembers.get(m.from == viewer.uid ? m.to : m.from);
        Photo main = other.photos.keySet().stream().sorted().findFirst().map(other.photos::get).orElse(null);
        return JSON.createObjectNode().put("Uid", m.uid).put("LocalUid", m.localUid).put("BoyFromId", m.from)
                .put("BoyToId", m.to).put("Type", m.type).put("Value", m.value)
                .put("IsRead", m.from == viewer.uid || m.read).put("DtSent", date(m.dtSent))
                .put("Username", other.username).put("Language", other.language).put("IsOnline", online(other))
                .put("Filename", main == null ? setting("settings_no_photo_filename").replace(".jpg", "") : shownName(other, main, viewer));
    }

    private Object chats(Member me, long afterTime, int howMany) {
        Map<Integer, Msg> latest = new LinkedHashMap<>();
        for (Msg m : visible(me.uid, -1)) {
            latest.put(m.from == me.uid ? m.to : m.from, m);
        }
        List<Msg> headers = new ArrayList<>(latest.values());
        headers.sort(Comparator.comparingLong(m -> -m.dtSent));
        ArrayNode list = JSON.createArrayNode();
        for (Msg m : headers) {
            if ((afterTime <= 0 || m.dtSent < afterTime) && (howMany <= 0 || list.size() < howMany)) {
                list.add(message(m, me));
            }
        }
        return envelope(true, list);
    }

    private Object conversation(Member me, Member that, long afterTime, int howMany) {
        List<Msg> all = visible(me.uid, that.uid);
        List<Msg> older = new ArrayList<>();
        for (Msg m : all) {
            if (afterTime <= 0 || m.dtSent < afterTime) {
                older.add(m);
            }
        }
        int from = howMany <= 0 ? 0 : Math.max(0, older.size() - howMany);
        ArrayNode list = JSON.createArrayNode();
        for (Msg m : older.subList(from, older.size())) {
            list.add(message(m, me));
        }
        ObjectNode out = envelope(true, list);
        out.put("DidReachEnd", from == 0);
        return out;
    }

    // ---------------------------------------------------------------- Google

    private Object geocode(String address) {
        ObjectNode out = JSON.createObjectNode();
        ArrayNode results = out.putArray("results");
        // Unlike Google's Geocoding API, which resolves any address and requires an API key, this
        // stub ignores any key and only searches the seed's places. A place matches when its
        // lowercased formatted address contains every term of the query, split on spaces and
        // commas. Each result carries only formatted_address and geometry.location, without the
        // address components and other fields Google returns. A blank address gives ZERO_RESULTS
        // here, where Google answers INVALID_REQUEST.
        String[] terms = address.toLowerCase().split("[\\s,]+");
        for (JsonNode p : mSeed.path("places")) {
            String name = p.path("formatted_address").asText().toLowerCase();
            boolean all = !address.isBlank();
            for (String t : terms) {
                all &= name.contains(t);
            }
            if (all) {
                ObjectNode r = results.addObject().put("formatted_address", p.path("formatted_address").asText());
                r.putObject("geometry").putObject("location").put("lat", p.path("lat").asDouble()).put("lng", p.path("lng").asDouble());
            }
        }
        return out.put("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
    }

    /** Word by word from the seed's word list; unknown words stay as they are. */
    private Object translate(String text, String source, String target) {
        Matcher m = Pattern.compile("\\p{L}+").matcher(text);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (m.find()) {
            out.append(text, last, m.start());
            String word = m.group(), translated = word;
            for (JsonNode entry : mSeed.path("words")) {
                Iterator<Map.Entry<String, JsonNode>> langs = entry.fields();
                while (langs.hasNext()) {
                    Map.Entry<String, JsonNode> l = langs.next();
                    if ((source.isEmpty() || l.getKey().equals(source)) && l.getValue().asText().equalsIgnoreCase(word)
                            && entry.has(target)) {
                        translated = entry.path(target).asText();
                        if (Character.isUpperCase(word.charAt(0))) {
                            translated = Character.toUpperCase(translated.charAt(0)) + translated.substring(1);
                        }
                    }
                }
            }
            out.append(translated);
            last = m.end();
        }
        out.append(text.substring(last));
        String escaped = out.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
        // Google's Translate v2 response also carries detectedSourceLanguage for each translation
        // when no source is given; this stub never adds it, and it checks no API key.
        ObjectNode root = JSON.createObjectNode();
        root.putObject("data").putArray("translations").addObject().put("translatedText", escaped);
        return root;
    }

    // ---------------------------------------------------------------- storage

    /**
     * Files under the storage host: profile photos and thumbnails kept in memory, message photos
     * and videos read from the Azurite containers, and drawn placeholders for the fixed names.
     */
    private byte[] storage(String path) throws IOException {
        byte[] file;
        synchronized (this) {
            file = mStorage.get(path);
        }
        if (file != null) {
            return file;
        }
        String dir = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.contains("..")) {
            return null;
        }
        if (!mAzureReady) {
            file = null;
        } else if (dir.equals(setting("settings_profile_photo_large_path")) || dir.equals(setting("settings_profile_photo_message_uploaded_path"))) {
            file = mAzure.blob(setting("settings_container_photos_messages"), name);
        } else if (dir.equals(setting("settings_videos_path"))) {
            file = mAzure.blob(setting("settings_container_videos_messages"), name.replaceAll("\\.mov$", ".mp4"));
        } else if (dir.equals(setting("settings_video_thumb_path_300")) && name.endsWith("_button.jpg")
                && mAzure.blob(setting("settings_container_videos_messages"), name.replace("_button.jpg", ".mp4")) != null) {
            file = jpeg(picture(300, 300, Color.DARK_GRAY, "\u25B6"));
        }
        if (file == null && (name.startsWith("button_") || name.startsWith("video_button_") || name.startsWith("privateandroid")
                || name.equals(setting("settings_no_photo_filename")) || name.equals(setting("settings_no_photo_plus_filename")))) {
            BufferedImage img = picture(300, 300, Color.LIGHT_GRAY, name.contains("plus") ? "+" : name.startsWith("button_") ? "" : "?");
            file = name.endsWith(".png") ? png(img) : jpeg(img);
        }
        return file;
    }

    /** Stores a profile photo: original, 720 px large, and 300 px square grid thumbnails. */
    private void storePhoto(String name, BufferedImage img, byte[] original) throws IOException {
        int side = Math.min(img.getWidth(), img.getHeight());
        BufferedImage square = img.getSubimage((img.getWidth() - side) / 2, (img.getHeight() - side) / 2, side, side);
        byte[] thumb = jpeg(scaled(square, 300, 300));
        byte[] large = jpeg(scaled(img, 720, img.getHeight() * 720 / img.getWidth()));
        synchronized (this) {
            mStorage.put(setting("settings_grid_thumb_path") + "/" + name + ".jpg", thumb);
            mStorage.put(setting("settings_grid_thumb_path_300") + "/" + name + ".jpg", thumb);
            mStorage.put(setting("settings_profile_photo_large_path_720") + "/" + name + ".jpg", large);
            mStorage.put(setting("settings_profile_photo_large_path") + "/" + name + ".jpg", original);
        }
    }

    private static BufferedImage scaled(BufferedImage img, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** A solid colour picture with a letter in the middle. */
    private static BufferedImage picture(int w, int h, Color colour, String letter) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 2));
        g.drawString(letter, (w - g.getFontMetrics().stringWidth(letter)) / 2, h / 2 + g.getFontMetrics().getAscent() / 3);
        g.dispose();
        return img;
    }

    private static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- envelope

    private static ObjectNode envelope(boolean success, Object value) {
        ObjectNode n = JSON.createObjectNode().put("Success", success);
        n.set("Value", JSON.valueToTree(value));
        return n.put("DtNow", date(System.currentTimeMillis()));
    }

    /** The ASP.NET JSON date form the app parses, e.g. "/Date(1479404569510+0000)/". */
    static String date(long ms) {
        return "/Date(" + ms + "+0000)/";
    }

    /** The uid that a sign-in ID token names ("idtoken." + the uid in base64url); "" for anything else. */
    private static String tokenUid(String token) {
        try {
            return token != null && token.startsWith("idtoken.")
                    ? new String(Base64.getUrlDecoder().decode(token.substring(8)), StandardCharsets.UTF_8) : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static int num(String s) {
        try {
            return s == null ? -1 : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
