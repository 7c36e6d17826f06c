/*
 * Singleton that turns the RoutePoints JSON into nested lists, keeping the order of paths and
 * points. Coordinates stay strings for the caller to parse. Any missing key or wrong type throws
 * JSONException, so one bad point fails the whole parse.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the control desk's RoutePoints, {"paths": [[{"lat": .., "lng": ..}, ..], ..]}: one list
 * per path, each point a map with "lat" and "lng".
 */
public class RoutePointsParser {
    private static final RoutePointsParser instance = new RoutePointsParser();

    public static RoutePointsParser getInstance() {
        return instance;
    }

    public List<List<HashMap<String, String>>> parse(JSONObject routePoints) throws JSONException {
        // An empty "paths" array yields an empty list, and an empty inner array yields an empty
        // path.
        List<List<HashMap<String, String>>> paths = new ArrayList<>();
        JSONArray pathsArray = routePoints.getJSONArray("paths");
        for (int i = 0; i < pathsArray.length(); i++) {
            JSONArray pointsArray = pathsArray.getJSONArray(i);
            List<HashMap<String, String>> path = new ArrayList<>();
            for (int j = 0; j < pointsArray.length(); j++) {
                JSONObject pointObject = pointsArray.getJSONObject(j);
                HashMap<String, String> point = new HashMap<>();
                // getString also accepts JSON numbers and converts them, so 12.9 becomes "12.9".
                point.put("lat", pointObject.getString("lat"));
                point.put("lng", pointObject.getString("lng"));
                path.add(point);
            }
            paths.add(path);
        }
        return paths;
    }
}
