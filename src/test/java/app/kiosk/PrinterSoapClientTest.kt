/*
 * Checks, against local TestServers, which printer answers PrinterSoapClient.sendSoap accepts, how
 * it words each failure, and in which order it tries its endpoints.
 */
package app.kiosk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PrinterSoapClientTest {
  private val textJob = "<epos-print><text lang=\"en\">Bon</text></epos-print>"
  private val imageJob = "<epos-print><image/></epos-print>"

  /** The failure's message, or null when sendSoap printed. */
  private fun send(address: String, soap: String) = Result.success(PrinterSoapClient().sendSoap(address, soap)).exceptionOrNull()?.message

  @Test
  fun answerRules() {
    // Only port 8008 answers here; the other endpoints are closed.
    TestServer("127.0.0.2", 8008).use { printer ->
      printer.body = "<response success=\"true\"/>"
      assertNull(send("127.0.0.2", imageJob))
      // An answer without a success attribute is expected to pass for the text job but to be
      // reported as unclear for the image job.
      printer.body = "<response/>"
      assertNull(send("127.0.0.2", textJob))
      assertTrue(send("127.0.0.2", imageJob)!!.contains("Antwort unklar @ http://127.0.0.2:8008 |"))
      printer.body = "<response success=\"false\" code=\"EX_ENPC_TIMEOUT\"/>"
      // The timeout code is expected as a printer timeout and other codes verbatim, each followed
      // by the endpoint URL and a separator.
      assertTrue(send("127.0.0.2", textJob)!!.startsWith("Drucker 127.0.0.2 nicht erreichbar. Drucker-Timeout @ http://127.0.0.2:8008 |"))
      printer.body = "<response success=\"false\" code=\"EPTR_COVER_OPEN\"/>"
      assertTrue(send("127.0.0.2", textJob)!!.contains(". EPTR_COVER_OPEN @ http://127.0.0.2:8008 |"))
      printer.status = 500
      // An HTTP 500 is expected to be reported by its status code.
      assertTrue(send("127.0.0.2", imageJob)!!.contains(". 500 @ http://127.0.0.2:8008 |"))
    }
    // Once the server is closed nothing answers, and the message is expected to list each endpoint
    // in turn: http port 8008, https, https port 8043, then plain http.
    assertEquals(
      "Drucker 127.0.0.2 nicht erreichbar. keine Verbindung @ http://127.0.0.2:8008 | keine Verbindung @ https://127.0.0.2 | " +
        "keine Verbindung @ https://127.0.0.2:8043 | keine Verbindung @ http://127.0.0.2",
      send("127.0.0.2", textJob),
    )
    // A blank address is expected to fail with its own message.
    assertEquals("Keine Drucker-IP", send(" ", textJob))
  }

  @Test
  fun hostIsTakenFromAddress() {
    TestServer("127.0.0.2", 8008).use { printer ->
      printer.body = "<response success=\"true\"/>"
      // Spaces, scheme, port and path are expected to be dropped from the address, leaving only
      // the host for the request.
      assertNull(send(" https://127.0.0.2:9100/drucker ", textJob))
      // Exactly one request arrives: the first endpoint answered, so no other is tried.
      assertEquals("/cgi-bin/epos/service.cgi?devid=local_printer&timeout=10000 $textJob", printer.requests.single())
    }
  }
}
