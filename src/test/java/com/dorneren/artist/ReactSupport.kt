package com.dorneren.artist

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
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
