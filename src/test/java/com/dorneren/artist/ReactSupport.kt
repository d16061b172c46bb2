package com.dorneren.artist

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import org.mockito.MockedStatic
import org.mockito.Mockito
import org.robolectric.RuntimeEnvironment

/**
 * Plays React Native's part: a React context for the app from the manifest, and the native
 * modules of its ReactNativeHost's packages, by name, as React Native creates them.
 */
fun reactModules(context: BridgeReactContext = BridgeReactContext(RuntimeEnvironment.getApplication())): Map<String, NativeModule> {
    val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost
    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    val packages = getPackages.invoke(host) as List<ReactPackage>
    return packages.flatMap { it.createNativeModules(context) }.associateBy { it.name }
}

/** Arguments.createMap needs React Native's native library; a JavaOnlyMap takes its place. */
fun javaOnlyMaps(): MockedStatic<Arguments> =
    Mockito.mockStatic(Arguments::class.java).also { mocked ->
        mocked.`when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
    }

/** How a promise was settled: the method called on it ("resolve" or "reject") and its first argument. */
fun settled(promise: Promise): Pair<String, Any?>? =
    Mockito.mockingDetails(promise).invocations.singleOrNull()?.let { it.method.name to it.arguments.firstOrNull() }

/** How a JS call settled the promise that it was handed. */
fun settle(call: (Promise) -> Unit): Pair<String, Any?>? = Mockito.mock(Promise::class.java).also(call).let(::settled)

/** What a JS call resolved its promise with. */
fun resolved(call: (Promise) -> Unit): Any? {
    val (method, value) = settle(call)!!
    check(method == "resolve") { "$method $value" }
    return value
}

/**
 * Android starts each process with fresh statics; Robolectric keeps one class loader for all
 * tests, so a test that needs a new process resets the process-wide state here.
 */
fun newProcess() {
    fun reset(owner: Class<*>, name: String, value: Any?) =
        owner.getDeclaredField(name).run { isAccessible = true; set(null, value) }
    reset(FileLogger::class.java, "isInitialized", false)
    reset(FileLogger::class.java, "logFile", null)
    listOf("baseUrl", "token", "artistId").forEach { reset(KeepAliveService::class.java, it, null) }
    KeepAliveService.resetKnownOrders()
    KeepAliveService.stopRepeatingPlayback()
}
