/*
 * Stand-in for the control desk, the service provider's HTTP backend, which cannot be reached
 * here: a small working server on this machine for the requests the app sends. It keeps its own
 * state (routes from the registered-user data file, tracks, feedback, profiles, reminders) and
 * prints each request that it answers. Runs are pointed at it by a hosts file that maps the
 * backend's host name to 127.0.0.1.
 */
package controldesk;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlDesk {
    private static final String PATH = "/SheShuttle/user/";
    public static final String REMINDER_URL = "http://controldesk.provider.example" + PATH + "reminder.html";

    private final Map<String, JsonArray> routePoints = new HashMap<>();
    /** msisdn to the TrackId of its open track */
    public final Map<String, String> openTracks = Collections.synchronizedMap(new HashMap<>());
    public final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Map<String, String>> profiles = Collections.synchronizedMap(new HashMap<>());
    public final List<Map<String, String>> reminders = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private int lastTrackId = 1000;

    public ControlDesk(File registeredUser, int port) throws IOException {
        JsonObject user = JsonParser.parseString(Files.readString(registeredUser.toPath())).getAsJsonObject();
        for (JsonElement route : user.getAsJsonArray("routesArray")) {
            JsonObject object = route.getAsJsonObject();
            routePoints.put(object.get("routeId").getAsString(), object.getAsJsonArray("routeDetails"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new ControlDesk(new File(args.length > 0 ? args[0] : "stubs/registered_user.json"), 80);
        System.out.println("control desk listening on 127.0.0.1:80");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(PATH.length());
        Map<String, String> fields = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> fields.put(name.toUpperCase(), values.get(0)));
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("StatusCode", "200");
        switch (endpoint) {
            case "showmap.html":
                JsonArray points = routePoints.get(fields.get("ROUTEID"));
                if (points == null) {
                    answer.put("StatusCode", "209");
                } else {
                    answer.put("RoutePoints", Collections.singletonMap("paths", Collections.singletonList(path(points))));
                }
                break;
            case "startTracking.html":
                String trackId;
                synchronized (this) {
                    trackId = String.valueOf(++lastTrackId);
                }
                openTracks.put(fields.get("MSISDN"), trackId);
                answer.put("TrackId", trackId);
                break;
            case "stopTracking.html":
                if (fields.get("TRACKID") == null || !openTracks.remove(fields.get("MSISDN"), fields.get("TRACKID"))) {
                    answer.put("StatusCode", "213");
                }
                break;
            case "feedback.html":
                if (fields.get("FEEDBACK") == null || fields.get("FEEDBACK").isEmpty()) {
                    answer.put("StatusCode", "201");
                } else {
                    feedback.add(fields);
                }
                break;
            case "profileUpdate.html":
                fields.put("PICTUREBYTES", String.valueOf(body.length));
                profiles.put(fields.get("MSISDN"), fields);
                break;
            case "reminder.html":
                reminders.add(fields);
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        String json = new Gson().toJson(answer);
        System.out.println("control desk: " + endpoint + " " + fields + " -> " + json);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The route's path: its points in order. */
    private static List<Map<String, Double>> path(JsonArray points) {
        List<Map<String, Double>> path = new ArrayList<>();
        for (JsonElement point : points) {
            Map<String, Double> latLng = new LinkedHashMap<>();
            latLng.put("lat", point.getAsJsonObject().get("latitude").getAsDouble());
            latLng.put("lng", point.getAsJsonObject().get("longitude").getAsDouble());
            path.add(latLng);
        }
        return path;
    }
}
