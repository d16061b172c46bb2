/*
 * Wakes the app on alarms and starts KeepAliveService. scheduleWatchdog sets one exact wake-up
 * alarm 15 minutes ahead that broadcasts ACTION_WATCHDOG, and onReceive handles it along with
 * ACTION_POLL. onReceive holds a partial wake lock of at most 30 seconds while it starts the
 * service and passes the triggering action on as the service intent's action. Both actions take
 * the same path, so the service reads the intent action to tell a poll from a watchdog check.
 */
package com.dorneren.artist

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.text.format.DateFormat
import android.util.Log

/**
 * 定时轮询 Alarm 接收器
 *
 * 收到 AlarmManager 触发的轮询或看门狗广播时，启动 KeepAliveService。
 */
class PollAlarmReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_POLL = "com.dorneren.artist.POLL_NOW"
        const val ACTION_WATCHDOG = "com.dorneren.artist.WATCHDOG_CHECK"
        private const val TAG = "PollAlarmReceiver"

        /** 安排 15 分钟后的看门狗兜底检查 */
        fun scheduleWatchdog(context: Context) {
            try {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(ACTION_WATCHDOG)
                // The package restriction limits delivery of this implicit action to this app's
                // own receivers.
                intent.setPackage(context.packageName)
                // Each call builds a matching PendingIntent (same request code 100, same action
                // and package), so scheduling again replaces the pending watchdog alarm instead of
                // adding another.
                val pendingIntent = PendingIntent.getBroadcast(
                    context, 100, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // 15 分钟后触发看门狗
                val triggerAt = System.currentTimeMillis() + 15 * 60 * 1000L
                // The delay is 15 * 60 * 1000 = 900000 ms after the current wall-clock time, and
                // the alarm may fire even while the device idles in Doze.
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pendingIntent
                )
                Log.d(TAG, "Watchdog scheduled in 15min")
            } catch (e: Exception) {
                // Errors such as a SecurityException when exact alarms are not allowed are only
                // logged, so the caller goes on without a watchdog.
                Log.e(TAG, "Failed to schedule watchdog", e)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Returns before the wake lock is taken, so an intent with no action needs no release.
        val action = intent.action ?: return
        Log.i(TAG, ">>> Alarm FIRED: action=$action at ${DateFormat.format("HH:mm:ss", System.currentTimeMillis())}")

        // WakeLock 保护：触发流程期间保持 CPU 唤醒（最长 30 秒）
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "DorneRen:PollAlarm"
        )
        // The 30000 ms timeout frees the lock on its own if the finally block is never reached.
        wl.acquire(30 * 1000L)

        try {
            // Any other action falls through and only releases the lock.
            when (action) {
                ACTION_POLL, ACTION_WATCHDOG -> {
                    // 启动前台服务，并把触发来源的 action 传给服务
                    val serviceIntent = Intent(context, KeepAliveService::class.java)
                    serviceIntent.action = action
                    // From API 26 the service must be started as a foreground service, and it then
                    // has to call startForeground within the platform's time limit.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent)
                    } else {
                        context.startService(serviceIntent)
                    }
                    Log.d(TAG, "KeepAliveService start triggered by $action")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start service", e)
        } finally {
            // The check matters because the timeout may have released the lock already, and
            // releasing a lock that is not held throws.
            if (wl.isHeld) wl.release()
        }
    }
}
