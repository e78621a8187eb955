package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.io.FileText;
import lv.norvivio.smartmex.AppHost;
import lv.norvivio.smartmex.model.ObjectCache;
import lv.norvivio.smartmex.model.UserSettings;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final AppHost host = new AppHost();
    /**
     * This is the file name Flutter's shared preferences use; its keys carry the "flutter."
     * prefix.
     */
    private final SharedPreferences flutter =
            host.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

    @Test
    public void appPreferencesReadWhatFlutterStoredAndForgetItOnClearAll() {
        // A UUID alone does not make the user registered.
        flutter.edit().putString("flutter.UUID", "uuid-1").commit();
        AppPreferences preferences = AppPreferences.getInstance(host.app);
        assertFalse(preferences.isRegistered());

        host.signIn(42, "uuid-1", "+37167000042");
        // The JSON keys map to the UserSettings getters checked below.
        flutter.edit().putString("flutter.APP_SETTINGS",
                "{\"ringtone\":3,\"pickupOnlyOnCompanyCall\":true,\"api_auto_dial\":true}").commit();
        assertTrue(preferences.isRegistered());
        assertEquals(42, preferences.refreshUserId());
        assertEquals("+37167000042", preferences.refreshUserNumber());
        UserSettings settings = preferences.reloadAppSettings();
        assertEquals(3, settings.getRingtone());
        assertTrue(settings.isPickupOnlyOnCompanyCall());
        assertTrue(settings.isApiAutoDial());

        preferences.setVoicemailUnreadIds(Arrays.asList("7", "8"));
        // The list is stored after a fixed prefix that the assertion checks; the rest is the
        // encoded list.
        assertTrue(flutter.getString("flutter.voicemail_unread_ids", "")
                .startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"));
        assertEquals(Arrays.asList("7", "8"), preferences.getVoicemailUnreadIds());

        // Empties the whole Flutter file, so settings fall back to their defaults, such as
        // ringtone 1.
        preferences.clearAll();
        assertTrue(flutter.getAll().isEmpty());
        assertFalse(preferences.isRegistered());
        assertEquals(1, preferences.reloadAppSettings().getRingtone());
        assertTrue(preferences.getVoicemailUnreadIds().isEmpty());
    }

    @Test
    public void objectsRepositoryExpiresRemovesAndReadsEntriesBackFromTheirFiles() {
        ObjectsRepository.init(host.app);
        ObjectsRepository repository = ObjectsRepository.getInstance();
        repository.put("contacts", "list");
        // A max age of 0 treats any entry as expired.
        assertEquals("list", repository.get("contacts", ObjectsRepository.ONE_HOUR));
        assertNull(repository.get("contacts", 0));
        // A fresh instance reads the entry back from its file.
        assertEquals("list", new ObjectsRepository(host.app).get("contacts", ObjectsRepository.NEVER_EXPIRE));
        assertNull(new ObjectsRepository(host.app).get("contacts", 0));

        ObjectCache<String> cache = new ObjectCache<>();
        // The stored key joins scope and id with "_", giving "history_item_42".
        cache.putScoped("history_item", "42", "voicemail");
        assertEquals("voicemail", cache.get("history_item_42"));

        repository.remove("contacts");
        assertNull(repository.get("contacts", ObjectsRepository.NEVER_EXPIRE));
        // Remove deletes the file too, so a fresh instance finds nothing.
        assertNull(new ObjectsRepository(host.app).get("contacts", ObjectsRepository.NEVER_EXPIRE));
    }

    @Test
    public void fileLoggerWritesNewestFirstOnlyWhenDebugIsEnabled() {
        File log = new File(host.app.getApplicationInfo().dataDir + "/app_flutter", "smartmex.log");
        // The logger needs this directory to exist.
        log.getParentFile().mkdirs(); // Flutter's documents directory
        FileLogger logger = FileLogger.getInstance();
        logger.log(host.app, 5, "WampService", "not kept");
        // With IS_DEBUG_ENABLED unset, nothing is written.
        assertFalse(log.exists());

        flutter.edit().putBoolean("flutter.IS_DEBUG_ENABLED", true).commit();
        logger.log(host.app, 5, "WampService", "first");
        logger.log(host.app, 6, "WampService", "second");
        // Entries are separated by a blank line, newest first.
        String[] entries = FileText.readText(log).split("\n\n");
        assertEquals(2, entries.length);
        assertTrue(entries[0], entries[0].endsWith("(6) - WampService::second"));
        assertTrue(entries[1], entries[1].endsWith("(5) - WampService::first"));
    }
}
