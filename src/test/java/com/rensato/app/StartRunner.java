/*
 * Launches the app's launcher activity under Robolectric, then reads a script file and plays each
 * non-blank, non-comment line as one step through play. After every step, settle drives the main
 * looper and hands on any activities and services the app started. Then report prints what changed
 * and writes PNGs under target/start, named by step: finished channel replies, messages to Dart,
 * new notifications, alarm changes, lock-screen wallpapers, overlay windows and widgets. The steps
 * share one activity controller, one Dart executor, the service controllers, the placed widgets
 * with their last drawn bytes, the pending replies and the set of armed alarms. launch must run
 * before the first step, because it sets launched and dart, which every step and every report
 * reads.
 */
package com.rensato.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start (README, "The start"): launches the app as the launcher does, then plays the Flutter side
 * and the home screen from a script, one step a line. Runs only when asked:
 * {@code mvn -q test -Dtest=StartRunner -Dstart.script=src/test/resources/start/example.txt}
 * (surefire's default patterns leave the name out, and without the property it returns at once).
 */
@RunWith(StartRunner.Host.class)
@Config(qualifiers = "xhdpi", shadows = {StartRunner.ExplicitBroadcasts.class, LockScreenShadow.class},
        instrumentedPackages = "com.rensato.app")
public class StartRunner {
    /**
     * Draws the widgets' PNGs with Robolectric's native graphics where its runtime has a library for the
     * machine (Linux x86-64, macOS); elsewhere (Linux Arm) the legacy graphics, which draw no pixels.
     */
    public static class Host extends RobolectricTestRunner {
        static {
            // Runs once when the runner class is initialised, before the constructor passes the
            // test class on to RobolectricTestRunner. An unset os.name gives an empty string, so
            // the check simply fails rather than throwing.
            String os = System.getProperty("os.name", "").toLowerCase();
            String arch = System.getProperty("os.arch", "");
            // NATIVE is chosen for any macOS machine and for an amd64 or x86_64 architecture on
            // any system. Any other case, such as aarch64 Linux, leaves the property unset, so
            // Robolectric's default applies.
            if (os.contains("mac") || arch.equals("amd64") || arch.equals("x86_64")) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
        }

        public Host(Class<?> testClass) throws org.junit.runners.model.InitializationError {
            super(testClass);
        }
    }

    /**
     * A broadcast that names its receiver reaches that receiver alone, as on a device (Robolectric
     * also hands it to every receiver whose filter has the action, e.g. each widget's APPWIDGET_UPDATE).
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ExplicitBroadcasts extends ShadowContextImpl {
        /**
         * Only explicit intents take the custom route. For those, a fresh receiver instance is
         * built and run on the main looper, in place of Robolectric's filter matching.
         */
        @Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            ComponentName c = intent.getComponent();
            // An implicit intent has no named receiver, so Robolectric's own delivery to matching
            // filters stays in charge.
            if (c == null) {
                super.sendBroadcast(intent);
                return;
            }
            // The copy is what the receiver sees, so changes the sender makes to its intent after
            // this call cannot reach it.
            Intent copy = new Intent(intent);
            // Posting, rather than calling at once, lets onReceive run after sendBroadcast has
            // returned, as on a device. broadcast() then idles the main looper so that the post
            // runs.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    // Each broadcast gets a new receiver object built with the class's no-argument
                    // constructor, just as the system builds one per delivery.
                    BroadcastReceiver r = (BroadcastReceiver) Class.forName(c.getClassName()).getDeclaredConstructor().newInstance();
                    // The create factory is not public, so it is looked up and unlocked by
                    // reflection.
                    java.lang.reflect.Method pending = ShadowBroadcastPendingResult.class.getDeclaredMethod(
                            "create", int.class, String.class, Bundle.class, boolean.class);
                    pending.setAccessible(true);
                    // Gives the receiver a pending result, so a goAsync call inside onReceive has
                    // one to hand out.
                    r.setPendingResult((BroadcastReceiver.PendingResult) pending.invoke(null, 0, null, null, false));
                    r.onReceive(RuntimeEnvironment.getApplication(), copy);
                } catch (ReflectiveOperationException e) {
                    // Reflection failures are wrapped unchecked so that the posted lambda can
                    // throw them.
                    throw new RuntimeException(e);
                }
            });
        }

        /**
         * An explicit intent sent with a permission goes the same way as one without, and the
         * permission is not checked.
         */
        @Implementation
        @Override
        protected void sendBroadcast(Intent intent, String receiverPermission) {
            if (intent.getComponent() == null) super.sendBroadcast(intent, receiverPermission);
            else sendBroadcast(intent);
        }
    }

    // A path relative to the working directory. Every saved PNG lands here.
    private static final File OUT = new File("target/start");
    // The SharedPreferences file that save writes to, under the keys the widget providers read.
    private static final String WIDGET_PREFS = "HomeWidgetPreferences";

    private Application app;
    private ActivityController<? extends Activity> launched;
    private DartExecutor dart;
    // How many entries of dart.sent() have already been printed, so report prints only the entries
    // added since.
    private int sentShown;
    // Counts the steps played. It becomes the two-digit prefix of every file saved during that
    // step, e.g. step 3 gives "03-reply.png".
    private int step;
    // Keyed by object identity: a Notification instance is printed once, and a fresh instance
    // posted for the same notification is printed again.
    private final IdentityHashMap<Notification, Boolean> notificationsShown = new IdentityHashMap<>();
    // One controller per service class name. A later start of the same class reuses the created
    // service, so onCreate runs only once.
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Placed widgets: id to provider class, in placing order; and what each last showed. */
    private final Map<Integer, Class<?>> widgets = new LinkedHashMap<>();
    // PNG bytes per widget id from the last report. An unchanged drawing is not printed or saved
    // again.
    private final Map<Integer, byte[]> drawn = new HashMap<>();
    // Used in report to draw each widget at its provider's minimum size in pixels.
    private final Map<Integer, AppWidgetProviderInfo> widgetInfo = new HashMap<>();
    // Widget ids are handed out from 1 upward and are never reused within a run.
    private int nextWidgetId = 1;
    /** MainActivity left with the home button; the screens it opened for a result, not answered yet. */
    private boolean away;
    private final List<Intent> screens = new ArrayList<>();
    /** Replies still to come, with the call they answer; alarms armed, as printed. */
    private final Map<DartExecutor.Reply, String> waiting = new LinkedHashMap<>();
    private final Set<String> alarms = new LinkedHashSet<>();
    /** Windows laid over other apps, and what each last showed; lock-screen wallpapers set (empty: cleared). */
    private final Map<View, byte[]> windows = new IdentityHashMap<>();
    // Numbers the window PNGs across the whole run, so two windows drawn in one step get distinct
    // files.
    private int windowCount;
    // Filled by the lock-screen callback and drained in report. An empty array marks a cleared
    // wallpaper.
    private final Queue<byte[]> lockScreens = new ConcurrentLinkedQueue<>();
    // The notification that tap-notification aims at: the last one newly reported.
    private Notification newest;

    @Test
    public void start() throws Exception {
        // Without the property the test returns at once and passes, doing nothing.
        String script = System.getProperty("start.script");
        if (script == null || script.isEmpty()) return;
        OUT.mkdirs();
        app = RuntimeEnvironment.getApplication();
        // A null bitmap means the wallpaper was cleared. It is queued as an empty array so report
        // can tell the two cases apart.
        LockScreenShadow.setOnLock(b -> lockScreens.add(b == null ? new byte[0] : png(b)));
        // The app's classes are instrumented (instrumentedPackages), so their System.currentTimeMillis
        // reads the looper's clock: set to the machine's time, it moves as the looper idles for time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // bindService reaches the app's declared service itself (its onBind), as the system binds it.
        System.setProperty("robolectric.bindRealServices", "true");
        // launch has to come before the loop, because every step uses the launched controller or
        // the Dart executor it sets.
        launch();
        // Reads the whole script as UTF-8 before any step runs.
        for (String line : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without counting as a step.
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The counter moves before the step runs, so files written while the step plays or
            // reports carry its number.
            step++;
            out("> " + line);
            try {
                play(line);
            } catch (ClassNotFoundException e) {
                out("  " + e.getMessage() + " is not in the build");
            } catch (Exception e) {
                out("  failed: " + e);
            }
            settle();
            report();
        }
        // After a home step the activity is already stopped, so only destroy remains. Otherwise
        // the usual pause and stop come first.
        if (!away) launched.pause().stop();
        launched.destroy();
        out("(app closed)");
        report();
    }

    // ---- the launcher ----

    private void launch() throws Exception {
        // Restricted to the app's own package, so only its launcher activity can match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // Fails the whole run, because no step can be played without a launched activity.
        if (found.isEmpty()) throw new IllegalStateException("no launcher activity in the manifest");
        // When several activities match, the first one returned is launched.
        ActivityInfo info = found.get(0).activityInfo;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
        // Adds the component and the new-task flag the launcher would set, so the activity sees
        // the same intent as a tap on the launcher icon.
        main.setComponent(new ComponentName(info.packageName, info.name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup drives the activity through create, start, postCreate, resume and making it
        // visible.
        launched = Robolectric.buildActivity(cls, main).setup();
        // The launcher activity must be a FlutterActivity; otherwise this cast fails and the run
        // stops.
        dart = ((FlutterActivity) launched.get()).getFlutterEngine().getDartExecutor();
        out("launched " + info.name + "; channels: " + String.join(", ", dart.channels()));
        settle();
        report();
    }

    // ---- the steps ----

    private void play(String line) throws Exception {
        // Splits only at the first run of whitespace, so w[1] keeps the rest of the line whole,
        // e.g. "call ch m {}" gives "call" and "ch m {}".
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "save": {
                // A limit of 3 keeps spaces in the value: "save title string Good day" saves "Good
                // day" under title. A missing type throws, and the step is printed as failed.
                String[] a = rest.split("\\s+", 3);
                save(a[0], a[1], a.length > 2 ? a[2] : "");
                break;
            }
            case "call": {
                String[] a = rest.split("\\s+", 3);
                // The optional third part is JSON converted to the codec's types. Without it the
                // call carries null arguments.
                call(a[0], a[1], a.length > 2 ? json(a[2]) : null);
                break;
            }
            case "widget":
                widget(Class.forName(rest.trim()));
                break;
            case "tap": {
                // No limit here: the first word is the provider class, the second is the view id
                // name, and any further words are ignored.
                String[] a = rest.split("\\s+");
                tap(Class.forName(a[0]), a[1]);
                break;
            }
            case "broadcast": {
                String[] a = rest.split("\\s+", 3);
                // The order is receiver class, then action, then an optional JSON object of
                // extras. Extras that are not a JSON object fail the cast, and the step is printed
                // as failed.
                Intent intent = new Intent(a[1]).setClassName(app, a[0]);
                if (a.length > 2) putExtras(intent, (JSONObject) new JSONTokener(a[2]).nextValue());
                broadcast(intent);
                break;
            }
            case "service": {
                String[] a = rest.split("\\s+", 3);
                // The action is optional: "service com.rensato.app.X" starts X with a null action.
                Intent intent = new Intent(a.length > 1 ? a[1] : null).setClassName(app, a[0]);
                if (a.length > 2) putExtras(intent, (JSONObject) new JSONTokener(a[2]).nextValue());
                startService(intent);
                break;
            }
            case "answer": {
                String[] a = rest.split("\\s+");
                // matches tests the whole word, so "okay" is refused.
                if (!a[0].matches("ok|cancel")) throw new IllegalArgumentException("answer ok or cancel");
                // The optional URI becomes the data of the OK result.
                answer(a[0].equals("ok"), a.length > 1 ? Uri.parse(a[1]) : null);
                break;
            }
            case "grant":
                grant(rest.trim());
                break;
            case "location": {
                String[] a = rest.split("\\s+");
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(a[0]));
                fix.setLongitude(Double.parseDouble(a[1]));
                // A fixed 10 m accuracy, so a single simulated fix carries a plausible accuracy
                // value.
                fix.setAccuracy(10f);
                fix.setTime(SystemClock.uptimeMillis());  // the clock the app reads (see start())
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
                break;
            }
            case "home":
                // Repeated home steps stop the activity only once. The flag keeps pause and stop
                // from running twice in a row.
                if (!away) launched.pause().stop();
                away = true;
                break;
            case "return":
                // Restarts and resumes only an activity that a home step left. A return without
                // one just clears the flag.
                if (away) launched.restart().resume();
                away = false;
                break;
            case "wait":
                waitMinutes(Double.parseDouble(rest.trim()));
                break;
            case "tap-notification":
                tapNotification();
                break;
            default:
                // An unknown word is printed with the list of known steps. It does not count as a
                // failure.
                out("  unknown step (save, call, widget, tap, broadcast, service, answer, grant, location, home,"
                        + " return, wait, tap-notification)");
        }
    }

    /** The user's answer on the screen the app last opened for a result; OK on the overlay or battery screen grants it first. */
    private void answer(boolean ok, Uri uri) {
        // Moves every start-for-result that Robolectric has recorded into screens, so answers take
        // the most recent screen first. If the app opened A and then B, the first answer goes to B
        // and the next one to A.
        ShadowActivity activity = shadowOf(launched.get());
        for (ShadowActivity.IntentForResult f; (f = activity.getNextStartedActivityForResult()) != null; ) screens.add(f.intent);
        if (screens.isEmpty()) {
            out("  no screen is open for a result");
            return;
        }
        // An answered screen leaves the stack. A later answer with nothing left prints a notice
        // instead.
        Intent screen = screens.remove(screens.size() - 1);
        out("  " + (ok ? "OK" : "cancel") + " on " + describe(screen));
        // Granting happens before receiveResult, so the app's result handler already sees the
        // overlay permission or battery exemption when it checks.
        if (ok && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(screen.getAction())) ShadowSettings.setCanDrawOverlays(true);
        if (ok && Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(screen.getAction())) {
            shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        }
        // Cancel returns no data intent. OK with no URI returns an intent whose data is null.
        activity.receiveResult(screen, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                ok ? new Intent().setData(uri) : null);
    }

    /** The user allows a runtime permission the manifest asks for. */
    private void grant(String permission) throws Exception {
        // GET_PERMISSIONS fills requestedPermissions. It stays null when the manifest asks for
        // none, which the next check treats as not asked for.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions == null || !Arrays.asList(info.requestedPermissions).contains(permission)) {
            out("  " + permission + " is not asked for in the manifest");
            return;
        }
        // Only permissions listed in the manifest are granted. Others are printed and refused, as
        // on a device.
        shadowOf(app).grantPermissions(permission);
    }

    /**
     * The clock moves on: delayed work runs, and each alarm that falls due fires at its time (once a
     * step: one the app re-arms for the same time, as from a java.util date that stays on the
     * machine's clock, waits for the next step).
     */
    private void waitMinutes(double minutes) throws Exception {
        // The end point is on the elapsed-realtime clock the alarms use. Fractions work: 1.5
        // minutes gives 90000 ms.
        long end = SystemClock.elapsedRealtime() + Math.round(minutes * 60_000);
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        // Holds descriptions (time and target) of alarms fired in this wait, so one re-armed with
        // the same time and target is left for a later step.
        Set<String> fired = new HashSet<>();
        while (true) {
            ShadowAlarmManager.ScheduledAlarm next = null;
            for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
                // An alarm counts only if it falls due by the end and has not fired in this wait.
                if (a.triggerAtTime > end || fired.contains(describe(a))) continue;
                // Picks the earliest such alarm, so alarms fire in time order.
                if (next == null || a.triggerAtTime < next.triggerAtTime) next = a;
            }
            if (next == null) break;
            // Runs delayed work up to the alarm's time. max(0, …) covers an alarm already overdue,
            // which fires without moving the clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, next.triggerAtTime - SystemClock.elapsedRealtime())));
            // Work that ran while idling may have cancelled or replaced this alarm. If so, the
            // search starts again.
            if (!am.getScheduledAlarms().contains(next)) continue;
            fired.add(describe(next));
            // Taken out of the printed set, so report does not list a fired alarm as cancelled.
            alarms.remove(describe(next));
            out("  alarm fires: " + describe(next));
            // A broadcast alarm is cancelled, as a fired one-shot alarm leaves the schedule, and
            // its intent goes through broadcast(), so the manifest check and explicit delivery
            // apply. Other alarms fire through Robolectric.
            if (next.operation != null && shadowOf(next.operation).isBroadcast()) {
                app.getSystemService(AlarmManager.class).cancel(next.operation);
                broadcast(shadowOf(next.operation).getSavedIntent());
            } else {
                am.fireAlarm(next);
            }
            // Each firing is settled and reported on its own, so its effects print under the alarm
            // that caused them.
            settle();
            report();
        }
        // Finally moves the clock the rest of the way to the end, running any delayed work due by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, end - SystemClock.elapsedRealtime())));
    }

    /** The user taps the newest notification: its content intent is sent. */
    private void tapNotification() throws Exception {
        // The notifications currently shown, in the order Robolectric lists them.
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Keeps the last reported notification while it is still shown. Otherwise it falls back to
        // the last one listed, or null when none is shown.
        if (!shown.contains(newest)) newest = shown.isEmpty() ? null : shown.get(shown.size() - 1);
        if (newest == null || newest.contentIntent == null) {
            out("  no notification to tap");
            return;
        }
        out("  tap on " + newest.extras.getCharSequence(Notification.EXTRA_TITLE));
        // Sending the content intent only queues what it starts. settle, run after the step, hands
        // started activities and services on.
        newest.contentIntent.send();
    }

    /** As Flutter's home_widget saveWidgetData stores each type. */
    private void save(String key, String type, String value) {
        // Writes to the same preferences file that the providers read for their content.
        SharedPreferences.Editor e = app.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE).edit();
        switch (type) {
            case "string": e.putString(key, value); break;
            // parseBoolean gives true only for "true" in any case. Every other value is saved as
            // false.
            case "bool": e.putBoolean(key, Boolean.parseBoolean(value)); break;
            case "int": e.putInt(key, Integer.parseInt(value)); break;
            case "long":
                // A long needs a marker key beside its value. The marker is a single key shared by
                // every key, so the last long or double saved sets it.
                e.putString("actualWidgetDataType", "Long").putLong(key, Long.parseLong(value));
                break;
            case "double":
                e.putString("actualWidgetDataType", "Double")
                        .putLong(key, Double.doubleToRawLongBits(Double.parseDouble(value)));
                break;
            default: throw new IllegalArgumentException("type is string, bool, int, long or double");
        }
        // commit writes synchronously, so the preferences are in place before a widget update in a
        // later step reads them.
        e.commit();
    }

    private void call(String channel, String method, Object args) throws Exception {
        // Starts the channel call and returns a reply object that is filled in when the app
        // answers.
        DartExecutor.Reply reply = dart.call(channel, method, args);
        // Idles the looper up to 100 times, sleeping 50 ms between tries, so worker threads get up
        // to about 5 s to answer.
        for (int i = 0; i < 100 && !reply.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!reply.done) Thread.sleep(50);
        }
        out("  reply: " + show(reply));
        // A reply not done by then is kept with its "channel method" label, and report prints it
        // once it arrives.
        if (!reply.done) waiting.put(reply, channel + " " + method);
    }

    /** The home screen places a widget of the provider (first time) or asks it to update. */
    private void widget(Class<?> provider) throws Exception {
        ComponentName cn = new ComponentName(app, provider);
        // Null when the provider is not a declared receiver. declared has printed why, so the step
        // ends here.
        ActivityInfo receiver = declared(cn);
        if (receiver == null) return;
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager shadow = shadowOf(awm);
        // Robolectric lists the ids bound to this provider. Empty means no widget of it has been
        // placed yet.
        int[] ids = awm.getAppWidgetIds(cn);
        if (ids.length == 0) {
            AppWidgetProviderInfo info = providerInfo(receiver, cn);
            // Registers the provider with the widget host before binding, so the id binds to a
            // known provider.
            shadow.addInstalledProvider(info);
            int id = nextWidgetId++;
            shadow.bindAppWidgetId(id, cn);
            widgets.put(id, provider);
            widgetInfo.put(id, info);
            float d = app.getResources().getDisplayMetrics().density;
            Bundle options = new Bundle();
            // Options are in dp while the provider info holds pixels, so each is divided by
            // density. At xhdpi (2.0), a 640 px minimum gives 320 dp, and min and max are the
            // same.
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, Math.round(info.minWidth / d));
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, Math.round(info.minWidth / d));
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, Math.round(info.minHeight / d));
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, Math.round(info.minHeight / d));
            awm.updateAppWidgetOptions(id, options);
            out("  placed widget " + id + " (" + Math.round(info.minWidth / d) + "x"
                    + Math.round(info.minHeight / d) + " dp)");
            // ENABLED goes out only when the first widget of the provider is placed, and before
            // the update, as the home screen orders them.
            broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(cn));
            // From here the update carries the new id. Later widget steps update whatever ids are
            // already bound.
            ids = new int[] {id};
        }
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    /** The size and first layout the provider's appwidget-provider XML gives, as the host reads them. */
    private AppWidgetProviderInfo providerInfo(ActivityInfo receiver, ComponentName cn) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = cn;
        float d = app.getResources().getDisplayMetrics().density;
        // The defaults, 320 by 160 dp in pixels, apply when the provider has no XML or leaves a
        // size out.
        info.minWidth = Math.round(320 * d);
        info.minHeight = Math.round(160 * d);
        XmlResourceParser xml = receiver.loadXmlMetaData(app.getPackageManager(),
                AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Without appwidget-provider metadata, the defaults stand and initialLayout stays 0.
        if (xml == null) return info;
        try {
            int type;
            // Skips to the first start tag, the root element whose attributes are read.
            while ((type = xml.next()) != XmlResourceParser.END_DOCUMENT && type != XmlResourceParser.START_TAG) { }
            int[] attrs = {android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.initialLayout};
            // obtainAttributes expects its attribute ids in ascending order, so the array is
            // sorted and indices are then found by value.
            Arrays.sort(attrs);
            TypedArray a = app.getResources().obtainAttributes(xml, attrs);
            info.minWidth = a.getDimensionPixelSize(indexOf(attrs, android.R.attr.minWidth), info.minWidth);
            info.minHeight = a.getDimensionPixelSize(indexOf(attrs, android.R.attr.minHeight), info.minHeight);
            // 0 means the XML names no initial layout.
            info.initialLayout = a.getResourceId(indexOf(attrs, android.R.attr.initialLayout), 0);
            a.recycle();
        } catch (Exception e) {
            // A parse failure keeps whatever values were set before it and prints the error, but
            // the widget is still placed.
            out("  (provider XML unreadable: " + e + ")");
        }
        return info;
    }

    private static int indexOf(int[] a, int v) {
        // Returns -1 for a missing value. Every lookup here asks for a value that is in the sorted
        // array.
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return -1;
    }

    /** A touch on the view: the nearest view with a click handler (the view or a parent) takes it. */
    private void tap(Class<?> provider, String idName) throws Exception {
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        // Only the first bound widget of the provider is tapped.
        int[] ids = awm.getAppWidgetIds(new ComponentName(app, provider));
        if (ids.length == 0) {
            out("  no widget of " + provider.getSimpleName() + " placed");
            return;
        }
        // The view Robolectric built from the widget's last RemoteViews. It is null if none were
        // applied.
        View root = shadowOf(awm).getViewFor(ids[0]);
        // Looks in the app's ids first and then the framework's. A name in neither throws, and the
        // step is printed as failed.
        int viewId = viewId(idName);
        View v = root == null ? null : root.findViewById(viewId);
        if (v == null) {
            out("  widget " + ids[0] + " shows no view " + idName);
            return;
        }
        // Climbs toward the root until a view has a click listener, e.g. a text view inside a
        // clickable layout hands the tap to that layout.
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) {
            out("  nothing answers a tap on " + idName);
            return;
        }
        // Prints which view actually took the tap when it is not the named one.
        if (v.getId() != viewId) out("  the tap goes to " + name(v.getId()));
        v.performClick();
    }

    private void broadcast(Intent intent) {
        // An explicit intent to a class the manifest does not declare is dropped. declared has
        // printed the reason.
        if (intent.getComponent() != null && declared(intent.getComponent()) == null) return;
        out("  broadcast " + describe(intent));
        PrintStream err = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));  // Robolectric's matching trace
        try {
            // Explicit intents go through ExplicitBroadcasts, which posts the receiver to the main
            // looper.
            app.sendBroadcast(intent);
        } finally {
            // stderr is restored even when sending throws.
            System.setErr(err);
        }
        // Runs the posted receiver and whatever it queued, so its effects are in place before the
        // step goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system starts a declared service: created once, then onStartCommand for each start. */
    private void startService(Intent intent) throws Exception {
        ComponentName cn = intent.getComponent();
        if (cn == null) {  // an implicit intent: the system resolves it against the manifest's filters
            // No match prints a notice, and nothing is started.
            ResolveInfo r = app.getPackageManager().resolveService(intent, 0);
            if (r == null) { out("  no service takes " + describe(intent)); return; }
            cn = new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name);
            intent = new Intent(intent).setComponent(cn);
        }
        try {
            // Checks only that the manifest declares the class. The info itself is not used.
            app.getPackageManager().getServiceInfo(cn, 0);
        } catch (PackageManager.NameNotFoundException e) {
            out("  service " + cn.getShortClassName() + " is not declared in the manifest");
            return;
        }
        // The controller is built and created at the first start, with that first intent. Every
        // start then delivers its own intent to onStartCommand.
        ServiceController<? extends Service> c = services.get(cn.getClassName());
        if (c == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
            c = Robolectric.buildService(cls, intent).create();
            services.put(cn.getClassName(), c);
        }
        out("  service " + describe(intent));
        // Flags 0 and start id 1 are passed on every start.
        c.withIntent(intent).startCommand(0, 1);
    }

    /** The system ends a service stopped with stopService or stopSelf. */
    private void stopServices() {
        // Drains services stopped with stopService. Ones this runner never started are skipped.
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> c = services.remove(stopped.getComponent().getClassName());
            if (c == null) continue;
            c.destroy();
            out("  service " + stopped.getComponent().getShortClassName() + " stopped");
        }
        // Then finds services that called stopSelf. The iterator removes them so they can be
        // started afresh later.
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> i = services.entrySet().iterator(); i.hasNext(); ) {
            ServiceController<? extends Service> c = i.next().getValue();
            if (!shadowOf(c.get()).isStoppedBySelf()) continue;
            i.remove();
            c.destroy();
            // c.get() still returns the destroyed instance, giving the class name for the message.
            out("  service " + c.get().getClass().getSimpleName() + " stopped itself");
        }
    }

    private ActivityInfo declared(ComponentName cn) {
        try {
            // GET_META_DATA is needed so the returned info can load the appwidget-provider XML in
            // providerInfo.
            return app.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            out("  " + cn.getClassName() + " is not declared in the manifest");
            return null;
        }
    }

    // ---- after each step: the system's part, then what shows ----

    /** Runs the main looper, lets worker threads post back, and hands on what the app started. */
    private void settle() throws Exception {
        // Eight rounds, each idling the looper and then sleeping 25 ms, give worker threads about
        // 200 ms to post back. Anything started in one round is handed on in that round, and
        // services started from those in the next.
        for (int round = 0; round < 8; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) activityStarted(started);
            while ((started = shadowOf(app).getNextStartedService()) != null) startService(started);
            // Stops are checked each round, so a service that stops itself in onStartCommand ends
            // within the same settle.
            stopServices();
            Thread.sleep(25);
        }
        // A last idle runs whatever the final round posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void activityStarted(Intent intent) {
        ComponentName target = intent.getComponent();
        // An implicit intent is resolved. A target only counts when it lies in the app's own
        // package.
        if (target == null) {
            ResolveInfo r = app.getPackageManager().resolveActivity(intent, 0);
            if (r != null && r.activityInfo.packageName.equals(app.getPackageName())) {
                target = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
            }
        }
        // Only the launched activity's own class is handled, delivered through onNewIntent. Any
        // other activity is printed and left alone.
        if (target != null && target.getClassName().equals(launched.get().getClass().getName())) {
            out("  activity " + describe(intent) + " -> onNewIntent (single top)" + (away ? ", back in front" : ""));
            // Coming back from home, restart goes before the new intent and resume after it,
            // bringing the activity to the front.
            if (away) launched.restart();
            launched.newIntent(intent);
            if (away) launched.resume();
            away = false;
        } else {
            out("  activity " + describe(intent) + " (left to the system)");
        }
    }

    private void report() throws Exception {
        // Prints replies that have finished since they were left waiting, and drops them.
        for (Iterator<Map.Entry<DartExecutor.Reply, String>> i = waiting.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<DartExecutor.Reply, String> e = i.next();
            if (!e.getKey().done) continue;
            out("  reply to " + e.getValue() + ": " + show(e.getKey()));
            i.remove();
        }
        List<DartExecutor.Sent> sent = dart.sent();
        // Prints only the messages to Dart added since the last report.
        for (; sentShown < sent.size(); sentShown++) out("  to Dart: " + sent.get(sentShown));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // put returns the previous mark. Non-null means this instance was already printed.
            if (notificationsShown.put(n, true) != null) continue;
            CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            // A custom layout is inflated into a throwaway parent just to read its texts.
            String custom = n.contentView == null ? ""
                    : " " + texts(n.contentView.apply(app, new FrameLayout(app)));
            out("  notification: " + title + " | " + text + custom);
            newest = n;
        }
        // Compares the alarms now scheduled with the set printed last time: missing ones print as
        // cancelled, new ones as set. The new set then replaces the old.
        Set<String> armed = new LinkedHashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            armed.add(describe(a));
        }
        for (String a : alarms) if (!armed.contains(a)) out("  alarm cancelled: " + a);
        for (String a : armed) if (!alarms.contains(a)) out("  alarm set: " + a);
        alarms.clear();
        alarms.addAll(armed);
        // Prints each wallpaper change queued since the last report, in order.
        for (byte[] png; (png = lockScreens.poll()) != null; ) {
            out(png.length == 0 ? "  lock-screen wallpaper cleared"
                    : "  lock-screen wallpaper set, drawn to " + save(String.format("%02d-lock-screen.png", step), png));
        }
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        List<View> laid = new ArrayList<>();
        for (View v : wm.getViews()) {
            // Only system window types, such as overlays above other apps, count. The app's own
            // windows lie below FIRST_SYSTEM_WINDOW.
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) laid.add(v);
        }
        // Windows no longer in the window manager are forgotten and reported with their last
        // texts.
        for (Iterator<View> i = windows.keySet().iterator(); i.hasNext(); ) {
            View v = i.next();
            if (laid.contains(v)) continue;
            i.remove();
            out("  window removed: " + texts(v));
        }
        for (View v : laid) {
            // A window is drawn at its current size.
            byte[] png = draw(v, v.getWidth(), v.getHeight());
            // put returns the bytes last drawn. Identical bytes mean no change, and a first
            // drawing (null before) always prints.
            if (Arrays.equals(png, windows.put(v, png))) continue;
            out("  window shows " + texts(v));
            out("  drawn to " + save(String.format("%02d-window-%d.png", step, ++windowCount), png));
        }
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        for (Map.Entry<Integer, Class<?>> e : widgets.entrySet()) {
            int id = e.getKey();
            View view = shadowOf(awm).getViewFor(id);
            // Skips a widget whose provider has not yet applied any views.
            if (view == null) continue;
            // Widgets are drawn at their provider's minimum size in pixels.
            byte[] png = draw(view, widgetInfo.get(id).minWidth, widgetInfo.get(id).minHeight);
            if (Arrays.equals(png, drawn.put(id, png))) continue;
            out("  widget " + id + " " + e.getValue().getSimpleName() + " shows " + texts(view));
            out("  drawn to " + save(String.format("%02d-%s-%d.png", step, e.getValue().getSimpleName(), id), png));
        }
    }

    private static byte[] draw(View view, int w, int h) {
        // EXACTLY specs make the view take the given size, whatever its layout asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        // At least 1×1, since createBitmap rejects a zero size. A view at 0×0 still yields a tiny
        // PNG.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return png(bitmap);
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private static File save(String name, byte[] data) throws IOException {
        File file = new File(OUT, name);
        // Overwrites any file with the same name.
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(data);
        }
        return file;
    }

    /** The texts of the visible text views, in drawing order. */
    private static String texts(View root) {
        List<String> found = new ArrayList<>();
        collect(root, found);
        // e.g. texts "Hi" and "Now" give "Hi" "Now", each in quotes. No visible text gives (no
        // text).
        return found.isEmpty() ? "(no text)" : "\"" + String.join("\" \"", found) + "\"";
    }

    private static void collect(View v, List<String> found) {
        // A view that is not visible hides its whole subtree, so its children are skipped too.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Newlines become " / ", so each text stays on one output line.
            if (t != null && t.length() > 0) found.add(t.toString().replace("\n", " / "));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), found);
        }
    }

    // ---- values ----

    private static Object json(String text) throws Exception {
        // Parses a single JSON value, which may be an object, array, string, number, boolean or
        // null.
        return plain(new JSONTokener(text).nextValue());
    }

    /** JSON to what Flutter's standard codec delivers: HashMap, ArrayList, Integer/Long, Double, String. */
    private static Object plain(Object v) throws Exception {
        // JSON null becomes Java null.
        if (v == JSONObject.NULL) return null;
        // An object whose only key is Float32List becomes a float array, e.g.
        // {"Float32List":[1.5,2]} gives [1.5, 2.0].
        if (v instanceof JSONObject && ((JSONObject) v).length() == 1 && ((JSONObject) v).has("Float32List")) {
            JSONArray a = ((JSONObject) v).getJSONArray("Float32List");
            float[] floats = new float[a.length()];
            for (int i = 0; i < floats.length; i++) floats[i] = (float) a.getDouble(i);
            return floats;
        }
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            // A HashMap, so the key order of the JSON is not kept.
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                String key = k.next();
                map.put(key, plain(o.get(key)));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(plain(a.get(i)));
            return list;
        }
        // Strings, numbers and booleans pass through as the tokener parsed them.
        return v;
    }

    private static void putExtras(Intent intent, JSONObject extras) throws Exception {
        for (Iterator<String> k = extras.keys(); k.hasNext(); ) {
            String key = k.next();
            Object v = extras.get(key);
            // Integer is tested before Long, and Long before other numbers, which all become
            // doubles. Nested objects, arrays and JSON null go in as their string form.
            if (v instanceof Integer) intent.putExtra(key, (int) (Integer) v);
            else if (v instanceof Long) intent.putExtra(key, (long) (Long) v);
            else if (v instanceof Number) intent.putExtra(key, ((Number) v).doubleValue());
            else if (v instanceof Boolean) intent.putExtra(key, (boolean) (Boolean) v);
            else intent.putExtra(key, String.valueOf(v));
        }
    }

    private String show(DartExecutor.Reply reply) throws Exception {
        // A reply that is unfinished, not implemented or failed is shown by its own toString. Only
        // a successful value is unpacked.
        if (!reply.done || reply.notImplemented || reply.errorCode != null) return reply.toString();
        return show(reply.value);
    }

    private String show(Object v) throws Exception {
        if (v instanceof byte[]) {
            byte[] b = (byte[]) v;
            // PNG data starts with a marker byte followed by "PNG", so such a reply is saved as a
            // file rather than counted.
            if (b.length > 4 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
                return "PNG, " + b.length + " bytes, saved to " + save(String.format("%02d-reply.png", step), b);
            }
            return b.length + " bytes";
        }
        if (v instanceof float[]) return Arrays.toString((float[]) v);
        if (v instanceof int[]) return Arrays.toString((int[]) v);
        if (v instanceof long[]) return Arrays.toString((long[]) v);
        if (v instanceof double[]) return Arrays.toString((double[]) v);
        // Strings are quoted, so an empty string is still visible.
        if (v instanceof String) return "\"" + v + "\"";
        if (v instanceof Map) {
            StringJoiner s = new StringJoiner(", ", "{", "}");
            // Map values and list items are shown recursively through the same rules.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) s.add(e.getKey() + "=" + show(e.getValue()));
            return s.toString();
        }
        if (v instanceof List) {
            StringJoiner s = new StringJoiner(", ", "[", "]");
            for (Object o : (List<?>) v) s.add(show(o));
            return s.toString();
        }
        return String.valueOf(v);
    }

    /** The start's clocks agree (see start()), so an alarm's time reads as a date whatever its type. */
    private static String describe(ShadowAlarmManager.ScheduledAlarm a) {
        // The trigger time is read as epoch milliseconds and formatted in the default time zone.
        // An alarm with no PendingIntent shows its listener tag.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(a.triggerAtTime)) + " -> "
                + (a.operation == null ? a.getTag() : describe(shadowOf(a.operation).getSavedIntent()));
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder();
        // Built from the short class name, action, data and extras, each present part followed by
        // a space. An int[] extra prints as a list, e.g. appWidgetIds=[1].
        if (intent.getComponent() != null) s.append(intent.getComponent().getShortClassName()).append(' ');
        if (intent.getAction() != null) s.append(intent.getAction()).append(' ');
        if (intent.getData() != null) s.append(intent.getData()).append(' ');
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String k : extras.keySet()) {
                Object v = extras.get(k);
                s.append(k).append('=').append(v instanceof int[] ? Arrays.toString((int[]) v) : v).append(' ');
            }
        }
        return s.toString().trim();
    }

    /** The app's id of that name, else the framework's. */
    private static int viewId(String name) throws Exception {
        try {
            // A name found in neither R.id class throws NoSuchFieldException from the fallback.
            return R.id.class.getField(name).getInt(null);
        } catch (NoSuchFieldException e) {
            return android.R.id.class.getField(name).getInt(null);
        }
    }

    private static String name(int id) {
        // Reverse lookup over the app's static id fields. An id found only in the framework reads
        // as "view N".
        for (java.lang.reflect.Field f : R.id.class.getFields()) {
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            try {
                if (f.getInt(null) == id) return f.getName();
            } catch (IllegalAccessException ignored) {
            }
        }
        return "view " + id;
    }

    private static void out(String line) {
        System.out.println(line);
        // Flushed on every line, so the output keeps pace with the steps even when a later step
        // fails.
        System.out.flush();
    }
}
