/*
 * Contact record that Jackson reads from JSON, ignoring unknown fields. It holds a numeric id,
 * first and last name, a birthday kept as a raw string, and a nested list of ContactChannel
 * objects that each carry ChannelDescriptor entries.
 */
package lv.norvivio.smartmex.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactEntity implements Serializable {
    @JsonProperty("id")
    private int id;
    @JsonProperty("firstname")
    private String firstname;
    @JsonProperty("lastname")
    private String lastname;
    @JsonProperty("birthday")
    private String birthday;
    @JsonProperty("contactChannels")
    private ArrayList<ContactChannel> contactChannels;

    public String getBirthday() { return this.birthday;}

    public ArrayList<ContactChannel> getContactChannels() {
        return contactChannels;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    /**
     * Leaves out contactChannels, so only the scalar fields are printed; id has no getter and can
     * be seen only here.
     */
    @Override
    public String toString() {
        return "ContactEntity{" + "id=" + id + ", firstname='" + firstname + '\'' + ", lastname='" + lastname + '\'' + ", birthday='" + birthday + '\'' + '}';
    }
}
