package app.kiosk;

import android.content.Context;
import android.content.SharedPreferences;

/// The app's one preferences store.
public final class KioskPrefs {
  public final SharedPreferences sp;

  public KioskPrefs(Context context) {
    this.sp = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE);
  }

  /// Paired while a kd_ token is stored.
  public final boolean isPaired() {
    return sp.getString("kd_token", "").startsWith("kd_");
  }

  /// The stored print token, else the kd_ token.
  public final String deviceKey() {
    String printToken = sp.getString("print_token", "");
    return printToken.isEmpty() ? sp.getString("kd_token", "") : printToken;
  }
}
