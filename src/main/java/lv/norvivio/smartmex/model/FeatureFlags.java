/*
 * Three on/off switches that Jackson reads from JSON, mapped from the keys enableATX, enableBTX
 * and enableADHOCREC.
 */
package lv.norvivio.smartmex.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FeatureFlags implements Serializable {
    /**
     * Each flag starts as false, so a flag missing from the JSON stays disabled, because Jackson
     * leaves fields it does not see at their initial value.
     */
    @JsonProperty("enableATX")
    private boolean atxEnabled = false;
    @JsonProperty("enableBTX")
    private boolean btxEnabled = false;
    @JsonProperty("enableADHOCREC")
    private boolean adhocRecEnabled = false;

    public boolean isAdhocRecEnabled() {
        return adhocRecEnabled;
    }

    public boolean isAtxEnabled() {
        return atxEnabled;
    }

    public boolean isBtxEnabled() {
        return btxEnabled;
    }
}
