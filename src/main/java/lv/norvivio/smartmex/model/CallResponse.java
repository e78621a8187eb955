/*
 * Holds one call's state as Jackson reads it from JSON, with unknown fields skipped. There are no
 * setters, so values arrive only through deserialization after the no-argument constructor runs.
 * isSameCall lets callers compare two snapshots of a call to tell whether it changed.
 */
package lv.norvivio.smartmex.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CallResponse implements Serializable {
    @JsonProperty("callID")
    private long callId;
    @JsonProperty("caller")
    private String caller;
    @JsonProperty("destination")
    private String destination;
    @JsonProperty("state")
    private int state;
    @JsonProperty("smartmexUser1")
    private int smartmexUser1;
    @JsonProperty("smartmexUser2")
    private int smartmexUser2;
    @JsonProperty("started")
    private long started;
    @JsonProperty("lastStateChange")
    private long lastStateChange;
    @JsonProperty("targetType")
    private String targetType;
    @JsonProperty("targetName")
    private String targetName;

    public CallResponse() {

    }

    /**
     * Two snapshots count as the same when call id, caller, destination and state all match. User
     * fields, timestamps and target fields are not compared, so a change only in lastStateChange
     * still returns true. A null caller or destination on this object, or a null anotherCall,
     * throws NullPointerException, while nulls on anotherCall's side just make equals return
     * false.
     */
    public boolean isSameCall(CallResponse anotherCall) {
        if(getCallId() != anotherCall.getCallId()) {
            return false;
        }
        if(!getCaller().equals(anotherCall.getCaller())) {
            return false;
        }
        if(!getDestination().equals(anotherCall.getDestination())) {
            return false;
        }
        if (getState() != anotherCall.getState()) {
            return false;
        }
        return true;
    }

    public long getCallId() {
        return callId;
    }

    public String getCaller() {
        return caller;
    }

    public String getDestination() {
        return destination;
    }

    public int getSmartmexUser1()
    {
        return smartmexUser1;
    }

    public int getState()
    {
        return state;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getTargetType() {
        return targetType;
    }

    @Override
    public String toString() {
        // Prints every field, with state labelled as mState.
        return "CallResponse{" + "callId=" + callId + ", caller='" + caller + '\'' + ", destination='" + destination + '\'' + ", mState=" + state +
                ", smartmexUser1=" + smartmexUser1 + ", smartmexUser2=" + smartmexUser2 + ", started=" + started +
                ", lastStateChange=" + lastStateChange + ", targetType=" + targetType + ", targetName=" + targetName + '}';
    }
}
