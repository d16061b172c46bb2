/*
 * Tests ScanCodeModule under Robolectric. A scan call starts the capture activity for a result.
 * The test checks the intent that was started, then sends back a result through the React
 * context's onActivityResult, as the capture activity would. The shared scan helper checks the
 * intent's extras on every call, so each case covers both the launch and the answer. Order
 * matters: the host activity must be resumed on the context before a scan can start, and a result
 * must arrive before the module takes another scan.
 */
package com.dorneren.artist

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The camera is a device: the capture activity's result comes back through React Native's onActivityResult. */
@RunWith(RobolectricTestRunner::class)
class ScanCodeModuleTest {

    /**
     * JUnit makes a new instance of the class for each test method, so the context, module,
     * activity and the module's busy state all start fresh for each test.
     */
    private val context = BridgeReactContext(RuntimeEnvironment.getApplication())
    private val scanner = reactModules(context)["ScanCode"] as ScanCodeModule
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Starts a scan and hands back the capture activity's result, as it would return it. */
    private fun scan(prompt: String?, resultCode: Int, contents: String?): Any? = resolved { promise ->
        scanner.scan(prompt, promise)
        // Robolectric records startActivityForResult on the shadow, and this call removes the
        // oldest record, so each scan uses up its own launch.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", started.intent.component?.className)
        assertEquals("QR_CODE", started.intent.getStringExtra("SCAN_FORMATS"))
        // With a null prompt the module has to fall back to its fixed default message.
        assertEquals(prompt ?: "将券码二维码放入框内，即可自动识别", started.intent.getStringExtra("PROMPT_MESSAGE"))
        // The helper passes back the request code the module chose itself, so the result matches
        // this scan.
        context.onActivityResult(activity, started.requestCode, resultCode, Intent().putExtra("SCAN_RESULT", contents))
    }

    @Test
    fun scanResolvesTheTrimmedCodeAndNullForCancelOrBlank() {
        context.onHostResume(activity)
        // Spaces around the code are removed. A cancel and a code of only spaces ("  " trims to
        // empty) both resolve null instead of rejecting.
        assertEquals("CODE-1", scan("对准券码", Activity.RESULT_OK, " CODE-1 "))
        assertEquals(null, scan(null, Activity.RESULT_CANCELED, null))
        assertEquals(null, scan(null, Activity.RESULT_OK, "  "))
    }

    @Test
    fun scanRejectsWithoutActivityAndWhileBusyAndIgnoresOtherRequestCodes() {
        // onHostResume has not run yet, so the context has no current activity to start the
        // capture from.
        val noActivity = mock(Promise::class.java)
        scanner.scan(null, noActivity)
        assertEquals("reject" to "E_NO_ACTIVITY", settled(noActivity))

        context.onHostResume(activity)
        val first = mock(Promise::class.java)
        scanner.scan(null, first)
        val busy = mock(Promise::class.java)
        scanner.scan(null, busy)
        assertEquals("reject" to "E_BUSY", settled(busy))

        // A result for request code 1 must leave the pending promise unsettled, which shows the
        // module filters results by its own code.
        context.onActivityResult(activity, 1, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "OTHER"))
        assertEquals(null, settled(first))
        // The first scan's launch is the oldest one recorded, so its request code is read here.
        val requestCode = shadowOf(activity).nextStartedActivityForResult.requestCode
        context.onActivityResult(activity, requestCode, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "CODE-2"))
        assertEquals("resolve" to "CODE-2", settled(first))
        // After a result, a new scan can start.
        assertEquals("CODE-3", scan(null, Activity.RESULT_OK, "CODE-3"))
    }
}
