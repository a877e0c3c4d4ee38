// Part of the stand-in for the app's backend, which is not here: the server core. It serves
// POST /<module>/<action> with a JSON body and answers {"status":"success","result":{...}} or
// {"status":"err","msg":"..."}, routing by the action name alone. Each area of the app registers
// its actions from its own class, created in the constructor. It also serves the catalogue's
// images (/img/*, one placeholder PNG), uploaded images (/upload/<id>.jpg), the catalogue's
// web pages (/web/<name>) and the stand-in for WeChat's web API (/sns/*, WeChatWebApi).
package com.talrilia.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
    public static final String DATA_FILE = "stubs/data/catalogue.json";

    // One action of the app: its result object, or a Fail.
    public interface Action {
        JSONObject run(Request req) throws Exception;
    }

    private final HttpServer server;
    private final int port;
    private final JSONObject catalogue;
    private final byte[] placeholder;
    private final Map<String, Action> actions = new HashMap<>();
    private final List<JSONObject> accounts = new ArrayList<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, List<JSONObject>> state = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final WeChatWebApi weChat = new WeChatWebApi(this);
    private int lastId = 1000;

    private Backend(HttpServer server, String catalogueText, byte[] placeholder) throws JSONException {
        this.server = server;
        this.placeholder = placeholder;
        port = server.getAddress().getPort();
        // The catalogue writes "{host}" where its URLs name this server.
        catalogue = new JSONObject(catalogueText.replace("{host}", base()));
        JSONArray seeded = catalogue.getJSONArray("accounts");
        for (int i = 0; i < seeded.length(); i++) accounts.add(new JSONObject(seeded.getJSONObject(i).toString()));

        on("UploadImg", req -> obj("imgUrl", saveUpload(base64(req.str("imgData")))));
        new StartActions(this);
        new StoreActions(this);
        new AppActions(this);
        new CollectActions(this);
        new AddressActions(this);
        new CouponActions(this);
        new NewsActions(this);
        new AccountActions(this);
        new BbsActions(this);
        new MoneyActions(this);
        new CartActions(this);
        new OrderActions(this);

        server.createContext("/", this::serve);
        server.start();
    }

    // Serves on localhost:port (0 picks a free port) with a fresh state from the data file.
    public static Backend start(int port) {
        return start(port, DATA_FILE);
    }

    public static Backend start(int port, String dataFile) {
        try {
            File file = new File(dataFile).getAbsoluteFile();
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            byte[] png = Files.readAllBytes(new File(file.getParentFile(), "placeholder.png").toPath());
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            try {
                return new Backend(server, text, png);
            } catch (JSONException | RuntimeException e) {
                server.start(); // only a started server gives its port back
                server.stop(0);
                throw e;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("backend: bad data file " + dataFile + ": " + e.getMessage(), e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8510, args.length > 1 ? args[1] : DATA_FILE);
        System.out.println("backend stand-in serving on " + b.base());
    }

    // Registers an action by name; an action named twice is a clash between areas.
    public void on(String action, Action handler) {
        if (actions.put(action, handler) != null) throw new IllegalStateException("action registered twice: " + action);
    }

    // Runs one action, as a request to /<module>/<action> does.
    public synchronized JSONObject call(String action, JSONObject data) {
        try {
            Action a = actions.get(action);
            if (a == null) throw new Fail("未知的请求：" + action);
            JSONObject result = a.run(new Request(action, data));
            return obj("status", "success", "result", result == null ? new JSONObject() : result);
        } catch (Fail f) {
            return obj("status", "err", "msg", f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return obj("status", "err", "msg", "服务器错误：" + e.getMessage());
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = ex.getRequestBody().readAllBytes();
            byte[] out;
            String type = "application/json; charset=utf-8";
            synchronized (this) {
                if (path.startsWith("/img/")) {
                    out = placeholder;
                    type = "image/png";
                } else if (path.startsWith("/upload/")) {
                    out = uploads.get(name.replace(".jpg", ""));
                    type = "image/jpeg";
                } else if (path.startsWith("/web/")) {
                    JSONObject pages = catalogue.optJSONObject("webPages");
                    String html = pages == null ? null : pages.optString(name, null);
                    out = html == null ? null : html.getBytes(StandardCharsets.UTF_8);
                    type = "text/html; charset=utf-8";
                } else if (path.startsWith("/sns/")) {
                    out = weChat.answer(name, ex.getRequestURI().getRawQuery()).toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    String text = new String(body, StandardCharsets.UTF_8).trim();
                    JSONObject reply;
                    try {
                        reply = call(name, new JSONObject(text.isEmpty() ? "{}" : text));
                    } catch (JSONException e) {
                        reply = obj("status", "err", "msg", "请求格式错误");
                    }
                    out = reply.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
            if (out == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }

    // ---- the catalogue

    public JSONObject catalogue() {
        return catalogue;
    }

    // The rows of a catalogue array (the live objects), empty when the key is missing.
    public List<JSONObject> rows(String key) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray arr = catalogue.optJSONArray(key);
        for (int i = 0; arr != null && i < arr.length(); i++) list.add(arr.optJSONObject(i));
        return list;
    }

    // State that several areas share, by name: a live list, first seeded from the catalogue's
    // array of that name. "receivedCoupons" {userId, couponId, receivedDate, isUsed}; "orders";
    // "messages"; "feverRecords".
    public List<JSONObject> state(String name) {
        return state.computeIfAbsent(name, this::rows);
    }

    // The row of a catalogue array whose idField is id, else a Fail.
    public JSONObject row(String key, String idField, String id) {
        for (JSONObject r : rows(key)) if (r.optString(idField).equals(id)) return r;
        throw new Fail("未找到：" + id);
    }

    public String base() {
        return "http://localhost:" + port;
    }

    public int port() {
        return port;
    }

    // The URL of a placeholder image served by this server.
    public String img(String name) {
        return base() + "/img/" + name + ".png";
    }

    // Keeps an uploaded image and returns the URL that serves it back.
    public String saveUpload(byte[] bytes) {
        String id = nextId("img");
        uploads.put(id, bytes);
        return base() + "/upload/" + id + ".jpg";
    }

    // Decodes Base64 as the app sends it (line breaks allowed, "+" possibly sent as "%2B").
    public byte[] base64(String text) {
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(text.replace("%2B", "+"));
            if (bytes.length > 0) return bytes;
        } catch (IllegalArgumentException e) {
            // answered below
        }
        throw new Fail("图片数据错误");
    }

    // ---- accounts and sessions

    public List<JSONObject> accounts() {
        return accounts;
    }

    // The account whose field equals value, or null.
    public JSONObject account(String field, String value) {
        for (JSONObject a : accounts) if (!value.isEmpty() && a.optString(field).equals(value)) return a;
        return null;
    }

    // Token (userSSO or userStoreSession) to account.
    public Map<String, JSONObject> sessions() {
        return sessions;
    }

    // Signs the account in: new userSSO and userStoreSession, with the profile the app stores.
    public JSONObject issueSession(JSONObject account) throws JSONException {
        String sso = token(), storeSession = token();
        sessions.put(sso, account);
        sessions.put(storeSession, account);
        return profile(account).put("userSSO", sso).put("userStoreSession", storeSession);
    }

    // The profile fields the app reads at login and start-up.
    public JSONObject profile(JSONObject a) {
        JSONArray days = a.optJSONArray("signInDates");
        return obj("userName", a.optString("userName"), "userSex", a.optString("userSex"),
                "userPhone", a.optString("userPhone"), "userEmail", a.optString("userEmail"),
                "userAvatarUrl", a.optString("userAvatarUrl"), "userStoreLevel", a.optString("userStoreLevel"),
                "userBBSLevel", a.optString("userBBSLevel"), "alreadySignIn", has(days, today()));
    }

    // The account of the request's userSSO or userStoreSession, else a Fail.
    public JSONObject user(Request req) {
        JSONObject a = optUser(req);
        if (a == null) throw new Fail("请先登录");
        return a;
    }

    public JSONObject optUser(Request req) {
        JSONObject a = sessions.get(req.opt("userSSO"));
        return a != null ? a : sessions.get(req.opt("userStoreSession"));
    }

    // ---- small helpers

    public String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    // A new id, unique in this run: prefix + number.
    public String nextId(String prefix) {
        return prefix + (++lastId);
    }

    public static String today() {
        return LocalDate.now().toString();
    }

    public static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    // A JSONObject from key, value pairs.
    public static JSONObject obj(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // The row belongs to the user (its userId).
    public static boolean mine(JSONObject user, JSONObject row) {
        return user.optString("userId").equals(row.optString("userId"));
    }

    public static boolean has(JSONArray arr, String value) {
        for (int i = 0; arr != null && i < arr.length(); i++) if (arr.optString(i).equals(value)) return true;
        return false;
    }

    // Paging by cursor: count rows after the row whose idField is flagId ("" = from the start).
    public static List<JSONObject> pageAfter(List<JSONObject> rows, String idField, String flagId, int count) {
        int from = 0;
        if (!flagId.isEmpty()) {
            from = rows.size();
            for (int i = 0; i < rows.size(); i++) if (rows.get(i).optString(idField).equals(flagId)) from = i + 1;
        }
        return rows.subList(from, Math.min(rows.size(), from + count));
    }

    // Paging by page number, from 1.
    public static List<JSONObject> pageNo(List<JSONObject> rows, int page, int count) {
        int from = Math.min(rows.size(), Math.max(0, (page - 1) * count));
        return rows.subList(from, Math.min(rows.size(), from + count));
    }
}
