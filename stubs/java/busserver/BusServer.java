// Stand-in for the app's bus server (a remote service: every endpoint of util.ServerURL plus the transfer
// analysis service): a small HTTP server on the loopback address that answers from busserver/data.json,
// the clock and what it was told. Run: java busserver.BusServer [port] (default 8765); tests:
// BusServer.start(0).port() ... stop(). Pages take form-encoded POST bodies or query strings; the city
// comes from the cityNo header. Each request is logged in one line.
package busserver;

import busserver.Transit.City;
import busserver.Transit.Line;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String API = "/gjx/api/";
    private static final Pattern TRANSFER = Pattern.compile("/iserver/services/traffictransferanalyst-TM(\\w+)/restjsr/traffictransferanalyst/transferNetwork-TM\\w+/(solutions|path)\\.json");
    private static final byte[] EMPTY_ZIP = {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private final Transit transit = Transit.load();
    private final Live live = new Live(transit);
    private final Transfer transfer = new Transfer(live);
    private final Users users = new Users(transit.signPoints);
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Function<Req, Object>> routes = new HashMap<>();
    private final HttpServer server;

    static class Req {
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        final Map<String, byte[]> fileData = new HashMap<>();
        City city;

        String s(String k) { return p.get(k); }
        int i(String k, int dflt) { return p.containsKey(k) ? Integer.parseInt(p.get(k).trim()) : dflt; }
        double d(String k) { return Double.parseDouble(p.get(k).trim()); }
        Line line() { return city.line(p.get("lineNo")); }
        int dir() { return i("isUpDown", 0); }
    }

    private BusServer(int port) throws IOException {
        List<Map<String, Object>> images = new ArrayList<>();
        for (Transit.Image im : transit.images) {
            files.put(im.path, Png.shape(im.width, im.height, im.color, im.shape));
            images.add(Transit.map("type", im.type, "path", im.path));
        }
        files.put(transit.update.get("path"), EMPTY_ZIP);
        routes.put("image/get", r -> images);
        routes.put("app/update", r -> transit.update);
        routes.put("city/list", r -> transit.cityList());
        routes.put("station/nearLine", r -> Transit.nearLines(r.city, r.d("lng"), r.d("lat"), r.i("len", 800)));
        routes.put("station/near", r -> Transit.nearStations(r.city, r.d("lng"), r.d("lat"), r.i("len", 800)));
        routes.put("station/like", r -> Transit.stationsLike(r.city, r.s("stationName")));
        routes.put("station/lines", r -> Transit.lines(r.city, r.p.getOrDefault("stationName", "")));
        routes.put("line/all", r -> Transit.lines(r.city, null));
        routes.put("line/detail", r -> Transit.lineDetail(r.city, r.s("lineNo")));
        routes.put("line/stations", r -> Transit.lineStations(r.city, r.s("lineNo"), r.dir()));
        routes.put("line/lineAway", r -> Transit.detours(r.city, r.s("lineNo"), r.dir()));
        routes.put("bus/getBusLine", r -> r.line() == null ? new ArrayList<>() : live.buses(r.city, r.line(), r.dir(), Live.now()));
        routes.put("station/speed", r -> r.line() == null ? new ArrayList<>() : Live.roads(r.line(), r.dir(), Live.now()));
        routes.put("bus/getPlan", r -> r.line() == null ? "" : Live.plan(r.line(), r.dir(), Live.now()));
        routes.put("bus/waitBus", r -> String.valueOf(away(r)));
        routes.put("bus/alert", r -> {
            int d = away(r);
            return Transit.map("status", d >= 0 && d <= r.i("alertLen", 1));
        });
        routes.put("feedback/add", r -> users.feedback(r.s("phone"), r.s("message")));
        routes.put("user/imageCode", r -> users.imageCode());
        routes.put("user/sendCode", r -> users.sendCode(r.s("telphone"), r.s("actionName"), r.s("cptid"), r.s("vcode")));
        routes.put("user/register", r -> users.register(r.s("telphone"), r.s("password"), r.s("yzm"), r.s("nickname"), r.s("sex")));
        routes.put("user/resetPwd", r -> users.resetPassword(r.s("telphone"), r.s("yzm"), r.s("password")));
        routes.put("user/login", r -> users.login(r.s("username"), r.s("password")));
        routes.put("user/info", r -> users.info(r.s("telphone")));
        routes.put("user/update", r -> users.update(r.s("telphone"), r.s("nickname"), r.s("sex")));
        routes.put("user/cityInfo", r -> users.cityInfo(r.s("id")));
        routes.put("user/updateCityInfo", r -> users.updateCityInfo(r.s("id"), r.s("realName"), r.s("cardNo"), r.s("sex")));
        routes.put("user/icon", r -> users.icon(r.s("phone"), r.fileNames.get("file"), r.fileData.get("file"), files));
        routes.put("user/logout", r -> users.delete(r.s("username")));
        routes.put("user/haveSign", r -> users.haveSign(r.s("phone")));
        routes.put("user/sign", r -> users.sign(r.s("phone")));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the loopback address; port 0 takes a free port. */
    public static BusServer start(int port) {
        try {
            return new BusServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        BusServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("busserver.port", 8765));
        System.out.println("[busserver] listening on http://127.0.0.1:" + s.port());
    }

    /** Stations between the nearest approaching bus and labelNo (0 = in the station), -1 = none. */
    private int away(Req r) {
        return r.line() == null ? -1 : live.away(r.city, r.line(), r.dir(), r.i("labelNo", 1), Live.now());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), type = "text/plain;charset=UTF-8";
        Req r = new Req();
        int code = 200;
        byte[] body;
        try {
            parse(ex, r);
            r.city = transit.city(ex.getRequestHeaders().getFirst("cityNo"));
            Matcher m = TRANSFER.matcher(path);
            Object out;
            if (files.containsKey(path)) {
                out = files.get(path);
            } else if (m.matches()) {
                r.city = transit.city(m.group(1));
                out = "path".equals(m.group(2)) ? transfer.path(r.city, r.p) : transfer.solutions(r.city, r.p);
            } else if (path.startsWith(API) && routes.containsKey(path.substring(API.length()))) {
                out = routes.get(path.substring(API.length())).apply(r);
            } else {
                code = 404;
                out = "not found";
            }
            if (out instanceof byte[]) {
                body = (byte[]) out;
                type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
            } else if (out instanceof String) {
                body = ((String) out).getBytes(StandardCharsets.UTF_8);
            } else {
                body = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
                type = "application/json;charset=UTF-8";
            }
        } catch (RuntimeException e) {
            code = 500;
            body = ("error: " + e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
        Map<String, String> shown = new LinkedHashMap<>(r.p);
        if (shown.containsKey("password")) shown.put("password", "***");
        for (String f : r.fileNames.keySet()) shown.put(f, r.fileNames.get(f) + " (" + r.fileData.get(f).length + " bytes)");
        System.out.println("[busserver] " + ex.getRequestMethod() + " " + path + " cityNo=" + ex.getRequestHeaders().getFirst("cityNo") + " " + shown + " -> " + code + " " + body.length + "B");
    }

    private static void parse(HttpExchange ex, Req r) throws IOException {
        form(r.p, ex.getRequestURI().getRawQuery());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("multipart/form-data")) {
            multipart(r, new String(buf.toByteArray(), StandardCharsets.ISO_8859_1), ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""));
        } else {
            form(r.p, new String(buf.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    private static void form(Map<String, String> p, String s) throws IOException {
        if (s == null) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    /** Text parts go to the params, file parts (with a filename) to fileNames/fileData. */
    private static void multipart(Req r, String all, String boundary) {
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (!name.find()) continue;
            byte[] data = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()).getBytes(StandardCharsets.ISO_8859_1);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
            if (file.find()) {
                r.fileNames.put(name.group(1), file.group(1));
                r.fileData.put(name.group(1), data);
            } else {
                r.p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
        }
    }
}
