/*
 * Jackson target that reads only the callID number from a JSON object, ignores every other field,
 * and exposes it read-only.
 */
package lv.norvivio.smartmex.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CallIdEntity {

    @JsonProperty("callID")
    private long callId;

    public CallIdEntity() {

    }

    public long getCallId() {
        return this.callId;
    }
}
