/*
 * Maps a presence status id to a display color and a localized label, using a list of
 * PresenceStatus entries. The color depends on the matching entry's status type, and the label
 * depends on its name. Both fall back to default resources when the list is null or nothing
 * matches.
 */
package app.core;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;

import kz.tele2.smartmex.R;

import lv.norvivio.smartmex.model.PresenceStatus;

public class PresenceUtils {
    public PresenceUtils() {
    }

    /**
     * Status type 1 gives green, 2 red and 3 yellow; -1 from a failed lookup, or any other type,
     * gives the default color.
     */
    public static int getPresenceColor(Context context, int presenceId, ArrayList<PresenceStatus> presenceStatuses) {
        if (presenceStatuses != null) {
            int presenceType = findPresenceStatus(presenceId, presenceStatuses);
            switch(presenceType) {
                case 1:
                    return ContextCompat.getColor(context, R.color.presence_green);
                case 2:
                    return ContextCompat.getColor(context, R.color.presence_red);
                case 3:
                    return ContextCompat.getColor(context, R.color.presence_yellow);
            }
        }

        return ContextCompat.getColor(context, R.color.default_presence_color);
    }

    /**
     * Returns the status type of the first entry whose id matches, or -1 for a null list or no
     * match.
     */
    public static int findPresenceStatus(int id, ArrayList<PresenceStatus> presenceStatuses) {
        if (presenceStatuses == null) {
            return -1;
        } else {
            Iterator<PresenceStatus> iterator = presenceStatuses.iterator();

            PresenceStatus presenceStatus;
            // The loop ends either by returning -1 when entries run out or by falling through with
            // the matching entry.
            do {
                if (!iterator.hasNext()) {
                    return -1;
                }

                presenceStatus = iterator.next();
            } while(presenceStatus.getPresenceStatusId() != id);

            return presenceStatus.getStatusType();
        }
    }

    /**
     * Matches exact, case-sensitive English status names; any other name gives the default label.
     */
    private static int presenceTypeToStringRes(String type) {
        switch(type) {
            case "Available":
                return R.string.presence_available;
            case "On call":
                return R.string.presence_on_call;
            case "DND":
                return R.string.presence_dnd;
            case "Out of office":
                return R.string.presence_out_of_office;
            case "Not available":
                return R.string.presence_not_available;
            case "Ringing":
                return R.string.presence_ringing;
            case "In a meeting":
                return R.string.presence_in_a_meeting;
            default:
                return R.string.default_presence_type;
        }
    }

    /**
     * Returns null only when context is null.
     */
    public static String getPresenceText(Context context, int presenceId, ArrayList<PresenceStatus> presenceStatuses) {
        if (context != null) {
            int textRes = R.string.default_presence_type;
            if (presenceStatuses != null) {
                Iterator<PresenceStatus> iterator = presenceStatuses.iterator();

                // The scan does not stop at a match, so with duplicate ids the last matching entry
                // sets the label, while findPresenceStatus uses the first.
                while(iterator.hasNext()) {
                    PresenceStatus presenceStatus = iterator.next();
                    if (presenceStatus.getPresenceStatusId() == presenceId) {
                        textRes = presenceTypeToStringRes(presenceStatus.getName());
                    }
                }
            }

            return context.getResources().getString(textRes);
        } else {
            return null;
        }
    }
}
