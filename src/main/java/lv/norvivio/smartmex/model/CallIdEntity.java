package lv.norvivio.smartmex.model;

import jackson.JsonIgnoreProperties;
import jackson.JsonProperty;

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
