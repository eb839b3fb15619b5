package ch.cyrelin.device

import app.kiosk.UpdateChecker
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
  @Test
  fun installsOnlyNewerVersion() {
    val app = RuntimeEnvironment.getApplication()
    System.setProperty("kiosk.server", Stubs.server)
    val apk = File("target/update.apk").apply { writeText("APK") }
    fun installs(): Int {
      UpdateChecker.checkUpdate(app)
      return shadowOf(app).broadcastIntents.count { it.action == "ch.cyrelin.device.UPDATE" }
    }
    // The installed versionCode is 1.
    Stubs.admin("version", JSONObject().put("versionCode", 1).put("apk", apk.absolutePath))
    assertEquals(0, installs())
    Stubs.admin("version", JSONObject().put("versionCode", 2).put("apk", apk.absolutePath))
    // The count covers every broadcast so far, so 1 means the first check sent none and this one
    // sent one.
    assertEquals(1, installs())
  }
}
