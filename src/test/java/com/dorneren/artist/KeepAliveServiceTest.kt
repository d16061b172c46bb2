package com.dorneren.artist

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.MediaPlayer
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/** KeepAliveModule and KeepAliveService as the app joins them, polling the orders stub from stubs/. */
@RunWith(RobolectricTestRunner::class)
class KeepAliveServiceTest {

    companion object {
        private const val TOKEN = "test-token"
        private lateinit var stub: Process
        private var port = 0

        @BeforeClass
        @JvmStatic
        fun startStub() {
            port = ServerSocket(0).use { it.localPort }
            val java = File(System.getProperty("java.home"), "bin/java").path
            stub = ProcessBuilder(java, "stubs/OrdersStub.java", "$port", TOKEN).start()
            stub.inputStream.bufferedReader().readLine()
        }

        @AfterClass
        @JvmStatic
        fun stopStub() {
            stub.destroy()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val mainLooper = shadowOf(Looper.getMainLooper())
    private val url get() = "http://127.0.0.1:$port"
    private var playersCreated = 0
    private lateinit var module: KeepAliveModule

    @Before
    fun setUp() {
        newProcess()
        // The device's decoder: every source plays for half a second.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        ShadowMediaPlayer.setCreateListener { _, _ -> playersCreated++ }
        module = reactModules()["KeepAliveModule"] as KeepAliveModule
    }

    private fun addOrder(artistId: String, orderId: String) {
        val conn = URL("$url/artists/$artistId/orders").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer $TOKEN")
        conn.outputStream.use { it.write("{\"id\":\"$orderId\"}".toByteArray()) }
        assertEquals(201, conn.responseCode)
    }

    /** Android's part: it creates and starts the service that KeepAliveModule.start asked for. */
    private fun startService(): ServiceController<KeepAliveService> {
        module.start()
        val intent = shadowOf(app).nextStartedService
        assertEquals(KeepAliveService::class.java.name, intent.component?.className)
        return Robolectric.buildService(KeepAliveService::class.java, intent).create().startCommand(0, 1)
    }

    private fun log(): String {
        val date = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        return File(app.getExternalFilesDir("logs"), "keepalive_service_$date.log").readText()
    }

    /** Polls run off the main thread: waits until the count-th has ended, then runs the main looper. */
    private fun awaitPolls(count: Int) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (Regex("Next poll scheduled").findAll(log()).count() < count) {
            assertTrue("poll $count did not end", System.nanoTime() < deadline)
            Thread.sleep(20)
        }
        mainLooper.idle()
    }

    @Test
    fun configuredServiceStartsPollsWithThePersistedValuesAndStops() {
        addOrder("artist-1", "order-1")
        module.configure(url, TOKEN, "artist-1")
        val prefs = app.getSharedPreferences("keep_alive_prefs", Context.MODE_PRIVATE)
        assertEquals(
            listOf(TOKEN, "artist-1", url),
            listOf("auth_token", "artist_id", "api_base_url").map { prefs.getString(it, null) }
        )

        // Started again by an alarm in a new process, the service has only the persisted copy.
        newProcess()
        val service = startService()
        assertEquals(true, resolved(module::isRunning))
        awaitPolls(1)
        assertTrue(log().contains("new: [order-1]"))

        module.stop()
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        assertEquals(false, resolved(module::isRunning))
    }

    @Test
    fun newOrderRepeatsTheAlertUntilStoppedAndKnownOrdersStayQuietUntilReset() {
        module.configure(url, TOKEN, "artist-2")
        addOrder("artist-2", "order-1")
        val service = startService()
        awaitPolls(1)
        assertEquals(1, playersCreated)
        mainLooper.idleFor(Duration.ofSeconds(5))
        assertEquals(2, playersCreated)
        module.stopRepeatingPlayback()
        mainLooper.idleFor(Duration.ofSeconds(30))
        assertEquals(2, playersCreated)

        module.triggerPoll()
        awaitPolls(2)
        assertEquals(2, playersCreated)
        module.resetKnownOrders()
        module.triggerPoll()
        awaitPolls(3)
        assertEquals(3, playersCreated)
        module.stopRepeatingPlayback()
        service.destroy()
    }

    @Test
    fun wrongTokenOrUnreachableServerIsLoggedAndRaisesNothing() {
        addOrder("artist-3", "order-1")
        module.configure(url, "wrong-token", "artist-3")
        val service = startService()
        awaitPolls(1)
        assertTrue(log().contains("HTTP 401"))

        val closedPort = ServerSocket(0).use { it.localPort }
        module.configure("http://127.0.0.1:$closedPort", TOKEN, "artist-3")
        module.triggerPoll()
        awaitPolls(2)
        assertTrue(log().contains("ConnectException"))
        assertEquals(0, playersCreated)
        service.destroy()
    }

    @Test
    fun eachPollSchedulesTheNextPollAndTheWatchdogUntilStopped() {
        module.configure(url, TOKEN, "artist-4")
        val service = startService()
        awaitPolls(1)
        val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarms = alarmManager.scheduledAlarms.associateBy { shadowOf(it.operation).savedIntent.action }
        assertEquals(setOf(PollAlarmReceiver.ACTION_POLL, PollAlarmReceiver.ACTION_WATCHDOG), alarms.keys)
        assertTrue(alarms.values.all { it.allowWhileIdle && it.type == AlarmManager.RTC_WAKEUP })
        val now = System.currentTimeMillis()
        assertTrue(alarms.getValue(PollAlarmReceiver.ACTION_POLL).triggerAtTime > now)
        assertEquals(15L, Math.round((alarms.getValue(PollAlarmReceiver.ACTION_WATCHDOG).triggerAtTime - now) / 60_000.0))

        service.destroy()
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }

    @Test
    fun playSoundPlaysTheOrderToneOnceAndStopSoundStopsIt() {
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        module.playSound()
        assertEquals(R.raw.order, shadowOf(player).sourceResId)
        assertTrue(player!!.isPlaying)
        module.stopSound()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun batteryOptimizationIsReadAndItsExemptionRequestedWithTheGeneralListAsFallback() {
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, resolved(module::isIgnoringBatteryOptimizations))

        module.requestIgnoreBatteryOptimization()
        val request = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:${app.packageName}", request.dataString)

        // Where no activity answers the per-app request, the general list opens instead.
        shadowOf(app).checkActivities(true)
        val general = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        shadowOf(app.packageManager).addResolveInfoForIntent(general, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "BatterySettings" }
        })
        module.requestIgnoreBatteryOptimization()
        assertEquals(general.action, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun huaweiAndHonorDevicesCountAsHuawei() {
        fun isHuawei(manufacturer: String, brand: String): Any? {
            ShadowBuild.setManufacturer(manufacturer)
            ShadowBuild.setBrand(brand)
            return resolved(module::isHuaweiDevice)
        }
        assertEquals(listOf(true, true, false), listOf(isHuawei("HUAWEI", "HUAWEI"), isHuawei("Honor", "HONOR"), isHuawei("Xiaomi", "Redmi")))
    }

    /** The JDK's TLS plays the device's: on the JVM, Robolectric's Conscrypt drops SSLParameters' server names. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    fun sniSocketFactorySendsTheFixedServerName() {
        // A local server reads the TLS ClientHello, where the server name travels in the clear.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val hello = ArrayBlockingQueue<String>(1)
        thread {
            server.accept().use { socket ->
                val bytes = ByteArray(4096)
                hello.offer(String(bytes, 0, socket.getInputStream().read(bytes), Charsets.ISO_8859_1))
            }
        }
        val service = Robolectric.buildService(KeepAliveService::class.java).get()
        val factory = SniSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory(), service, "orders.example.test")
        val socket = factory.createSocket(InetAddress.getLoopbackAddress(), server.localPort) as SSLSocket
        thread { runCatching { socket.use { it.startHandshake() } } }
        assertTrue(hello.poll(10, TimeUnit.SECONDS)!!.contains("orders.example.test"))
        server.close()
    }
}
