/*
 * Process-wide logger that mirrors each message to Logcat under one fixed tag and, once init has
 * set a file, appends it to a per-day file in a logs directory. Before init, d/i/w/e still reach
 * Logcat, but the file step is skipped because logFile is null. write is synchronized on the
 * object, so lines from different threads never interleave in the file. logDeviceInfo sends build,
 * audio, notification and power state through the same path, and isHarmonyOS supplies one of its
 * lines.
 */
package com.dorneren.artist

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.util.Log

import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileLogger {
    /**
     * Guards init so repeat calls keep the first file; the date in the name is fixed at init, so a
     * process running past midnight keeps writing to that file.
     */
    private var isInitialized = false
    private var logFile: File? = null
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized write.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    /**
     * Every Logcat line uses this single tag, and the caller's tag moves into the message text.
     */
    private const val LOG_TAG = "KeepAliveService"

    @Synchronized
    fun init(context: Context) {
        if (isInitialized) return
        try {
            // getExternalFilesDir returns null when shared storage is unavailable, so the internal
            // files directory is the fallback.
            val dir = context.getExternalFilesDir("logs") ?: context.filesDir
            dir.mkdirs()
            // The yyyyMMdd stamp gives one file per calendar day on which init ran.
            val dateStr = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
            logFile = File(dir, "keepalive_service_$dateStr.log")
            isInitialized = true
            // Runs after logFile is assigned, so this first line lands in the new file; write's
            // lock is reentrant for the thread already holding it through init.
            i("FileLogger", "FileLogger initialized, log file: ${logFile?.absolutePath}")
            // Cleanup runs after the line above has touched today's file, so its fresh
            // modification time keeps it inside the cutoff.
            cleanOldLogs(dir)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "FileLogger init failed", e)
        }
    }

    private fun cleanOldLogs(dir: File) {
        try {
            // The cutoff is now minus 259,200,000 ms (3 × 24 × 60 × 60 × 1000); the 3L keeps the
            // product in Long arithmetic.
            val threeDaysAgo = System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000
            // listFiles returns null on an I/O error, which skips cleanup; only names with the
            // logger's prefix are deleted, and failed deletes are ignored.
            dir.listFiles()?.filter {
                it.name.startsWith("keepalive_service_") && it.lastModified() < threeDaysAgo
            }?.forEach { it.delete() }
        } catch (_: Exception) { }
    }

    @Synchronized
    private fun write(level: String, tag: String, msg: String, throwable: Throwable? = null) {
        // Timestamp and thread name are taken under the lock, so file lines appear in the order
        // the calls got the lock.
        val timestamp = dateFormat.format(Date())
        val threadName = Thread.currentThread().name
        val logLine = "$timestamp [$level] [$threadName] $tag: $msg"
        // Unrecognised levels fall through to verbose; the public helpers only pass DEBUG, INFO,
        // WARN and ERROR.
        when (level) {
            "DEBUG" -> Log.d(LOG_TAG, "$tag: $msg", throwable)
            "INFO" -> Log.i(LOG_TAG, "$tag: $msg", throwable)
            "WARN" -> Log.w(LOG_TAG, "$tag: $msg", throwable)
            "ERROR" -> Log.e(LOG_TAG, "$tag: $msg", throwable)
            else -> Log.v(LOG_TAG, "$tag: $msg", throwable)
        }
        try {
            // The file is opened in append mode for each line, and use closes it, so nothing is
            // left buffered between calls.
            logFile?.let { file ->
                FileWriter(file, true).use { fw ->
                    fw.append(logLine).append("\n")
                    // The stack trace follows its message line, and because the lock is held the
                    // multi-line entry stays together.
                    if (throwable != null) {
                        val sw = StringWriter()
                        throwable.printStackTrace(PrintWriter(sw))
                        fw.append(sw.toString()).append("\n")
                    }
                }
            }
        } catch (_: Exception) { }
    }

    /**
     * d and i never carry a throwable; w and e default it to null, so by default neither Logcat
     * nor the file gets a trace.
     */
    fun d(tag: String, msg: String) = write("DEBUG", tag, msg)
    fun i(tag: String, msg: String) = write("INFO", tag, msg)
    fun w(tag: String, msg: String, throwable: Throwable? = null) = write("WARN", tag, msg, throwable)
    fun e(tag: String, msg: String, throwable: Throwable? = null) = write("ERROR", tag, msg, throwable)

    fun logDeviceInfo(context: Context) {
        try {
            i("DeviceInfo", "========== Device Information ==========")
            i("DeviceInfo", "Manufacturer: ${Build.MANUFACTURER}")
            i("DeviceInfo", "Model: ${Build.MODEL}")
            i("DeviceInfo", "Brand: ${Build.BRAND}")
            i("DeviceInfo", "Product: ${Build.PRODUCT}")
            i("DeviceInfo", "Device: ${Build.DEVICE}")
            i("DeviceInfo", "Hardware: ${Build.HARDWARE}")
            i("DeviceInfo", "SDK: ${Build.VERSION.SDK_INT}")
            i("DeviceInfo", "Release: ${Build.VERSION.RELEASE}")
            i("DeviceInfo", "Display: ${Build.DISPLAY}")
            i("DeviceInfo", "Fingerprint: ${Build.FINGERPRINT}")
            val isHarmonyOS = isHarmonyOS()
            i("DeviceInfo", "HarmonyOS detected: $isHarmonyOS")
            if (isHarmonyOS) {
                i("DeviceInfo", "HarmonyOS version info: ${Build.DISPLAY}")
                i("DeviceInfo", "HarmonyOS - using compatibility mode")
            }

            // Each system service is cast with as?, so a missing service skips its section instead
            // of throwing.
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (audioManager != null) {
                i("DeviceInfo", "AudioManager - Alarm max volume: ${audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)}")
                i("DeviceInfo", "AudioManager - Alarm current volume: ${audioManager.getStreamVolume(AudioManager.STREAM_ALARM)}")
                i("DeviceInfo", "AudioManager - Music max volume: ${audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}")
                i("DeviceInfo", "AudioManager - Music current volume: ${audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)}")
                i("DeviceInfo", "AudioManager - Ringer mode: ${audioManager.ringerMode}")
                i("DeviceInfo", "AudioManager - isVolumeFixed: ${audioManager.isVolumeFixed}")
                i("DeviceInfo", "AudioManager - isBluetoothA2dpOn: ${audioManager.isBluetoothA2dpOn}")
                i("DeviceInfo", "AudioManager - isSpeakerphoneOn: ${audioManager.isSpeakerphoneOn}")
                i("DeviceInfo", "AudioManager - isWiredHeadsetOn: ${audioManager.isWiredHeadsetOn}")
            }

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            if (notificationManager != null) {
                i("DeviceInfo", "NotificationManager - areNotificationsEnabled: ${notificationManager.areNotificationsEnabled()}")
                // Notification channels exist only from Android O; each is logged as
                // id(importance).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channels = notificationManager.notificationChannels
                    val channelInfo = channels.map { "${it.id}(${it.importance})" }
                    i("DeviceInfo", "NotificationManager - notification channels: $channelInfo")
                }
            }

            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            if (powerManager != null) {
                i("DeviceInfo", "PowerManager - isIgnoringBatteryOptimizations: ${powerManager.isIgnoringBatteryOptimizations(context.packageName)}")
                i("DeviceInfo", "PowerManager - isPowerSaveMode: ${powerManager.isPowerSaveMode}")
                i("DeviceInfo", "PowerManager - isInteractive: ${powerManager.isInteractive}")
            }

            i("DeviceInfo", "==========================================")
        } catch (e: Exception) {
            // An exception partway through is logged after the lines already written, which stay
            // in place.
            e("DeviceInfo", "Failed to log device info", e)
        }
    }

    /**
     * Probes by reflection for a Huawei-specific class; only when that class is absent does it
     * fall back to build strings.
     */
    fun isHarmonyOS(): Boolean {
        return try {
            Class.forName("com.huawei.system.BuildEx")
            true
        } catch (e: ClassNotFoundException) {
            // The fallback needs manufacturer HUAWEI plus a HarmonyOS or OpenHarmony display
            // string or, with brand HUAWEI, SDK Q (29) or newer; for example a HUAWEI phone on SDK
            // 29 with a plain display string returns true.
            Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true) &&
                (Build.DISPLAY.contains("HarmonyOS", ignoreCase = true) ||
                 Build.DISPLAY.contains("OpenHarmony", ignoreCase = true) ||
                 (Build.BRAND.equals("HUAWEI", ignoreCase = true) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q))
        }
    }
}
