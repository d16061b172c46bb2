package com.bridenex.artist

/**
 * Robolectric uses this in place of MainApplication (its Test-prefix convention). The device
 * part: a device gives the app its native library folder, which SoLoader.init reads.
 */
class TestMainApplication : MainApplication() {
  override fun onCreate() {
    applicationInfo.nativeLibraryDir = filesDir.absolutePath
    super.onCreate()
  }
}
