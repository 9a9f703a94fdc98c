/*
 * Stand-in for the game's score server ("http://game.example:80/GameServer"), which is not
 * rebuilt. Plain JDK only (com.sun.net.httpserver). It speaks the protocol as the game's client
 * code writes and reads it (GameQuitThread.connectToServer, ChunkRecord.writeLoginRequest /
 * writeScoreRequest / writeRecordsRequest / downloadData / readValue / xorWithKey / crc16, the
 * make*Packet builders, and the record list read by Screen in mode 6). It keeps accounts,
 * session keys and uploaded scores in memory only, and every answer is built from them.
 *
 * Start:  java -cp target/classes server.ScoreServer 8080
 *    or:  java stubs/server/ScoreServer.java 8080
 * In-process:  try (ScoreServer s = ScoreServer.start(0)) { int port = s.getPort(); ... }
 * Point the game at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT: the request line
 * then carries the absolute URL http://game.example:80/GameServer; the path /GameServer is
 * accepted as well.
 *
 * Transport: HTTP POST, body and reply are a sequence of items, each
 *   2-byte id (little-endian), 1-byte type, 4-byte length (little-endian), payload;
 *   types 1 bool, 2 byte, 3 short (LE), 4 int (LE), 5 long (LE), 6 string (DataOutputStream.writeUTF
 *   bytes, so the payload starts with its own 2-byte big-endian length), 7 blob.
 * A request holds one or more messages. An item 2 (version string) or an item 4 (int message type)
 * opens a message (an item 4 right after an item 2 only sets that message's type); the items after
 * it, up to the next opener, are its fields.
 *
 * Requests:
 *   28 login       2 "0.1", 4 28, 8 name, 9 password, 25 1
 *   31 score       4 31, 8 name, 25 1, [32 blob = xorWithKey(sessionKey, payload)]
 *                  payload (big-endian): int gameId (ChunkRecord.gameId), int map (1..9),
 *                  int dataLen (12), int turnsPlayed, int attacks, int damage, int check
 *                  (check = crc16 of the 12 data bytes, or 0 when the game's local score
 *                  table failed its own checksum)
 *   35 list        2 "0.1", 4 35, [8 name, 9 password], 29 gameId, 30 map (0 = all maps),
 *                  33 code (1 = top list, 2 = the player's own place), [34 one-byte blob]
 * Replies (the client stops reading at the first 26 or 36):
 *   4 26, 27 blob        login accepted: a new 8-byte session key for the name
 *   4 36, 32 blob        a record list (below), under 1000 bytes as the client requires
 *   4 401, 5 int status, 6 string text
 *                        a failure; downloadData returns the status:
 *                        413 (ChunkRecord.loginRefusedStatus) login refused, the game forgets the name and
 *                            password (message 152);
 *                        423 (ChunkRecord.notAuthorisedStatus) name/password or session not accepted for an
 *                            own-place list or a score (message 154 for the list);
 *                        400 anything else malformed or not accepted (the game shows 151).
 * All 401 replies of a request come before its 26/36 replies, so the status of a failing
 * message is not hidden behind an earlier success.
 *
 * Record list (big-endian, as Screen reads it): int n, then n x (int rank, UTF name, int score,
 * int extraLen, extra bytes); here extra = int turnsPlayed, int attacks, int damage of that best
 * result (12 bytes; 0 bytes for the all-maps list). At most 10 rows (the panel has 10 row
 * stripes).
 *
 * Rules chosen from the client code:
 *   - login: an unknown name is registered with its password; a known name with another password,
 *     or an empty name or password, is refused (413). Each accepted login issues a new key.
 *   - score: decoded with the last key issued to the name; accepted only when map is 1..9,
 *     dataLen is 12, the counters are not negative and give a positive divisor, and
 *     check == crc16(data) (so uploads the game marked unverified with 0 are refused). Each
 *     gameId keeps its own tables. Score = 1000000 / (15 attacks + 20 turnsPlayed + 10 damage), as
 *     ChunkRecord.challengeScore computes it; the best score per name and map is kept.
 *     The reply is the uploader's own-place list for that map.
 *   - list: map 1..9 ranks the best scores on that map; map 0 ranks each player's sum over
 *     all maps. Ties: the earlier result first. Code 1 gives ranks 1..10, code 2 a 10-row window
 *     around the player's rank (an empty list when the player has no score there).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class ScoreServer implements Closeable {

    // Message types (item 4)
    public static final int MSG_KEY = 26;
    public static final int MSG_LOGIN = 28;
    public static final int MSG_SCORE = 31;
    public static final int MSG_LIST_REQUEST = 35;
    public static final int MSG_LIST = 36;
    public static final int MSG_STATUS = 401;

    // Item ids
    public static final int ID_VERSION = 2;
    public static final int ID_TYPE = 4;
    public static final int ID_STATUS = 5;
    public static final int ID_TEXT = 6;
    public static final int ID_NAME = 8;
    public static final int ID_PASSWORD = 9;
    public static final int ID_CLIENT = 25;
    public static final int ID_KEY = 27;
    public static final int ID_GAME = 29;
    public static final int ID_MAP = 30;
    public static final int ID_DATA = 32;
    public static final int ID_LIST_CODE = 33;
    public static final int ID_MARKER = 34;

    // Item types
    public static final int T_BOOL = 1, T_BYTE = 2, T_SHORT = 3, T_INT = 4, T_LONG = 5, T_STRING = 6, T_BLOB = 7;

    // Statuses
    public static final int STATUS_LOGIN_REFUSED = 413; // ChunkRecord.loginRefusedStatus
    public static final int STATUS_NOT_AUTHORISED = 423; // ChunkRecord.notAuthorisedStatus
    public static final int STATUS_BAD_REQUEST = 400;

    public static final int MAPS = 9;
    public static final int LIST_ROWS = 10;
    /** downloadData accepts a key or list blob only when its length is below this. */
    public static final int MAX_BLOB = 1000;

    public static final String PATH = "/GameServer";

    /** One decoded item: id, type and value (Boolean, Byte, Short, Integer, Long, String or byte[]). */
    public static final class Item {
        public final int id;
        public final int type;
        public final Object value;

        public Item(int id, int type, Object value) {
            this.id = id;
            this.type = type;
            this.value = value;
        }
    }

    /** A message: its type (or -1 when the item 4 is missing) and its fields by id. */
    static final class Message {
        int type = -1;
        final Map<Integer, Item> fields = new HashMap<Integer, Item>();

        String string(int id) {
            Item i = fields.get(id);
            return i != null && i.value instanceof String ? (String) i.value : null;
        }

        Integer integer(int id) {
            Item i = fields.get(id);
            return i != null && i.value instanceof Integer ? (Integer) i.value : null;
        }

        byte[] blob(int id) {
            Item i = fields.get(id);
            return i != null && i.value instanceof byte[] ? (byte[]) i.value : null;
        }
    }

    /** A player's best result on one map. */
    static final class Result {
        final String name;
        final int turnsPlayed, attacks, damage, score;
        final long order;

        Result(String name, int turnsPlayed, int attacks, int damage, int score, long order) {
            this.name = name;
            this.turnsPlayed = turnsPlayed;
            this.attacks = attacks;
            this.damage = damage;
            this.score = score;
            this.order = order;
        }
    }

    /** A ranked row of a list. */
    static final class Row {
        final String name;
        final int score;
        final long order;
        final byte[] extra;

        Row(String name, int score, long order, byte[] extra) {
            this.name = name;
            this.score = score;
            this.order = order;
            this.extra = extra;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final SecureRandom keys = new SecureRandom();

    // All guarded by "this".
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, byte[]> sessionKeys = new HashMap<String, byte[]>();
    /** game id -> map (1..9) -> name -> best result */
    private final Map<Integer, Map<Integer, Map<String, Result>>> results =
            new HashMap<Integer, Map<Integer, Map<String, Result>>>();
    private long nextOrder;

    private ScoreServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ScoreServer");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port); close() stops it. */
    public static ScoreServer start(int port) throws IOException {
        ScoreServer server = new ScoreServer(port);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void close() {
        http.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: ScoreServer PORT");
            System.exit(2);
        }
        final ScoreServer server = start(Integer.parseInt(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.close();
            }
        });
        System.out.println("ScoreServer listening on 127.0.0.1:" + server.getPort() + PATH);
    }

    // ---------------------------------------------------------------------------------------
    // Read-only views of the stored data, for tests.

    /** The best stored score of name on map (1..9) of game, or -1 when there is none. */
    public synchronized int bestScore(int game, int map, String name) {
        Result r = resultsOf(game, map).get(name);
        return r == null ? -1 : r.score;
    }

    /** Whether name has registered (logged in once). */
    public synchronized boolean isRegistered(String name) {
        return passwords.containsKey(name);
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private void serve(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            if (path == null || !path.equals(PATH)) {
                send(exchange, 404, new byte[0]);
                return;
            }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                send(exchange, 405, new byte[0]);
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            List<Item> items;
            try {
                items = parseItems(body);
            } catch (IOException malformed) {
                send(exchange, 400, new byte[0]);
                return;
            }
            send(exchange, 200, answer(items));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // Items

    /** Decodes the whole body into items; a truncated item or an unknown type is malformed. */
    public static List<Item> parseItems(byte[] body) throws IOException {
        List<Item> items = new ArrayList<Item>();
        int p = 0;
        while (p < body.length) {
            if (body.length - p < 7) {
                throw new IOException("truncated item header");
            }
            int id = (body[p] & 0xFF) | (body[p + 1] & 0xFF) << 8;
            int type = body[p + 2] & 0xFF;
            int len = le32(body, p + 3);
            p += 7;
            if (len < 0 || len > body.length - p) {
                throw new IOException("bad item length " + len);
            }
            byte[] data = new byte[len];
            System.arraycopy(body, p, data, 0, len);
            p += len;
            items.add(new Item(id, type, decodeValue(type, data)));
        }
        return items;
    }

    private static Object decodeValue(int type, byte[] d) throws IOException {
        switch (type) {
            case T_BOOL:
                need(d, 1);
                return Boolean.valueOf(d[0] == 1);
            case T_BYTE:
                need(d, 1);
                return Byte.valueOf(d[0]);
            case T_SHORT:
                need(d, 2);
                return Short.valueOf((short) ((d[0] & 0xFF) | (d[1] & 0xFF) << 8));
            case T_INT:
                need(d, 4);
                return Integer.valueOf(le32(d, 0));
            case T_LONG: {
                need(d, 8);
                long v = 0;
                for (int i = 7; i >= 0; i--) {
                    v = v << 8 | (d[i] & 0xFFL);
                }
                return Long.valueOf(v);
            }
            case T_STRING:
                return new DataInputStream(new ByteArrayInputStream(d)).readUTF();
            case T_BLOB:
                return d;
            default:
                throw new IOException("unknown item type " + type);
        }
    }

    private static void need(byte[] d, int n) throws IOException {
        if (d.length < n) {
            throw new IOException("item too short");
        }
    }

    private static int le32(byte[] b, int p) {
        return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF) << 16 | (b[p + 3] & 0xFF) << 24;
    }

    private static void header(ByteArrayOutputStream out, int id, int type, int len) {
        out.write(id);
        out.write(id >>> 8);
        out.write(type);
        out.write(len);
        out.write(len >>> 8);
        out.write(len >>> 16);
        out.write(len >>> 24);
    }

    static void writeInt(ByteArrayOutputStream out, int id, int value) {
        header(out, id, T_INT, 4);
        out.write(value);
        out.write(value >>> 8);
        out.write(value >>> 16);
        out.write(value >>> 24);
    }

    static void writeBlob(ByteArrayOutputStream out, int id, byte[] value) {
        header(out, id, T_BLOB, value.length);
        out.write(value, 0, value.length);
    }

    static void writeString(ByteArrayOutputStream out, int id, String value) {
        byte[] utf = utf(value);
        header(out, id, T_STRING, utf.length);
        out.write(utf, 0, utf.length);
    }

    private static byte[] utf(String s) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            new DataOutputStream(b).writeUTF(s);
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Groups items into messages: an item 2 or 4 opens one (a 4 right after a 2 types it). */
    static List<Message> groupMessages(List<Item> items) {
        List<Message> messages = new ArrayList<Message>();
        Message current = null;
        for (Item item : items) {
            if (item.id == ID_VERSION) {
                current = new Message();
                messages.add(current);
                current.fields.put(item.id, item);
            } else if (item.id == ID_TYPE) {
                if (current == null || current.type != -1) {
                    current = new Message();
                    messages.add(current);
                }
                current.type = item.value instanceof Integer ? ((Integer) item.value).intValue() : -2;
            } else {
                if (current == null) {
                    current = new Message();
                    messages.add(current);
                }
                current.fields.put(item.id, item);
            }
        }
        return messages;
    }

    // ---------------------------------------------------------------------------------------
    // Messages

    private byte[] answer(List<Item> items) {
        ByteArrayOutputStream failures = new ByteArrayOutputStream();
        ByteArrayOutputStream successes = new ByteArrayOutputStream();
        for (Message m : groupMessages(items)) {
            switch (m.type) {
                case MSG_LOGIN:
                    login(m, successes, failures);
                    break;
                case MSG_SCORE:
                    score(m, successes, failures);
                    break;
                case MSG_LIST_REQUEST:
                    list(m, successes, failures);
                    break;
                default:
                    fail(failures, STATUS_BAD_REQUEST, "unknown message type " + m.type);
                    break;
            }
        }
        byte[] a = failures.toByteArray();
        byte[] b = successes.toByteArray();
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static void fail(ByteArrayOutputStream out, int status, String text) {
        writeInt(out, ID_TYPE, MSG_STATUS);
        writeInt(out, ID_STATUS, status);
        writeString(out, ID_TEXT, text);
    }

    private synchronized void login(Message m, ByteArrayOutputStream ok, ByteArrayOutputStream failures) {
        String name = m.string(ID_NAME);
        String password = m.string(ID_PASSWORD);
        if (name == null || password == null || name.length() == 0 || password.length() == 0) {
            fail(failures, STATUS_LOGIN_REFUSED, "name and password needed");
            return;
        }
        String known = passwords.get(name);
        if (known != null && !known.equals(password)) {
            fail(failures, STATUS_LOGIN_REFUSED, "wrong password for " + name);
            return;
        }
        if (known == null) {
            passwords.put(name, password);
        }
        byte[] key = new byte[8];
        keys.nextBytes(key);
        sessionKeys.put(name, key);
        writeInt(ok, ID_TYPE, MSG_KEY);
        writeBlob(ok, ID_KEY, key);
    }

    private synchronized void score(Message m, ByteArrayOutputStream ok, ByteArrayOutputStream failures) {
        String name = m.string(ID_NAME);
        byte[] key = name == null ? null : sessionKeys.get(name);
        if (key == null) {
            fail(failures, STATUS_NOT_AUTHORISED, "no session for this name");
            return;
        }
        byte[] sealed = m.blob(ID_DATA);
        if (sealed == null) {
            fail(failures, STATUS_BAD_REQUEST, "no score data");
            return;
        }
        byte[] payload = xorWithKey(key, sealed);
        int game, map, turnsPlayed, attacks, damage, check;
        byte[] data;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
            game = in.readInt();
            map = in.readInt();
            int len = in.readInt();
            if (len != 12) {
                fail(failures, STATUS_BAD_REQUEST, "bad score data");
                return;
            }
            data = new byte[len];
            in.readFully(data);
            check = in.readInt();
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
            turnsPlayed = d.readInt();
            attacks = d.readInt();
            damage = d.readInt();
        } catch (IOException e) {
            fail(failures, STATUS_BAD_REQUEST, "bad score data");
            return;
        }
        if (map < 1 || map > MAPS) {
            fail(failures, STATUS_BAD_REQUEST, "bad map " + map);
            return;
        }
        if (check != crc16(data)) {
            fail(failures, STATUS_BAD_REQUEST, "score not verified");
            return;
        }
        long divisor = 15L * attacks + 20L * turnsPlayed + 10L * damage;
        if (turnsPlayed < 0 || attacks < 0 || damage < 0 || divisor <= 0 || divisor > Integer.MAX_VALUE) {
            fail(failures, STATUS_BAD_REQUEST, "bad counters");
            return;
        }
        int score = (int) (1000000 / divisor);
        Map<String, Result> onMap = resultsOf(game, map);
        Result old = onMap.get(name);
        if (old == null || score > old.score) {
            onMap.put(name, new Result(name, turnsPlayed, attacks, damage, score, nextOrder++));
        }
        sendList(ok, ranking(game, map), name, 2);
    }

    private synchronized void list(Message m, ByteArrayOutputStream ok, ByteArrayOutputStream failures) {
        Integer game = m.integer(ID_GAME);
        Integer map = m.integer(ID_MAP);
        Integer code = m.integer(ID_LIST_CODE);
        if (game == null || map == null || code == null || map.intValue() < 0 || map.intValue() > MAPS
                || (code.intValue() != 1 && code.intValue() != 2)) {
            fail(failures, STATUS_BAD_REQUEST, "bad list request");
            return;
        }
        String name = m.string(ID_NAME);
        if (code.intValue() == 2) {
            String password = m.string(ID_PASSWORD);
            String known = name == null ? null : passwords.get(name);
            if (known == null || !known.equals(password)) {
                fail(failures, STATUS_NOT_AUTHORISED, "name or password not accepted");
                return;
            }
        }
        sendList(ok, ranking(game.intValue(), map.intValue()), name, code.intValue());
    }

    private Map<String, Result> resultsOf(int game, int map) {
        Map<Integer, Map<String, Result>> maps = results.get(game);
        if (maps == null) {
            maps = new HashMap<Integer, Map<String, Result>>();
            results.put(game, maps);
        }
        Map<String, Result> onMap = maps.get(map);
        if (onMap == null) {
            onMap = new HashMap<String, Result>();
            maps.put(map, onMap);
        }
        return onMap;
    }

    /** The ranked rows of one map, or for map 0 each player's sum over all maps. */
    private List<Row> ranking(int game, int map) {
        List<Row> rows = new ArrayList<Row>();
        if (map != 0) {
            for (Result r : resultsOf(game, map).values()) {
                ByteArrayOutputStream extra = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(extra);
                try {
                    d.writeInt(r.turnsPlayed);
                    d.writeInt(r.attacks);
                    d.writeInt(r.damage);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                rows.add(new Row(r.name, r.score, r.order, extra.toByteArray()));
            }
        } else {
            Map<String, long[]> sums = new HashMap<String, long[]>(); // {sum, latest order}
            for (int m = 1; m <= MAPS; m++) {
                for (Result r : resultsOf(game, m).values()) {
                    long[] s = sums.get(r.name);
                    if (s == null) {
                        s = new long[] {0, r.order};
                        sums.put(r.name, s);
                    }
                    s[0] += r.score;
                    s[1] = Math.max(s[1], r.order);
                }
            }
            for (Map.Entry<String, long[]> e : sums.entrySet()) {
                long sum = Math.min(e.getValue()[0], Integer.MAX_VALUE);
                rows.add(new Row(e.getKey(), (int) sum, e.getValue()[1], new byte[0]));
            }
        }
        Collections.sort(rows, new Comparator<Row>() {
            public int compare(Row a, Row b) {
                if (a.score != b.score) {
                    return a.score > b.score ? -1 : 1;
                }
                return a.order < b.order ? -1 : a.order > b.order ? 1 : 0;
            }
        });
        return rows;
    }

    /** Writes 36 + a list of at most 10 rows: the top (code 1) or a window around name (code 2). */
    private static void sendList(ByteArrayOutputStream out, List<Row> rows, String name, int code) {
        int from = 0;
        int to = Math.min(rows.size(), LIST_ROWS);
        if (code == 2) {
            int at = -1;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).name.equals(name)) {
                    at = i;
                    break;
                }
            }
            if (at < 0) {
                from = to = 0;
            } else {
                from = Math.max(0, Math.min(at - LIST_ROWS / 2 + 1, rows.size() - LIST_ROWS));
                to = Math.min(rows.size(), from + LIST_ROWS);
            }
        }
        byte[] list = encodeList(rows, from, to);
        // Drop rows from the end until the blob fits the client's limit (only long names need it).
        while (list.length >= MAX_BLOB && to > from) {
            to--;
            list = encodeList(rows, from, to);
        }
        writeInt(out, ID_TYPE, MSG_LIST);
        writeBlob(out, ID_DATA, list);
    }

    private static byte[] encodeList(List<Row> rows, int from, int to) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeInt(to - from);
            for (int i = from; i < to; i++) {
                Row r = rows.get(i);
                d.writeInt(i + 1);
                d.writeUTF(r.name);
                d.writeInt(r.score);
                d.writeInt(r.extra.length);
                d.write(r.extra);
            }
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // The client's transforms, reproduced exactly (ChunkRecord.xorWithKey and ChunkRecord.crc16).

    /** XOR with java.util.Random seeded from key bytes 5..0 (signed, as the client adds them). */
    public static byte[] xorWithKey(byte[] key, byte[] data) {
        int seed = 0;
        for (int n = 5; n >= 0; n--) {
            seed = seed * 256 + key[n];
        }
        Random random = new Random(seed);
        byte[] result = new byte[data.length];
        for (int n = 0; n < data.length; n++) {
            result[n] = (byte) (data[n] ^ (byte) (random.nextInt() & 0xff));
        }
        return result;
    }

    /** CRC with polynomial 0xA001, start 0xFFFF; each byte is XORed in sign-extended, as the client does. */
    public static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (int i = 0; i < data.length; i++) {
            crc ^= data[i];
            for (int j = 0; j < 8; j++) {
                crc = ((crc & 1) == 1) ? (crc >>> 1) ^ 0xA001 : (crc >>> 1);
            }
        }
        return crc;
    }
}
