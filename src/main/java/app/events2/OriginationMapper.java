package app.events2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import lv.norvivio.smartmex.model.OriginationRequest;
import lv.norvivio.smartmex.model.UserSettings;
import lv.norvivio.smartmex.services.WampService;

import notification.NotificationHelper;
import x8.g_2;

public class OriginationMapper extends BaseMapper {

    public OriginationMapper(Context context, WampService service) {
        super(context, service);
    }

    private t8.a_2<UserSettings> fetchAppPreferences() {
        final WampService.RpcClient client = service.getRpcClient();
        return client.observeCall("com.norvivio.smartmex.userspace.settings.app_preferences.get",
                UserSettings.class, null);
    }

    public t8.a_2<Boolean> originateCall(final OriginationRequest item) {
        return t8.a_2.o(item).G(fetchAppPreferences(),
                new g_2<OriginationRequest, UserSettings, Boolean>() {
                    @Override
                    public Boolean d(OriginationRequest item, UserSettings settings) {
                        if (settings != null && context.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            if (settings.isApiAutoDial()) {
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse("tel:" + item.getDestination()));
                                context.startActivity(intent);
                            } else {
                                NotificationHelper.showCallNotification(context, item.getDestination());
                            }
                        }
                        return true;
                    }
                });
    }
}
