/*
 * Starts WampService through AppHost before launching MainActivity, so the activity's bindService
 * reaches the service instance the host registered. The test then checks that the activity asked
 * the system to start WampService, holds that same instance once bound, and attached its plugins
 * to the Flutter engine.
 */
package lv.norvivio.smartmex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.FlutterEngine;
import lv.norvivio.smartmex.services.WampService;
import plugins.BatteryAccountPlugin;
import plugins.OverlayBubblePlugin;
import plugins.PhoneContactsPlugin;
import plugins.WampPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchStartsAndBindsWampServiceAndAttachesThePlugins() {
        AppHost host = new AppHost();
        WampService service = host.startWampService();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();

        // The host already consumed nothing here, so this is the activity's own start request.
        assertEquals(WampService.class.getName(),
                shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.bound);
        // The same object the host created, since AppHost registered that service's binder for
        // bindService.
        assertSame(service, activity.wampService);
        FlutterEngine engine = activity.getFlutterEngine();
        assertTrue(engine.getPlugins().has(OverlayBubblePlugin.class));
        assertTrue(engine.getPlugins().has(BatteryAccountPlugin.class));
        assertTrue(engine.getPlugins().has(WampPlugin.class));
        assertTrue(engine.getPlugins().has(PhoneContactsPlugin.class));
    }
}
