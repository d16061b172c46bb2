package com.dorneren.artist

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The README's example, not a test: the host's part and no more. Robolectric brings MainApplication
 * up from the manifest, the modules come from its ReactNativeHost's package, and this plays the JS
 * side against the orders stub (stubs/OrdersStub.java), given as -Dapi=URL -Dtoken=TOKEN -Dartist=ID.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The device's decoder plays the order tone for a second.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val keepAlive = reactModules()["KeepAliveModule"] as KeepAliveModule
        keepAlive.configure(System.getProperty("api"), System.getProperty("token"), System.getProperty("artist"))
        keepAlive.start()
        // Android's part: it creates and starts the service that start() asked for.
        val service = Robolectric.buildService(KeepAliveService::class.java, shadowOf(app).nextStartedService)
        service.create().startCommand(0, 1)
        println("isRunning: ${resolved(keepAlive::isRunning)}")

        val log = app.getExternalFilesDir("logs")!!.listFiles()!!.single()
        while (!log.readText().contains("Next poll scheduled")) Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        keepAlive.stopRepeatingPlayback()
        keepAlive.stop()
        service.destroy()
        println("isRunning after stop: ${resolved(keepAlive::isRunning)}")
        println("${log.path}:\n${log.readText()}")
    }
}
