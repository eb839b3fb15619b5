/*
 * Runs device pairing as a coroutine body: create copies the activity and code into a fresh
 * instance, invoke starts that copy, and invokeSuspend makes the RPC and turns the JSON reply into
 * a PairResult or throws.
 */
package app.kiosk;

import android.os.Build;

import ch.cyrelin.device.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/// Pairs this device with the server using the entered code.
public final class PairDeviceCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
  public final MainActivity activity;
  public final String code;

  public PairDeviceCoroutine(MainActivity activity, String code, Continuation e) {
    super(2, e);
    this.activity = activity;
    this.code = code;
  }

  @Override
  public final Continuation create(Object value, Continuation completion) {
    return new PairDeviceCoroutine(this.activity, this.code, completion);
  }

  @Override
  public final Object invoke(Object scope, Object completion) {
    // Each call builds a new instance through create, so separate invocations share no coroutine
    // state.
    return ((PairDeviceCoroutine) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
  }

  /**
   * Sends the pairing code and the device model to the server and returns the
   * pairing data. Throws if the server refuses or answers without a valid token.
   */
  @Override
  public final Object invokeSuspend(Object result) {
    try {
      // A failure the coroutine was resumed with is rethrown before any work.
      ResultKt.throwOnFailure(result);
      DeviceApi deviceApi = this.activity.deviceApi;
      String model = Build.MODEL;
      // Surrounding whitespace is trimmed from the code and the device model is sent as the label,
      // e.g. code " 123456 " goes out as "123456".
      JSONObject params = (new JSONObject()).put("p_code", StringsKt.trim(code).toString()).put("p_label", model);
      // rpc returns the reply object directly, so this body waits for it without suspending.
      JSONObject res = deviceApi.rpc("kiosk_device_pair", params);
      // A missing ok field counts as a refusal.
      boolean ok = res.optBoolean("ok", false);
      if (!ok) {
        throw new IllegalStateException("Kopplung fehlgeschlagen");
      } else {
        String token = res.optString("token", "");
        // The prefix check is case-sensitive, and an empty or missing token fails it.
        if (!StringsKt.startsWith(token, "kd_", false)) {
          throw new IllegalStateException("Ung\u00fcltige Server-Antwort");
        } else {
          String printToken = res.optString("printToken", "");
          String pin = res.optString("pin", "");
          String url = res.optString("url", "");
          String role = res.optString("role", "");
          // label falls back to the device model, the other strings to empty and camera to false.
          String label = res.optString("label", model);
          String printerIp = res.optString("printerIp", "");
          boolean camera = res.optBoolean("camera", false);
          return new PairResult(token, printToken, pin, url, role, label, printerIp, camera);
        }
      }
    } catch (Throwable thrown) {
      // Exceptions, including the two IllegalStateExceptions above, reach the caller unwrapped.
      throw rethrow(thrown);
    }
  }

  // Rethrows checked exceptions unchanged.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
