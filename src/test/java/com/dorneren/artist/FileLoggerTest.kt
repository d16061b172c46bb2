package com.dorneren.artist

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class FileLoggerTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun writesTheDatedLogAndRemovesItsOwnFilesOlderThanThreeDays() {
        newProcess()
        val dir = File(app.getExternalFilesDir(null), "logs").apply { mkdirs() }
        val day = 24 * 60 * 60 * 1000L
        fun file(name: String, age: Long) =
            File(dir, name).apply { writeText(name); setLastModified(System.currentTimeMillis() - age) }
        val old = file("keepalive_service_20200101.log", 4 * day)
        val recent = file("keepalive_service_20200102.log", 2 * day)
        val other = file("other.log", 4 * day)

        FileLogger.init(app)
        FileLogger.e("Test", "poll failed", IllegalStateException("boom"))
        FileLogger.logDeviceInfo(app)

        val date = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        val log = File(dir, "keepalive_service_$date.log").readText()
        assertTrue(log.contains("[ERROR]") && log.contains("Test: poll failed") && log.contains("IllegalStateException: boom"))
        assertTrue(log.contains("DeviceInfo: Manufacturer: ${Build.MANUFACTURER}"))
        assertEquals(listOf(false, true, true), listOf(old, recent, other).map { it.exists() })
    }

    @Test
    fun harmonyOsIsAHuaweiWithAHarmonyDisplayOrAHuaweiBrandFromAndroid10() {
        fun isHarmony(manufacturer: String, brand: String, display: String): Boolean {
            ShadowBuild.setManufacturer(manufacturer)
            ShadowBuild.setBrand(brand)
            ReflectionHelpers.setStaticField(Build::class.java, "DISPLAY", display)
            return FileLogger.isHarmonyOS()
        }
        assertTrue(isHarmony("HUAWEI", "HONOR", "HarmonyOS 2.0.0"))
        assertTrue(isHarmony("HUAWEI", "HUAWEI", "EMUI 12"))
        assertFalse(isHarmony("HUAWEI", "HONOR", "EMUI 12"))
        assertFalse(isHarmony("Xiaomi", "Xiaomi", "HarmonyOS 2.0.0"))
    }
}
