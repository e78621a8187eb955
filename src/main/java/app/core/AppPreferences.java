/*
 * Keeps a process-wide cached view of user and app state held in the shared-preferences file that
 * SharedPrefsStore manages. The constructor fills every field once through loadFields. After that,
 * the refresh and getter methods re-read single keys from the store and overwrite the cached
 * field, so values written through other paths are picked up. Setters write to the store first and
 * then mirror the value into the field. Most methods are synchronized on the single instance,
 * which getInstance creates lazily from the first context it receives.
 */
package app.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import lv.norvivio.smartmex.model.UserSettings;

public class AppPreferences extends SharedPrefsStore {

    /**
     * The single shared instance, assigned both by getInstance and by the constructor itself.
     */
    private static AppPreferences instance;

    private String uuid;
    private int userId;
    /**
     * Holds whatever getObject parsed from the stored JSON; Jackson turns a JSON array of small
     * whole numbers into an ArrayList of Integer, which this cast relies on, and the field is null
     * when the key is absent.
     */
    private ArrayList<Integer> favourites;
    private UserSettings appSettings;
    private String subscriptionType;
    private String userNumber;
    private boolean restarted;
    private List<String> voicemailUnreadIds;
    private List<String> lostCallsUnreadIds;
    private List<String> callRecordsUnreadIds;
    private boolean isDebugEnabled;

    private AppPreferences(Context context) {
        super(context);
        loadFields();

        AppPreferences.instance = this;
    }

    private void loadFields() {
        this.uuid = this.getString("flutter.UUID");
        this.userNumber = this.getString("flutter.USER_NUMBER");
        // -1 marks a missing user id; isRegisteredWithUserId treats anything not above zero as
        // unregistered.
        this.userId = this.getInt("flutter.USER_ID", -1);
        this.favourites = (ArrayList<Integer>) this.getObject("flutter.FAVOURITES");
        // A stored JSON object arrives from getObject as a LinkedHashMap, which UserSettings is
        // built from; a missing or unparsable value gives default settings instead of null.
        this.appSettings = this.getObject("flutter.APP_SETTINGS") != null
                ? new UserSettings((LinkedHashMap)this.getObject("flutter.APP_SETTINGS"))
                : new UserSettings();
        this.subscriptionType = this.getString("flutter.SUBSCRIPTION_TYPE");
        this.restarted = this.getBoolean("flutter.RESTARTED", false);
        // An absent or undecodable list becomes an empty list, so callers can iterate without null
        // checks.
        this.voicemailUnreadIds = this.getStringList("flutter.voicemail_unread_ids") != null ? this.getStringList("flutter.voicemail_unread_ids") : new ArrayList();
        this.callRecordsUnreadIds = this.getStringList("flutter.callrecords_unread_ids") != null ? this.getStringList("flutter.callrecords_unread_ids") : new ArrayList();
        this.lostCallsUnreadIds = this.getStringList("flutter.lost_calls_unread_ids") != null ? this.getStringList("flutter.lost_calls_unread_ids") : new ArrayList();
        this.isDebugEnabled = this.getBoolean("flutter.IS_DEBUG_ENABLED", false);
    }

    /**
     * Synchronized so two threads cannot both build an instance; any context passed after the
     * instance exists is ignored.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (AppPreferences.instance == null) {
            AppPreferences.instance = new AppPreferences(context);
        }

        return AppPreferences.instance;
    }


    /**
     * Re-reads both the user id and the UUID from storage before deciding.
     */
    public synchronized boolean isRegistered() {
        return this.isRegisteredWithUserId(refreshUserId());
    }

    public synchronized boolean isRegisteredWithUserId(int userId) {
        this.uuid = this.getString("flutter.UUID");
        // Clamps any value below -1 up to -1; for example -5 becomes -1 and 7 stays 7.
        this.userId = Math.max(userId, -1);
        // Registration needs a non-null, non-empty UUID and a positive user id, so a stored id of
        // 0 counts as not registered.
        return this.uuid != null && !this.uuid.isEmpty() && this.userId > 0;
    }


    public synchronized void setOutboundNumber(String value) {
        this.setString("flutter.OUTBOUND_NUMBER", value);
    }

    public void setRestarted(boolean b) {
        setBoolean("flutter.RESTARTED", b);
        this.restarted = b;
    }

  /**
   * Writes to storage before updating the field; a later getLostCallsUnreadIds deserializes a new
   * list from storage instead of returning this list object.
   */
  public void setLostCallsUnreadIds(List<String> lostCallsUnreadIds){
        setStringList("flutter.lost_calls_unread_ids", lostCallsUnreadIds);
        this.lostCallsUnreadIds = lostCallsUnreadIds;
  }

  public void setVoicemailUnreadIds(List<String> voicemailUnreadIds) {
      setStringList("flutter.voicemail_unread_ids", voicemailUnreadIds);
      this.voicemailUnreadIds = voicemailUnreadIds;
  }

  /**
   * Clears every stored key in the shared file, then resets the cached fields; userId goes back to
   * -1 to match the unregistered default.
   */
  @Override
  public void clearAll(){
        super.clearAll();
        this.uuid = null;
        this.userId = -1;
        this.favourites = null;
        this.appSettings = null;
        this.subscriptionType = null;
        this.restarted = false;
        this.userNumber = null;
        this.voicemailUnreadIds = null;
        this.callRecordsUnreadIds = null;
        this.lostCallsUnreadIds = null;
  }

  /**
   * Rebuilds the settings from storage on every call, falling back to defaults the same way
   * loadFields does.
   */
  public synchronized UserSettings reloadAppSettings() {
      this.appSettings = this.getObject("flutter.APP_SETTINGS") != null
              ? new UserSettings((LinkedHashMap)this.getObject("flutter.APP_SETTINGS"))
              : new UserSettings();

      return this.appSettings;
  }

  public synchronized boolean refreshDebugEnabled() {
        this.isDebugEnabled = this.getBoolean("flutter.IS_DEBUG_ENABLED", false);

        return this.isDebugEnabled;
  }

  public synchronized boolean refreshRestarted() {
        this.restarted = this.getBoolean("flutter.RESTARTED", false);
        return this.restarted;
  }

  public synchronized String refreshSubscriptionType() {
        this.subscriptionType = this.getString("flutter.SUBSCRIPTION_TYPE");
        return this.subscriptionType;
  }

  public synchronized String refreshUuid() {
        this.uuid = this.getString("flutter.UUID");
        return this.uuid;
  }

  /**
   * Reads the stored list again on each call and returns a new empty list when nothing is stored.
   */
  public synchronized List<String> getLostCallsUnreadIds() {
        this.lostCallsUnreadIds = this.getStringList("flutter.lost_calls_unread_ids") != null ? this.getStringList("flutter.lost_calls_unread_ids") : new ArrayList();
        return this.lostCallsUnreadIds;
  }

  public synchronized List<String> getVoicemailUnreadIds() {
      this.voicemailUnreadIds = this.getStringList("flutter.voicemail_unread_ids") != null ? this.getStringList("flutter.voicemail_unread_ids") : new ArrayList();
      return this.voicemailUnreadIds;
  }

  /**
   * Returns -1 when no user id is stored.
   */
  public synchronized int refreshUserId() {
        this.userId = this.getInt("flutter.USER_ID", -1);
        return this.userId;
  }

  public synchronized String refreshUserNumber() {
      this.userNumber = this.getString("flutter.USER_NUMBER");
      return this.userNumber;
  }

}
