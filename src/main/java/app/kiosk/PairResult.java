/*
 * Immutable value holding the token, print token, PIN, URL, role, label, printer address and
 * camera flag of a pairing reply, compared and hashed over all eight fields.
 */
package app.kiosk;

import kotlin.jvm.internal.Intrinsics;

/// What the pairing call returns.
public final class PairResult {
  public final String token;
  public final String printToken;
  public final String pin;
  public final String url;
  public final String role;
  public final String label;
  public final String printerIp;
  public final boolean camera;

  /**
   * PairDeviceCoroutine fills every string here from optString with a non-null default.
   */
  public PairResult(String token, String printToken, String pin, String url, String role, String label, String printerIp, boolean camera) {
    this.token = token;
    this.printToken = printToken;
    this.pin = pin;
    this.url = url;
    this.role = role;
    this.label = label;
    this.printerIp = printerIp;
    this.camera = camera;
  }

  @Override
  public final String toString() {
    return "PairResult(token=" + this.token + ", printToken=" + this.printToken + ", pin=" + this.pin + ", url=" + this.url + ", role=" + this.role + ", label=" + this.label + ", printerIp=" + this.printerIp + ", camera=" + this.camera + ")";
  }

  @Override
  public final int hashCode() {
    // Starts from token's hash and folds in the rest by multiplying by 31, e.g. token "a" (97) and
    // printToken "" (0) give 97*31+0 = 3007 after two fields; all seven strings must be non-null.
    int hash = this.token.hashCode();
    hash = hash * 31 + this.printToken.hashCode();
    hash = hash * 31 + this.pin.hashCode();
    hash = hash * 31 + this.url.hashCode();
    hash = hash * 31 + this.role.hashCode();
    hash = hash * 31 + this.label.hashCode();
    hash = hash * 31 + this.printerIp.hashCode();
    hash = hash * 31 + Boolean.hashCode(this.camera);
    return hash;
  }

  @Override
  public final boolean equals(Object other) {
    // Identity short-circuits; otherwise the fields are compared null-safely in declaration order,
    // stopping at the first mismatch.
    if (this == other) {
      return true;
    } else if (!(other instanceof PairResult)) {
      return false;
    } else {
      PairResult that = (PairResult) other;
      if (!Intrinsics.areEqual(this.token, that.token)) {
        return false;
      } else if (!Intrinsics.areEqual(this.printToken, that.printToken)) {
        return false;
      } else if (!Intrinsics.areEqual(this.pin, that.pin)) {
        return false;
      } else if (!Intrinsics.areEqual(this.url, that.url)) {
        return false;
      } else if (!Intrinsics.areEqual(this.role, that.role)) {
        return false;
      } else if (!Intrinsics.areEqual(this.label, that.label)) {
        return false;
      } else if (!Intrinsics.areEqual(this.printerIp, that.printerIp)) {
        return false;
      } else {
        // The camera flag decides once all the strings matched.
        return this.camera == that.camera;
      }
    }
  }
}
