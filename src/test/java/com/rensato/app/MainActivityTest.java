/*
 * Starts MainActivity from a launcher intent and talks to it over its method channels: the
 * battery-optimisation request, the audio picker, the install-referrer lookup and notification-tap
 * routes. Calls that open another screen stay unanswered until the test feeds back a result
 * through the shadow activity. The referrer lookup binds a service, so its answer comes only after
 * the main looper is idled. installPlayStore registers a store package and a referrer service
 * bound to a test binder, and the referrer tests call it before the activity starts.
 */
package com.rensato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * An explicit main/launcher intent aimed at MainActivity in the app's own package, as the home
     * screen would send it.
     */
    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication().getPackageName(), MainActivity.class.getName());
    }

    private static DartExecutor dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor();
    }

    @Test
    public void batteryRequestOpensTheSystemScreenAndRepliesTheStateItLeaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        DartExecutor dart = dart(activity);
        // The shadow PowerManager starts with the package not exempt, so the check answers false.
        assertEquals(false, dart.call(MainActivity.CHANNEL_BATTERY, "isIgnoringBatteryOptimizations", null).value);

        DartExecutor.Reply reply = dart.call(MainActivity.CHANNEL_BATTERY, "requestIgnoreBatteryOptimizations", null);
        ShadowActivity shadow = shadowOf(activity);
        Intent screen = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, screen.getAction());
        assertEquals("package:" + activity.getPackageName(), screen.getDataString());
        // The system screen was started for a result, so the reply waits until that result
        // returns.
        assertFalse(reply.done);

        PowerManager pm = activity.getSystemService(PowerManager.class);
        // The exemption is granted before the result comes back, so the reply is true because it
        // reports the state read when the screen returns.
        shadowOf(pm).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        shadow.receiveResult(screen, Activity.RESULT_OK, null);
        assertEquals(true, reply.value);
    }

    @Test
    public void audioPickerRepliesThePickedUri() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        DartExecutor.Reply reply = dart(activity).call(MainActivity.CHANNEL_AUDIO_PICKER, "pickAudio", null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("audio/*", picker.getType());

        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/audio%3A12");
        // The picked document's URI comes back in its string form.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked.toString(), reply.value);
    }

    @Test
    public void audioPickerRepliesNullWhenCancelled() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        DartExecutor.Reply reply = dart(activity).call(MainActivity.CHANNEL_AUDIO_PICKER, "pickAudio", null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled picker with no data still answers, with null.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(reply.done);
        assertNull(reply.value);
    }

    /** A Play Store whose install-referrer service binds to the given one. */
    private static ComponentName installPlayStore(IGetInstallReferrerService.Stub binder) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        play.setLongVersionCode(83_000_000);
        play.applicationInfo = new ApplicationInfo();
        play.applicationInfo.packageName = play.packageName;
        pm.installPackage(play);
        ComponentName service = new ComponentName(play.packageName,
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        // The service is found through its bind-action filter, and binding that component hands
        // back the given binder, so the activity's lookup reaches the test stub.
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, binder);
        return service;
    }

    @Test
    public void telemetryRepliesThePlayInstallReferrer() {
        // The stub's c returns the details bundle that the referrer lookup reads, under
        // install_referrer and install_begin_timestamp_seconds.
        installPlayStore(new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=masjid_poster");
                details.putLong("install_begin_timestamp_seconds", 1_700_000_000L);
                return details;
            }
        });

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        DartExecutor.Reply reply = dart(activity).call(MainActivity.CHANNEL_TELEMETRY, "fetchPlayInstallReferrer", null);
        // Idling delivers the bound-service connection on the main looper, after which the lookup
        // answers.
        shadowOf(Looper.getMainLooper()).idle();

        Map<?, ?> details = (Map<?, ?>) reply.value;
        assertEquals("utm_source=masjid_poster", details.get("installReferrer"));
        // The bundle's keys come back renamed in camel case, with the timestamp kept as a Long.
        assertEquals(1_700_000_000L, details.get("installBeginTimestampSeconds"));
    }

    @Test
    public void telemetryRepliesNullWhenTheReferrerServiceDisconnects() {
        ComponentName service = installPlayStore(new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                return new Bundle();
            }
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        DartExecutor.Reply reply = dart(activity).call(MainActivity.CHANNEL_TELEMETRY, "fetchPlayInstallReferrer", null);
        // The connection drops before the service is connected.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(service);
        // The disconnect alone settles the reply with null, before any idle.
        assertTrue(reply.done);
        assertNull(reply.value);
        // Runs what is still queued, including the pending connection, after the reply is already
        // settled; an exception thrown there would fail the test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void telemetryRepliesNullWithoutThePlayStore() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        DartExecutor.Reply reply = dart(activity).call(MainActivity.CHANNEL_TELEMETRY, "fetchPlayInstallReferrer", null);
        // With no store package installed nothing resolves for binding, and the reply settles to
        // null once the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reply.done);
        assertNull(reply.value);
    }

    @Test
    public void pushTapRouteReachesDartOnCreateAndOnNewIntent() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                launcherIntent().putExtra("notification_route", "{\"route\":\"/adhkar\"}")).setup();
        DartExecutor dart = dart(controller.get());
        // A second intent to the running activity carries a plain route rather than JSON, and
        // onNewIntent must forward it too.
        controller.newIntent(new Intent(controller.get(), MainActivity.class)
                .putExtra("notification_route", "/prayer"));

        // Exactly two messages went to Dart, in arrival order: the route from the launch intent,
        // then the one from the new intent, each passed as its raw string.
        assertEquals(2, dart.sent().size());
        assertEquals(MainActivity.CHANNEL_PUSH, dart.sent().get(0).channel);
        assertEquals("onNotificationTap", dart.sent().get(0).call.method);
        assertEquals("{\"route\":\"/adhkar\"}", dart.sent().get(0).call.arguments);
        assertEquals("/prayer", dart.sent().get(1).call.arguments);
    }
}
