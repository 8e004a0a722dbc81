/*
 * Drives the chat head through the Flutter method channel of a Robolectric-built MainActivity,
 * then checks what AlarmManager holds and which overlay windows the window manager holds. setUp
 * grants overlay permission and leaves the activity paused, so each test starts with the app in
 * the background, and tearDown dismisses the overlay so no window carries into the next test.
 * Helpers send channel calls, build moment maps and plans, pick out overlay windows and collect
 * their texts. fireAlarm hands the armed alarm's saved intent straight to the receiver, and press
 * and the looper clock stand in for taps and elapsed time.
 */
package com.rensato.app

import android.app.Activity
import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.concurrent.TimeUnit

/** The chat head through MainActivity's channel `sabeeli/chat_head`, its alarm and its overlay window. */
@RunWith(RobolectricTestRunner::class)
class ChatHeadTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * Taken once per test instance, so every moment time in a test is an offset from the same
     * instant; for example, now + 20_000 is 20 s ahead.
     */
    private val now = System.currentTimeMillis()
    private lateinit var host: ActivityController<MainActivity>

    /** Overlay allowed, and the app opened and left (paused), as when a moment comes due. */
    @Before fun setUp() {
        ShadowSettings.setCanDrawOverlays(true)
        // setup() takes the activity through to resumed and visible; pause() then leaves it in the
        // background. The alarm test resumes it again to put the app in front.
        host = Robolectric.buildActivity(MainActivity::class.java).setup().pause()
    }

    @After fun tearDown() = ChatHeadOverlay.dismiss(removeBubble = true)

    /**
     * Sends the method on the chat head channel of the activity's own Flutter engine; tests read
     * the returned reply's value as the channel's answer.
     */
    private fun call(method: String, args: Any? = null): DartExecutor.Reply =
        host.get().flutterEngine.dartExecutor.call(MainActivity.CHANNEL_CHAT_HEAD, method, args)

    /**
     * `at` is an absolute time in ms, `kind` is always prayer, and the title defaults to the id.
     */
    private fun moment(id: String, atMs: Long, title: String = id) =
        mapOf("id" to id, "at" to atMs, "kind" to "prayer", "title" to title, "body" to "body of $id")

    /**
     * Every plan is enabled with autoHideSeconds 10, which is why the timeout test idles 11 s. A
     * later call replaces the earlier plan, as planWithNoMomentLeftArmsNothing relies on.
     */
    private fun savePlan(moments: List<Map<String, Any>>, alwaysVisible: Boolean = false, tapMoments: List<Map<String, Any>> = emptyList()) =
        call("savePlan", mapOf("enabled" to true, "autoHideSeconds" to 10, "alwaysVisible" to alwaysVisible, "moments" to moments, "tapMoments" to tapMoments))

    /** The overlay windows (the activity's own window is there too). */
    private fun views(): List<View> = (shadowOf(windowManager) as ShadowWindowManagerImpl).views
        .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /**
     * Depth-first walk of the view tree. TextView is checked before ViewGroup, and any other leaf
     * adds nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Assumes the overlay root and its first child are both ViewGroups, with the head at index 0.
     * Any other layout throws ClassCastException.
     */
    private fun headOf(root: View): View = ((root as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0)

    /**
     * The card is the head's sibling at index 1 under the same parent.
     */
    private fun cardOf(head: View): View = (head.parent as ViewGroup).getChildAt(1)

    /**
     * The down event goes in at t, the looper then runs everything due within heldMs, and the up
     * event carries t + heldMs. The final idle runs whatever the up posts, so a 50 ms press reads
     * as a tap and a 1 000 ms press does not.
     */
    private fun press(view: View, heldMs: Long) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(heldMs, TimeUnit.MILLISECONDS)
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + heldMs, MotionEvent.ACTION_UP, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Fires the armed alarm: its intent goes to the receiver, as the system does. */
    private fun fireAlarm() {
        // `!!` throws if the saved plan armed no alarm.
        val alarm = alarms.nextScheduledAlarm!!
        SabeeliChatHeadReceiver().onReceive(context, shadowOf(alarm.operation).savedIntent)
    }

    @Test fun savedPlanArmsTheAlarmForTheNextMoment() {
        // The past moment is skipped and the alarm is set for the one an hour ahead; savePlan
        // replies true.
        assertEquals(true, savePlan(listOf(moment("past", now - 60_000), moment("next", now + 3_600_000))).value)
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(now + 3_600_000, alarm.triggerAtTime)
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(SabeeliChatHead.ACTION_FIRE, intent.action)
        assertEquals(ComponentName(context, SabeeliChatHeadReceiver::class.java), intent.component)
    }

    @Test fun alarmShowsTheDueMoment() {
        // The alarm fires up to 45 s early and still counts the moment as due.
        savePlan(listOf(moment("a", now + 20_000, title = "Asr soon"), moment("b", now + 3_600_000)))
        fireAlarm()
        assertEquals(1, views().size)
        assertTrue(texts(views()[0]).contains("Asr soon"))
        assertEquals(View.VISIBLE, cardOf(headOf(views()[0])).visibility)
    }

    /**
     * resume() puts the app in front before the alarm fires, so no overlay appears.
     */
    @Test fun alarmShowsNothingWhileTheAppIsInFront() {
        savePlan(listOf(moment("a", now + 20_000)))
        host.resume()
        fireAlarm()
        assertTrue(views().isEmpty())
    }

    @Test fun showNowThenHide() {
        assertEquals(true, call("showNow", mapOf("moment" to moment("m", now))).value)
        assertEquals(1, views().size)
        call("hide")
        assertTrue(views().isEmpty())
    }

    @Test fun showNowWithoutOverlayPermissionShowsNothing() {
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(false, call("showNow", mapOf("moment" to moment("m", now))).value)
        assertTrue(views().isEmpty())
    }

    /**
     * The second plan has only a past moment, so the alarm armed by the first plan must be gone
     * and not just left in place.
     */
    @Test fun planWithNoMomentLeftArmsNothing() {
        savePlan(listOf(moment("a", now + 3_600_000)))
        savePlan(listOf(moment("gone", now - 60_000)))
        assertNull(alarms.nextScheduledAlarm)
    }

    /**
     * After the 10 s auto-hide, the whole overlay window is removed, not only the card.
     */
    @Test fun cardTimesOutAndTakesAPopUpHeadAlong() {
        savePlan(listOf(moment("a", now + 20_000)))
        fireAlarm()
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS)
        assertTrue(views().isEmpty())
    }

    /**
     * With alwaysVisible, the head shows straight after savePlan without an alarm, its card
     * holding the first tap moment. The first tap hides the card; the second opens it on the next
     * tap moment.
     */
    @Test fun tapOnAnAlwaysVisibleHeadClosesTheCardThenOpensTheNextTapMoment() {
        savePlan(emptyList(), alwaysVisible = true, tapMoments = listOf(moment("t1", 0, "first tap"), moment("t2", 0, "second tap")))
        val head = headOf(views()[0])
        assertTrue(texts(views()[0]).contains("first tap"))
        press(head, 50)
        assertEquals(View.GONE, cardOf(head).visibility)
        press(head, 50)
        assertEquals(View.VISIBLE, cardOf(head).visibility)
        assertTrue(texts(views()[0]).contains("second tap"))
    }

    @Test fun aHeldPressIsNoTap() {
        savePlan(emptyList(), alwaysVisible = true, tapMoments = listOf(moment("t1", 0)))
        val head = headOf(views()[0])
        press(head, 1_000)
        assertEquals(View.VISIBLE, cardOf(head).visibility)
    }

    /**
     * The reply only completes when the settings screen returns. Permission is flipped to true
     * before the result, so the reply reports the state the screen leaves.
     */
    @Test fun overlayRequestOpensTheSystemScreenAndRepliesTheStateItLeaves() {
        ShadowSettings.setCanDrawOverlays(false)
        val reply = call("requestOverlayPermission")
        val screen = shadowOf(host.get()).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.action)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(host.get()).receiveResult(screen, Activity.RESULT_OK, null)
        assertEquals(true, reply.value)
    }
}
