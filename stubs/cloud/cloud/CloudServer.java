/*
 * Replacement for the app's cloud server (the real one cannot be had here).
 *
 * A small working stand-in on the JDK's HttpServer, started in-process on a free localhost port.
 * It answers the POST JSON calls of CloudAPIService from its data file cloud_data.json (a test
 * resource beside this source root) and computes each answer from the request and that data:
 * cameras and today's newly added points, camera detail and comments (adding one stores it),
 * code login with a token bound to the device, token checks, user info, the app version, review
 * mode, the AMap key list, and route plans (straight legs start -> waypoints -> end, sampled along
 * the way) kept under the OPENID for getPlanResultios.
 *
 * No user of the data is VIP, and nothing here makes one VIP (membership is a purchase).
 *
 * Use: CloudAPIService.instance.baseUrl = CloudServer.start(); ... CloudServer.stop();
 */
package cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class CloudServer {

    private static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter ISO_UTC =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /** Straight legs are sampled about every this many metres. */
    private static final double SAMPLE_METRES = 10;
    /** Average speed used for the time estimate, km/h. */
    private static final double SPEED_KMH = 40;

    private static final Gson GSON = new Gson();

    private static HttpServer server;
    private static String baseUrl;
    private static JsonObject data;
    /** token -> {unionid, device_id} */
    private static final Map<String, String[]> tokens = new HashMap<>();
    /** OPENID -> the last plan's result */
    private static final Map<String, JsonObject> planResults = new HashMap<>();

    private CloudServer() {
    }

    /**
     * Loads cloud_data.json and starts the server on a free 127.0.0.1 port (once; later calls give
     * the same address).
     *
     * @return the base URL, e.g. "http://127.0.0.1:40123", for CloudAPIService.baseUrl
     */
    public static synchronized String start() throws IOException {
        if (server != null) {
            return baseUrl;
        }
        try (InputStream in = CloudServer.class.getResourceAsStream("/cloud_data.json")) {
            if (in == null) {
                throw new IOException("cloud_data.json is not on the class path");
            }
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        tokens.clear();
        planResults.clear();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", CloudServer::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    /** Stops the server; the next start() reloads the data file. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            baseUrl = null;
        }
    }

    // ---- dispatch ----

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            synchronized (CloudServer.class) {
                answer = answer(path, body);
            }
            if (answer == null) {
                status = 404;
                answer = error("not found: " + path);
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = error(String.valueOf(e.getMessage()));
        }
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer to one call, or null for an unknown path or record (404). */
    private static JsonElement answer(String path, JsonObject body) {
        switch (path) {
            case "getAndroidIfReview": {
                JsonObject o = new JsonObject();
                o.add("androidIfReview", data.get("reviewMode"));
                return o;
            }
            case "checkAppUpdate":
                return data.get("appVersion");
            case "getAMapKeys": {
                JsonArray keys = data.getAsJsonArray("amapKeys");
                JsonObject o = new JsonObject();
                o.addProperty("success", true);
                o.add("keys", keys);
                o.addProperty("count", keys.size());
                o.addProperty("timestamp", System.currentTimeMillis());
                return o;
            }
            case "getLabelsData":
                return labelsData();
            case "getCameraDetail":
                return cameraDetail(body.get("id").getAsInt());
            case "addCameraComment":
                return addComment(body);
            case "verifyLoginCode":
                return verifyLoginCode(body);
            case "validateToken":
                return validateToken(body);
            case "getUserInfo":
                return userInfo(str(body, "UNIONID"));
            case "planRouteios":
                return planRoute(body);
            case "getPlanResultios":
                return planResult(str(body, "OPENID"));
            default:
                return null;
        }
    }

    // ---- cameras ----

    /** All cameras, and the newly added ones again as showPoints, dated today (Beijing). */
    private static JsonObject labelsData() {
        String today = LocalDate.now(BEIJING).toString();
        String now = LocalDateTime.now(BEIJING).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        JsonArray newlyAdded = data.getAsJsonArray("newlyAdded");
        JsonArray cameras = new JsonArray();
        JsonArray showPoints = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("cameras")) {
            JsonObject camera = e.getAsJsonObject().deepCopy();
            if (newlyAdded.contains(camera.get("id"))) {
                camera.addProperty("time", today);
                camera.addProperty("edittime", now);
                showPoints.add(camera);
            }
            cameras.add(camera);
        }
        JsonObject o = new JsonObject();
        o.add("LabelsData", cameras);
        o.add("showPoints", showPoints);
        return o;
    }

    private static JsonObject findCamera(int id) {
        for (JsonElement e : data.getAsJsonArray("cameras")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject cameraDetail(int id) {
        JsonObject camera = findCamera(id);
        if (camera == null) {
            return null;
        }
        JsonObject comments = data.getAsJsonObject("comments");
        JsonObject o = new JsonObject();
        o.add("cameraName", camera.get("name"));
        o.addProperty("creatTime", newlyAdded(id) ? LocalDate.now(BEIJING).toString() : str(camera, "time"));
        o.add("position", camera.get("position"));
        o.add("comments", comments.has(String.valueOf(id)) ? comments.get(String.valueOf(id)) : new JsonArray());
        return o;
    }

    private static boolean newlyAdded(int id) {
        for (JsonElement e : data.getAsJsonArray("newlyAdded")) {
            if (e.getAsInt() == id) {
                return true;
            }
        }
        return false;
    }

    /** Stores the comment under its camera and answers the updated detail. */
    private static JsonObject addComment(JsonObject body) {
        int id = body.get("id").getAsInt();
        if (findCamera(id) == null) {
            return null;
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("nickname", str(body, "nickname"));
        comment.addProperty("content", str(body, "content"));
        comment.addProperty("time", LocalDateTime.now(BEIJING).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        JsonObject comments = data.getAsJsonObject("comments");
        if (!comments.has(String.valueOf(id))) {
            comments.add(String.valueOf(id), new JsonArray());
        }
        comments.getAsJsonArray(String.valueOf(id)).add(comment);
        return cameraDetail(id);
    }

    // ---- users ----

    private static JsonObject findUser(String field, String value) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (value != null && value.equals(str(user, field))) {
                return user;
            }
        }
        return null;
    }

    /** VIP only while the user's deadline lies ahead; the data gives none. */
    private static boolean isVip(JsonObject user) {
        JsonElement deadline = user.get("vipDeadline");
        return deadline != null && !deadline.isJsonNull() && deadline.getAsLong() > System.currentTimeMillis();
    }

    /** vip_deadline as the ISO string the login answers carry, or null. */
    private static JsonElement isoDeadline(JsonObject user) {
        JsonElement deadline = user.get("vipDeadline");
        if (deadline == null || deadline.isJsonNull()) {
            return JsonNull.INSTANCE;
        }
        return GSON.toJsonTree(ISO_UTC.format(Instant.ofEpochMilli(deadline.getAsLong())));
    }

    /** A right code logs its user in with a new token bound to the calling device. */
    private static JsonObject verifyLoginCode(JsonObject body) {
        String code = str(body, "code");
        String deviceId = str(body, "device_id");
        JsonObject user = findUser("code", code);
        if (user == null || deviceId == null || deviceId.isEmpty()) {
            return error("动态码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new String[] {str(user, "unionid"), deviceId});
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("token", token);
        o.add("user_id", user.get("userId"));
        o.add("unionid", user.get("unionid"));
        o.addProperty("is_vip", isVip(user));
        o.add("vip_deadline", isoDeadline(user));
        o.add("avatar_url", user.get("avatarUrl"));
        o.add("nickname", user.get("nickname"));
        o.add("registration_date", user.get("registrationDate"));
        return o;
    }

    /** A token is valid only for the device it was issued to. */
    private static JsonObject validateToken(JsonObject body) {
        String[] entry = tokens.get(str(body, "token"));
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        if (entry == null || !entry[1].equals(str(body, "device_id"))) {
            o.addProperty("valid", false);
            o.addProperty("error", entry == null ? "token无效" : "已在其他设备登录");
            return o;
        }
        JsonObject user = findUser("unionid", entry[0]);
        o.addProperty("valid", true);
        o.add("user_id", user.get("userId"));
        o.addProperty("is_vip", isVip(user));
        o.add("vip_deadline", isoDeadline(user));
        o.add("avatar_url", user.get("avatarUrl"));
        o.add("nickname", user.get("nickname"));
        return o;
    }

    /** VIPDeadline here comes as {"$date": millis}. */
    private static JsonObject userInfo(String unionid) {
        JsonObject user = findUser("unionid", unionid);
        if (user == null) {
            return null;
        }
        JsonObject o = new JsonObject();
        o.add("userId", user.get("userId"));
        o.addProperty("isVIP", isVip(user));
        JsonElement deadline = user.get("vipDeadline");
        if (deadline == null || deadline.isJsonNull()) {
            o.add("VIPDeadline", JsonNull.INSTANCE);
        } else {
            JsonObject date = new JsonObject();
            date.add("$date", deadline);
            o.add("VIPDeadline", date);
        }
        o.addProperty("isNew", false);
        return o;
    }

    // ---- route plans ----

    /**
     * Plans start -> waypoints -> end as straight legs, one step per leg, and keeps the result
     * under the OPENID until getPlanResultios asks for it.
     */
    private static JsonObject planRoute(JsonObject body) {
        List<JsonObject> points = new ArrayList<>();
        points.add(body.getAsJsonObject("startPoint"));
        if (body.has("waypoints")) {
            for (JsonElement e : body.getAsJsonArray("waypoints")) {
                points.add(e.getAsJsonObject());
            }
        }
        points.add(body.getAsJsonObject("endPoint"));

        JsonArray legs = new JsonArray();
        JsonArray steps = new JsonArray();
        JsonArray every = new JsonArray();
        boolean allOk = true;
        double total = 0;
        double lastHeading = Double.NaN;
        for (int i = 0; i + 1 < points.size(); i++) {
            JsonObject a = points.get(i);
            JsonObject b = points.get(i + 1);
            double lat1 = a.get("latitude").getAsDouble();
            double lng1 = a.get("longitude").getAsDouble();
            double lat2 = b.get("latitude").getAsDouble();
            double lng2 = b.get("longitude").getAsDouble();
            double metres = distance(lat1, lng1, lat2, lng2);
            boolean ok = metres >= 1;
            allOk &= ok;
            every.add(ok);
            total += metres;

            int n = Math.max(1, (int) Math.ceil(metres / SAMPLE_METRES));
            JsonArray leg = new JsonArray();
            StringBuilder polyline = new StringBuilder();
            for (int k = 0; k <= n; k++) {
                double lat = lat1 + (lat2 - lat1) * k / n;
                double lng = lng1 + (lng2 - lng1) * k / n;
                JsonObject p = new JsonObject();
                p.addProperty("latitude", lat);
                p.addProperty("longitude", lng);
                leg.add(p);
                if (k > 0) {
                    polyline.append(';');
                }
                polyline.append(String.format(Locale.US, "%.6f,%.6f", lng, lat));
            }
            legs.add(leg);

            double heading = heading(lat1, lng1, lat2, lng2);
            String action = Double.isNaN(lastHeading) ? "直行" : turn(heading - lastHeading);
            lastHeading = heading;
            String road = str(b, "name");
            if (road == null || road.isEmpty()) {
                road = "无名道路";
            }
            long m = Math.round(metres);
            String instruction = (i == 0)
                    ? "向" + direction(heading) + "出发，行驶" + m + "米"
                    : action + "，向" + direction(heading) + "行驶" + m + "米";
            JsonObject step = new JsonObject();
            step.addProperty("instruction", instruction + "，到达" + road);
            step.addProperty("road", road);
            step.addProperty("distance", m);
            step.addProperty("action", action);
            step.addProperty("assistant_action", i + 2 == points.size() ? "到达目的地" : "到达途经地");
            step.addProperty("polyline", polyline.toString());
            step.addProperty("tolls", "0");
            steps.add(step);
        }

        JsonObject result = new JsonObject();
        result.addProperty("isSuccessOnPlanRoute", allOk);
        result.add("routePlanResponse", legs);
        result.add("navigationSteps", steps);
        result.addProperty("canUseBaiDu", false);
        result.add("isSuccessOnPlanRouteForEvery", every);
        result.addProperty("useTime", Math.max(1, Math.round(total / 1000 / SPEED_KMH * 60)) + "分钟");
        result.addProperty("distance", String.format(Locale.US, "%.1f公里", total / 1000));
        planResults.put(str(body, "OPENID"), result);

        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    private static JsonObject planResult(String openId) {
        JsonObject result = planResults.get(openId);
        JsonObject o = new JsonObject();
        o.addProperty("isSuccess", result != null);
        if (result != null) {
            o.add("result", result);
            o.add("distance", result.get("distance"));
        }
        return o;
    }

    /** Turn named from the change of heading, degrees clockwise. */
    private static String turn(double delta) {
        double d = ((delta % 360) + 540) % 360 - 180;
        double abs = Math.abs(d);
        if (abs < 20) {
            return "直行";
        } else if (abs < 60) {
            return d > 0 ? "向右前方行驶" : "向左前方行驶";
        } else if (abs < 150) {
            return d > 0 ? "右转" : "左转";
        }
        return "左转调头";
    }

    private static String direction(double heading) {
        String[] names = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};
        return names[(int) Math.round(((heading % 360) + 360) % 360 / 45) % 8];
    }

    /** Compass heading a -> b in degrees (0 north, 90 east). */
    private static double heading(double lat1, double lng1, double lat2, double lng2) {
        double dx = (lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double dy = lat2 - lat1;
        return (Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360;
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }

    // ---- helpers ----

    private static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("error", message);
        return o;
    }
}
