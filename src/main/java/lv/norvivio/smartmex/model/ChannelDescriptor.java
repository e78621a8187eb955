/*
 * Jackson-mapped pair of strings, context and descriptor, read from a JSON object with unknown
 * fields ignored; ContactChannel keeps a list of these as its data.
 */
package lv.norvivio.smartmex.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChannelDescriptor implements Serializable {
    @JsonProperty("context")
    private String context;
    @JsonProperty("descriptor")
    private String descriptor;

    public String getContext() {
        return context;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
