/*
 * Handles a request to place a call. originateCall pairs the request with the app preferences
 * fetched from the server. If CALL_PHONE is granted, it either dials the destination at once or
 * shows a notification for it, depending on the auto-dial setting. Nothing happens when the
 * settings are null or the permission is missing, and each emitted result is true.
 */
package app.events;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import lv.norvivio.smartmex.model.OriginationRequest;
import lv.norvivio.smartmex.model.UserSettings;
import lv.norvivio.smartmex.services.WampService;

import notification.NotificationUtils;
import rx.Observable;
import rx.functions.Func2;

public class OriginationMapper extends BaseMapper {

    public OriginationMapper(Context context, WampService service) {
        super(context, service);
    }

    /**
     * Asks the server for the app preferences as an Observable of UserSettings.
     */
    private Observable<UserSettings> fetchAppPreferences() {
        final WampService.RpcClient client = service.getRpcClient();
        return client.observeCall("com.norvivio.smartmex.userspace.settings.app_preferences.get",
                UserSettings.class, null);
    }

    /**
     * zipWith emits once both the request and the preferences are available; if fetching the
     * preferences fails, the error passes through and no call is placed.
     */
    public Observable<Boolean> originateCall(final OriginationRequest item) {
        return Observable.just(item).zipWith(fetchAppPreferences(),
                new Func2<OriginationRequest, UserSettings, Boolean>() {
                    @Override
                    public Boolean call(OriginationRequest item, UserSettings settings) {
                        if (settings != null && context.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            if (settings.isApiAutoDial()) {
                                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity
                                // from a context that is not an activity; the destination goes
                                // into the tel: URI unchanged.
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse("tel:" + item.getDestination()));
                                context.startActivity(intent);
                            } else {
                                NotificationUtils.showCallNotification(context, item.getDestination());
                            }
                        }
                        return true;
                    }
                });
    }
}
