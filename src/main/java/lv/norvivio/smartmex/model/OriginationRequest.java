/*
 * Holds a single destination string bound from JSON by Jackson; it has no setter and shows that
 * string in toString.
 */
package lv.norvivio.smartmex.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OriginationRequest {
    @JsonProperty("destination")
    private String destination;

    public String getDestination() {
        return destination;
    }

    @Override
    public String toString() {
        return "OriginationRequest{" + "destination='" + destination + '\'' + '}';
    }
}
