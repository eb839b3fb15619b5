/*
 * Wraps the device server's JSON rpc endpoint in blocking calls. heartbeat, claimJobs and
 * completeJob each build a JSONObject of p_-prefixed parameters, hand it to rpc, and turn the
 * answer into typed values, with defaults for missing fields. Only rpc talks to the network, and
 * it turns a refused or unreadable answer into an IllegalStateException. The base URL is read on
 * every call, while one OkHttpClient serves all calls of an instance.
 */
package app.kiosk

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The device server's calls. Each is an rpc by name, its parameters p_-prefixed, posted as JSON to
 * the server's base URL, which the system property kiosk.server sets.
 */
class DeviceApi {
  private val baseUrl
    get() = System.getProperty("kiosk.server", "").trimEnd('/')
  private val client =
    OkHttpClient.Builder()
      .connectTimeout(8, TimeUnit.SECONDS)
      .readTimeout(20, TimeUnit.SECONDS)
      .build()

  /** Posts [params] to the rpc [name] and returns its JSON answer; blocks. */
  fun rpc(name: String, params: JSONObject): JSONObject {
    val request =
      Request.Builder()
        .url("$baseUrl/rpc/$name")
        .post(params.toString().toRequestBody("application/json".toMediaType()))
        .build()
    // The body is read before the status check so that both failure messages can quote up to 80 of
    // its characters; use closes the response on every path.
    client.newCall(request).execute().use { response ->
      val body = response.body?.string().orEmpty()
      if (!response.isSuccessful) throw IllegalStateException("Server ${response.code}: ${body.take(80)}")
      // Any body that is not a single JSON object, an empty one included, fails to parse and is
      // rethrown with its first 80 characters.
      try {
        return JSONObject(body)
      } catch (e: JSONException) {
        throw IllegalStateException("Keine JSON-Antwort: ${body.take(80)}")
      }
    }
  }

  fun heartbeat(token: String, lastError: String): Heartbeat {
    val res = rpc("kiosk_device_heartbeat", JSONObject().put("p_token", token).put("p_error", lastError))
    // Missing booleans read as false, except screenOn, which defaults to true; missing numbers
    // read as 0.
    return Heartbeat(
      res.optBoolean("ok", false),
      res.optBoolean("revoked", false),
      res.optBoolean("wipe", false),
      res.optString("url", ""),
      res.optString("role", ""),
      res.optString("label", ""),
      res.optString("printerIp", ""),
      res.optBoolean("camera", false),
      res.optInt("reloadSeq", 0),
      res.optInt("wipeSeq", 0),
      res.optBoolean("screenOn", true),
    )
  }

  fun claimJobs(printToken: String): List<PrintJob> {
    // A missing jobs array gives an empty list, while a job without an id throws JSONException
    // from getString.
    val jobs = rpc("kiosk_print_claim", JSONObject().put("p_token", printToken)).optJSONArray("jobs") ?: JSONArray()
    return (0 until jobs.length()).map { i ->
      val job = jobs.getJSONObject(i)
      PrintJob(job.getString("id"), job.optString("kind", ""), job.optString("payload", ""))
    }
  }

  fun completeJob(printToken: String, jobId: String, error: String?, ok: Boolean) {
    // The answer is not read, and a null error is sent as an empty string.
    rpc(
      "kiosk_print_complete",
      JSONObject().put("p_token", printToken).put("p_job_id", jobId).put("p_error", error ?: "").put("p_ok", ok),
    )
  }
}
