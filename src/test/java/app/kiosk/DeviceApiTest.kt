/*
 * Runs DeviceApi against a local TestServer on a port the system picks, with kiosk.server pointed
 * at it. One test checks that every heartbeat field is read and that token and error reach the
 * right rpc. The other checks the messages for a refused answer and for a non-JSON answer.
 */
package app.kiosk

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DeviceApiTest {
  @Test
  fun heartbeatReadsItsFields() {
    TestServer("127.0.0.1", 0).use { server ->
      System.setProperty("kiosk.server", server.url)
      server.body =
        """{"ok":true,"revoked":false,"wipe":true,"url":"http://kiosk.test/","role":"kasse","label":"Theke",
          "printerIp":"127.0.0.9","camera":true,"reloadSeq":3,"wipeSeq":2,"screenOn":false}"""
      val hb = DeviceApi().heartbeat("kd_1", "alt")
      assertEquals(Heartbeat(true, false, true, "http://kiosk.test/", "kasse", "Theke", "127.0.0.9", true, 3, 2, false), hb)
      // TestServer records each request as URI, a space, then the body, so splitting at the first
      // space separates the two.
      val (path, body) = server.requests.single().split(" ", limit = 2)
      assertEquals("/rpc/kiosk_device_heartbeat", path)
      assertEquals("kd_1 alt", JSONObject(body).let { it.getString("p_token") + " " + it.getString("p_error") })
    }
  }

  @Test
  fun badAnswersThrowWithWhy() {
    TestServer("127.0.0.1", 0).use { server ->
      System.setProperty("kiosk.server", server.url)
      server.status = 503
      server.body = "Wartung"
      val notOk = assertThrows(IllegalStateException::class.java) { DeviceApi().heartbeat("kd_1", "") }
      // Traced through rpc: status 503 fails the success check, and the body is quoted after the
      // code.
      assertEquals("Server 503: Wartung", notOk.message)
      server.status = 200
      server.body = "<html>"
      val notJson = assertThrows(IllegalStateException::class.java) { DeviceApi().rpc("kiosk_print_claim", JSONObject()) }
      // A 200 answer whose body is not JSON gets past the status check and fails at parsing
      // instead.
      assertEquals("Keine JSON-Antwort: <html>", notJson.message)
    }
  }
}
