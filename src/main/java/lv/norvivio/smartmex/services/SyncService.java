/*
 * Exposes a sync adapter's binder to the system. The adapter is kept in a static field, so one
 * instance is shared by every service instance in the process.
 */
package lv.norvivio.smartmex.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import sync.SyncAdapter;

public class SyncService extends Service {

    private static SyncAdapter syncAdapter = null;

    @Override
    public IBinder onBind(Intent arg0) {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The null check means a recreated service reuses the existing adapter instead of building
        // a second one.
        if (syncAdapter == null) {
            syncAdapter = new SyncAdapter(getApplicationContext(), true);
        }
    }
}
