/*
 * Mutable holder for one bus's state as filled in from its MQTT messages. The location is a
 * LatLng, and every other detail (route, direction, trip, break, speed) is kept as the string it
 * arrived as, so callers do any parsing. Every field is null until its setter is called. The route
 * name is exposed only through getMarkerTitle, which ties it to how bus markers are labelled on
 * the map.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;

/**
 * A running bus, as its MQTT messages describe it.
 */
public class BusInfo {
    /**
     * Identifier of the bus, as given by the caller.
     */
    private String id;
    /**
     * Null until setLocation; this is the point where the bus marker is placed.
     */
    private LatLng location;
    private String routeName;
    private String alertType;
    private String onPathLocation;
    private String msisdn;
    private String direction;
    private String distanceToOpposite;
    private String tripStarted;
    /**
     * Stored as the received string, unparsed.
     */
    private String breakClientTime;
    private String breakType;
    /**
     * No setter exists for this field, so it stays null for every instance.
     */
    private String speed;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    /**
     * Bus markers are titled with the route's name.
     */
    public String getMarkerTitle() {
        // Buses on the same route share this title, so it cannot tell them apart.
        return routeName;
    }

    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    public String getOnPathLocation() {
        return onPathLocation;
    }

    public void setOnPathLocation(String onPathLocation) {
        this.onPathLocation = onPathLocation;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setDistanceToOpposite(String distanceToOpposite) {
        this.distanceToOpposite = distanceToOpposite;
    }

    public void setTripStarted(String tripStarted) {
        this.tripStarted = tripStarted;
    }

    public String getBreakClientTime() {
        return breakClientTime;
    }

    public void setBreakClientTime(String breakClientTime) {
        this.breakClientTime = breakClientTime;
    }

    public String getBreakType() {
        return breakType;
    }

    public void setBreakType(String breakType) {
        this.breakType = breakType;
    }

    /**
     * No message carries the speed: null, which the home screen reads as 0.
     */
    public String getSpeed() {
        return speed;
    }
}
