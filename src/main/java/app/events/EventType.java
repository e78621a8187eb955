/*
 * Pairs each event kind with a fixed dotted name string, and turns an incoming name back into its
 * constant by exact string match; constants never change, so the lookup needs no setup or call
 * order.
 */
package app.events;

public enum EventType {
    /**
     * The string in parentheses is stored unchanged and is what getEventName returns for this
     * constant.
     */
    CALL_NEW("com.norvivio.smartmex.events.call.new"),
    CALL_UPDATED("com.norvivio.smartmex.events.call.updated"),
    CALL_COMPLETED("com.norvivio.smartmex.events.call.completed"),
    FAX_NEW("com.norvivio.smartmex.events.fax.new"),
    FAX_ARCHIVED("com.norvivio.smartmex.events.fax.archived"),
    CALL_PICKUP_NEW("com.norvivio.smartmex.events.call.pickup.new"),
    CALL_PICKUP_COMPLETED("com.norvivio.smartmex.events.call.pickup.completed"),
    CALL_PICKUP_FAILED("com.norvivio.smartmex.events.call.pickup.failed"),
    CONTACT_NEW("com.norvivio.smartmex.events.contacts.contact.new"),
    CONTACT_UPDATED("com.norvivio.smartmex.events.contacts.contact.updated"),
    CONTACT_DELETED("com.norvivio.smartmex.events.contacts.contact.deleted"),
    CONTACT_PRESENCE_UPDATED("com.norvivio.smartmex.events.contacts.presence.updated"),
    CONTACT_HISTORY_NEW("com.norvivio.smartmex.events.contacts.history.new"),
    VOICEMAIL_NEW("com.norvivio.smartmex.events.voicemail.new"),
    VOICEMAIL_ARCHIVED("com.norvivio.smartmex.events.voicemail.archived"),
    RECORDING_NEW("com.norvivio.smartmex.events.recording.new"),
    RECORDING_ARCHIVED("com.norvivio.smartmex.events.recording.archived"),
    OUTBOUND_LIST_UPDATED("com.norvivio.smartmex.events.user.settings.callerid_list.updated"),
    GROUPS_UPDATED("com.norvivio.smartmex.events.groups.updated"),
    AVAILABLE_FUNCTIONS_UPDATED("com.norvivio.smartmex.events.user_settings.available_functions.updated"),
    ORIGINATION_REQUEST("com.norvivio.smartmex.events.origination.request"),
    TRANSFER_NEW("com.norvivio.smartmex.events.call.transfer.new"),
    TRANSFER_UPDATED("com.norvivio.smartmex.events.call.transfer.updated"),
    TRANSFER_COMPLETED("com.norvivio.smartmex.events.call.transfer.completed"),
    TRANSFER_FAILED("com.norvivio.smartmex.events.call.transfer.failed"),
    TRANSFER_CANCELED("com.norvivio.smartmex.events.call.transfer.canceled"),
    LOST_CALL_NEW("com.norvivio.smartmex.events.live.lost_call.new"),
    LOST_CALL_REMOVE("com.norvivio.smartmex.events.live.lost_call.remove");

    /**
     * Set once in the constructor; the listed strings are all distinct, so a lookup matches at
     * most one constant.
     */
    private final String eventName;

    EventType(String eventName) {
        this.eventName = eventName;
    }

    /**
     * Scans every constant in declaration order and compares with equals, so matching is exact and
     * case-sensitive; a null argument matches nothing, because equals(null) is false, and falls
     * through to the null return.
     */
    public static EventType fromEventName(String eventName) {
        for (EventType type : values()) {
            if (type.getEventName().equals(eventName)) {
                return type;
            }
        }
        // Reached for any name not listed in full; for example, "call.new" without its leading
        // prefix matches nothing, so callers must handle null.
        return null;
    }

    public String getEventName() {
        return eventName;
    }
}
