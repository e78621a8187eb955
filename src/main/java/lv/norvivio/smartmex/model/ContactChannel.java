/*
 * Groups a channel type string with its list of ChannelDescriptor entries, filled by Jackson from
 * the type and data JSON fields; ContactEntity keeps a list of these for each contact.
 */
package lv.norvivio.smartmex.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactChannel implements Serializable {
    @JsonProperty("type")
    private String type;
    @JsonProperty("data")
    private ArrayList<ChannelDescriptor> data;

    public ArrayList<ChannelDescriptor> getData() {
        return data;
    }

    public String getType() {
        return type;
    }
}
