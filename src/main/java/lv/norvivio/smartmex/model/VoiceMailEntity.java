/*
 * Voicemail record that Jackson binds from JSON and ObjectBox stores as an entity.
 * VoiceMailEntityCursor reads its values through toMap and writes the assigned database key back
 * into id.
 */
package lv.norvivio.smartmex.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.objectbox.annotation.Entity;

import java.io.Serializable;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
public class VoiceMailEntity implements Serializable {
    @JsonProperty("sender")
    private String sender;
    @JsonProperty("length")
    private int length;
    @JsonProperty("callStarted")
    private long callStarted;
    @JsonProperty("messageURL")
    private String messageURL;
    @JsonProperty("voicemailHistoryItemID")
    protected int voicemailHistoryItemID;

    /**
     * ObjectBox key, package-visible so the cursor and IdGetter can read and set it directly; it
     * has no JSON mapping.
     */
    long id;
    public String getSender() {
        return sender;
    }

    public int getVoicemailHistoryItemID() {
        return voicemailHistoryItemID;
    }

    /**
     * Keep the keys spelled exactly as they are, because VoiceMailEntityCursor.put looks up
     * messageURL, callStarted and length by these strings and casts them to String, long and int.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("sender", sender);
        result.put("length", length);
        result.put("callStarted", callStarted);
        result.put("messageURL", messageURL);
        result.put("voicemailHistoryItemID", voicemailHistoryItemID);
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }
}
