package com.rensato.app

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChatHeadTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val now = System.currentTimeMillis()

    @Before fun grant() = ShadowSettings.setCanDrawOverlays(true)

    @After fun tearDown() = ChatHeadOverlay.dismiss(removeBubble = true)

    private fun moment(id: String, atMs: Long, title: String = id, kind: String = "dhikr") =
        ChatHeadMoment(id, atMs, kind, title, "body of $id", "route_$id")

    private fun views(): List<View> = (shadowOf(windowManager) as ShadowWindowManagerImpl).views

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Fires the armed alarm: its intent goes to the receiver, as the system does. */
    private fun fireAlarm() {
        val alarm = alarms.nextScheduledAlarm!!
        SabeeliChatHeadReceiver().onReceive(context, shadowOf(alarm.operation).savedIntent)
    }

    @Test fun alarmShowsTheDueMoment() {
        SabeeliChatHead.savePlan(context, true, false, 30, false, listOf(moment("a", now + 20_000), moment("b", now + 3_600_000)))
        // The alarm fires up to 45 s early and still counts the moment as due.
        fireAlarm()
        assertEquals(1, views().size)
        assertTrue(texts(views()[0]).contains("a"))
    }

    @Test fun cardTimesOutAndTakesAPopUpHeadAlong() {
        SabeeliChatHead.savePlan(context, true, false, 10, false, listOf(moment("a", now + 2_000)))
        fireAlarm()
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS)
        assertTrue(views().isEmpty())
    }

    @Test fun tapOnAnAlwaysVisibleHeadClosesTheCardThenOpensTheNextTapMoment() {
        val taps = listOf(moment("t1", 0, title = "first tap"), moment("t2", 0, title = "second tap"))
        SabeeliChatHead.savePlan(context, true, false, 10, true, emptyList(), taps)
        val head = headOf(views()[0])
        assertTrue(texts(views()[0]).contains("first tap"))
        tap(head)
        assertEquals(View.GONE, cardOf(head).visibility)
        tap(head)
        assertEquals(View.VISIBLE, cardOf(head).visibility)
        assertTrue(texts(views()[0]).contains("second tap"))
    }

    @Test fun aHeldPressIsNoTap() {
        SabeeliChatHead.savePlan(context, true, false, 10, true, emptyList(), listOf(moment("t1", 0)))
        val head = headOf(views()[0])
        val t = SystemClock.uptimeMillis()
        head.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        head.dispatchTouchEvent(MotionEvent.obtain(t, t + 1_000, MotionEvent.ACTION_UP, 10f, 10f, 0))
        assertEquals(View.VISIBLE, cardOf(head).visibility)
    }

    private fun headOf(root: View): View = ((root as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0)

    private fun cardOf(head: View): View = (head.parent as ViewGroup).getChildAt(1)

    private fun tap(view: View) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
