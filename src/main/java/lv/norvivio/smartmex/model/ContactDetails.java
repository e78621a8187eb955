/*
 * Holds one contact read from JSON, with each field bound to the JSON key in its annotation and
 * unknown keys skipped. Contacts sort by first name and then by last name. Equality and hash code
 * go by contact id alone, so two contacts with the same id match in sets and maps even when their
 * names differ.
 */
package lv.norvivio.smartmex.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactDetails implements Serializable, Comparable<ContactDetails> {
    @JsonProperty("contactID")
    private int contactId;
    @JsonProperty("firstname")
    private String firstname;
    @JsonProperty("lastname")
    private String lastname;
    @JsonProperty("email")
    private String email;
    @JsonProperty("msisdn")
    private String msisdn;
    @JsonProperty("avatar")
    private String avatar;
    @JsonProperty("presenceStatus")
    private int presenceStatus;
    @JsonProperty("outboundMSISDN")
    private String outboundMsisdn;
    @JsonProperty("subscription_type")
    private String subscriptionType;

    @Override
    public int compareTo(ContactDetails o) {
        // Last names are compared only when first names tie. For "Ann Smith" against "Ann Brown"
        // the first names give 0, so the result takes the sign of "Smith" compared with "Brown",
        // which is positive. The names on this object must be non-null.
        int ret = firstname.compareTo(o.getFirstname());
        if (ret == 0) {
            ret = lastname.compareTo(o.getLastname());
        }
        return ret;
    }

    public int getContactId() {
        return contactId;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof  ContactDetails) {
            if (this.getContactId() == ((ContactDetails) obj).getContactId()) {
                return true;
            }
        }
        // When the ids differ, Object identity decides, so only a matching id or the same instance
        // counts as equal.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Using the id as the hash keeps contacts that are equal by id in the same bucket.
        return contactId;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getOutboundMsisdn() {
        return outboundMsisdn;
    }

    public int getPresenceStatus() {
        return presenceStatus;
    }

    public void setOutboundMsisdn(String outboundMsisdn) {
        this.outboundMsisdn = outboundMsisdn;
    }

    public void setPresenceStatus(int presenceStatus) {
        this.presenceStatus = presenceStatus;
    }

    @Override
    public String toString() {
        return "ContactEntity{" + "mContactId=" + contactId + ", mFirstName='" + firstname + '\'' + ", mLastName='" + lastname + '\'' + ", mEmail='" + email + '\'' +
                ", mNumber='" + msisdn + '\'' + ", mImage='" + avatar + '\'' + ", mPresenceStatus=" + presenceStatus +
                ", mOutboundMSISDN='" + outboundMsisdn + '\'' + ", subscription='" + subscriptionType + '\'' + '}';
    }
}
