/*
 * User preferences built either by Jackson from JSON or from a LinkedHashMap of key names to
 * already-typed values.
 */
package lv.norvivio.smartmex.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.LinkedHashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserSettings implements Serializable {
    /**
     * These defaults, ringtone 1 and both flags false, apply when Jackson finds no value for a
     * field.
     */
    @JsonProperty("ringtone")
    private int ringtone = 1;
    @JsonProperty("pickupOnlyOnCompanyCall")
    private boolean pickupOnlyOnCompanyCall = false;
    @JsonProperty("api_auto_dial")
    private boolean apiAutoDial = false;

    public UserSettings() {}

    /**
     * Resets ringtone to 0 rather than the field default of 1, then copies each key only when it
     * is present and non-null. The values must already be Integer or Boolean, because the casts
     * throw ClassCastException otherwise; for example, a Long ringtone fails.
     */
    public UserSettings(LinkedHashMap<String, Object> settings) {
        ringtone = 0;
        if (settings.get("ringtone") != null) {
            ringtone = (int) settings.get("ringtone");
        }
        if (settings.get("pickupOnlyOnCompanyCall") != null) {
            pickupOnlyOnCompanyCall = (boolean) settings.get("pickupOnlyOnCompanyCall");
        }
        if (settings.get("api_auto_dial") != null) {
            apiAutoDial = (boolean) settings.get("api_auto_dial");
        }
    }

    public int getRingtone() {
        return ringtone;
    }

    public boolean isApiAutoDial() {
        return apiAutoDial;
    }

    public boolean isPickupOnlyOnCompanyCall() {
        return pickupOnlyOnCompanyCall;
    }
}
