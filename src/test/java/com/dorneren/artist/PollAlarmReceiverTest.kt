package com.dorneren.artist

import android.app.AlarmManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class PollAlarmReceiverTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun assertServiceStartedWith(action: String) {
        val started = shadowOf(app).nextStartedService
        assertEquals(KeepAliveService::class.java.name, started.component?.className)
        assertEquals(action, started.action)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun alarmsStartTheServiceWithTheirActionAndAnIntentWithoutActionIsIgnored() {
        // The watchdog alarm's intent, delivered as Android would to the receiver that the manifest declares.
        PollAlarmReceiver.scheduleWatchdog(app)
        val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
        val fired = shadowOf(alarmManager.scheduledAlarms.single().operation).savedIntent
        val receiver = app.packageManager.queryBroadcastReceivers(fired, 0).single().activityInfo.name
        assertEquals(PollAlarmReceiver::class.java.name, receiver)
        PollAlarmReceiver().onReceive(app, fired)
        assertServiceStartedWith(PollAlarmReceiver.ACTION_WATCHDOG)

        PollAlarmReceiver().onReceive(app, Intent(PollAlarmReceiver.ACTION_POLL))
        assertServiceStartedWith(PollAlarmReceiver.ACTION_POLL)

        PollAlarmReceiver().onReceive(app, Intent())
        assertNull(shadowOf(app).nextStartedService)
    }
}
