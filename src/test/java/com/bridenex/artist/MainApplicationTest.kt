package com.bridenex.artist

import com.dorneren.artist.AppInfoModule
import com.dorneren.artist.javaOnlyMaps
import com.dorneren.artist.reactModules
import com.dorneren.artist.resolved
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {

  @Test
  fun startsMainApplicationWhosePackageRegistersTheFourModules() {
    assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
    assertEquals(setOf("AppInfoModule", "KeepAliveModule", "ScanCode", "WXApi"), reactModules().keys)
  }

  @Test
  fun getAppVersionResolvesTheManifestVersion() {
    val appInfo = reactModules()["AppInfoModule"] as AppInfoModule
    val version = javaOnlyMaps().use { resolved(appInfo::getAppVersion) }
    assertEquals(JavaOnlyMap.of("versionName", "1.0.0", "versionCode", 1.0), version)
  }
}
