/*
 * Immutable, Serializable bundle of the values a reminder request needs: its target URL, plus
 * identifiers and index lists kept as strings. Because every field is a String, Java serialization
 * needs no extra code, and an instance can be put in an Intent or Bundle as a Serializable extra.
 */
package unnamed;

import java.io.Serializable;

/**
 * A bus-stop reminder for the reminder service to send to its URL.
 */
public class ReminderData implements Serializable {
    private final String url;
    private final String msisdn;
    private final String tripId;
    /**
     * Kept as preformatted strings; this class neither parses nor checks them.
     */
    private final String approachingIndexes;
    private final String crossedIndexes;
    /**
     * Stored exactly as the caller formatted it.
     */
    private final String clientTime;
    private final String tenantId;

    public ReminderData(String url, String msisdn, String tripId, String approachingIndexes, String crossedIndexes,
                        String clientTime, String tenantId) {
        this.url = url;
        this.msisdn = msisdn;
        this.tripId = tripId;
        this.approachingIndexes = approachingIndexes;
        this.crossedIndexes = crossedIndexes;
        this.clientTime = clientTime;
        this.tenantId = tenantId;
    }

    public String getUrl() {
        return url;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getTripId() {
        return tripId;
    }

    public String getApproachingIndexes() {
        return approachingIndexes;
    }

    public String getCrossedIndexes() {
        return crossedIndexes;
    }

    public String getClientTime() {
        return clientTime;
    }

    public String getTenantId() {
        return tenantId;
    }
}
