package com.bridenex.artist

import com.dorneren.artist.javaOnlyMaps
import com.dorneren.artist.reactModules
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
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
    val promise = mock(Promise::class.java)
    javaOnlyMaps().use {
      val appInfo = reactModules()["AppInfoModule"] as com.dorneren.artist.AppInfoModule
      appInfo.getAppVersion(promise)
    }
    val result = ArgumentCaptor.forClass(Any::class.java)
    verify(promise).resolve(result.capture())
    assertEquals(JavaOnlyMap.of("versionName", "1.0.0", "versionCode", 1.0), result.value)
  }
}
