/*
 * Presence state with a numeric id, a display name and a numeric status type bound by Jackson. It
 * has no ignoreUnknown annotation, so Jackson's own handling of extra fields applies.
 */
package lv.norvivio.smartmex.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class PresenceStatus implements Serializable {
    @JsonProperty("presenceStatusID")
    private int presenceStatusId;
    @JsonProperty("name")
    private String name;
    @JsonProperty("statusType")
    private int statusType;

    public String getName() {
        return name;
    }

    public int getPresenceStatusId() {
        return presenceStatusId;
    }

    public int getStatusType() {
        return statusType;
    }
}
