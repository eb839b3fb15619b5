/*
 * Immutable value for one heartbeat status: eleven fields made of flags, four strings and two
 * sequence counters, with equality, hashing and text built from every field.
 */
package app.kiosk;

import kotlin.jvm.internal.Intrinsics;

public final class Heartbeat {
  public final boolean ok;
  public final boolean revoked;
  public final boolean wipe;
  public final String url;
  public final String role;
  public final String label;
  public final String printerIp;
  public final boolean camera;
  public final int reloadSeq;
  public final int wipeSeq;
  public final boolean screenOn;

  /**
   * Stores the arguments as given, without checks.
   */
  public Heartbeat(boolean ok, boolean revoked, boolean wipe, String url, String role, String label, String printerIp, boolean camera, int reloadSeq, int wipeSeq, boolean screenOn) {
    this.ok = ok;
    this.revoked = revoked;
    this.wipe = wipe;
    this.url = url;
    this.role = role;
    this.label = label;
    this.printerIp = printerIp;
    this.camera = camera;
    this.reloadSeq = reloadSeq;
    this.wipeSeq = wipeSeq;
    this.screenOn = screenOn;
  }

  @Override
  public final String toString() {
    // Lists every field by name; a null string shows as the text null.
    return "Heartbeat(ok=" + this.ok + ", revoked=" + this.revoked + ", wipe=" + this.wipe + ", url=" + this.url + ", role=" + this.role + ", label=" + this.label + ", printerIp=" + this.printerIp + ", camera=" + this.camera + ", reloadSeq=" + this.reloadSeq + ", wipeSeq=" + this.wipeSeq + ", screenOn=" + this.screenOn + ")";
  }

  @Override
  public final int hashCode() {
    // Fields are combined in declaration order with the usual multiply-by-31 step, e.g. ok true
    // (1231) then revoked false (1237) gives 1231*31+1237 = 39398 after two fields.
    int hash = Boolean.hashCode(this.ok);
    hash = hash * 31 + Boolean.hashCode(this.revoked);
    hash = hash * 31 + Boolean.hashCode(this.wipe);
    // hashCode needs url, role, label and printerIp to be non-null, while equals compares them
    // null-safely through areEqual.
    hash = hash * 31 + this.url.hashCode();
    hash = hash * 31 + this.role.hashCode();
    hash = hash * 31 + this.label.hashCode();
    hash = hash * 31 + this.printerIp.hashCode();
    hash = hash * 31 + Boolean.hashCode(this.camera);
    hash = hash * 31 + Integer.hashCode(this.reloadSeq);
    hash = hash * 31 + Integer.hashCode(this.wipeSeq);
    hash = hash * 31 + Boolean.hashCode(this.screenOn);
    return hash;
  }

  @Override
  public final boolean equals(Object other) {
    // Identity short-circuits; otherwise each of the eleven fields must match, checked in
    // declaration order and stopping at the first difference.
    if (this == other) {
      return true;
    } else if (!(other instanceof Heartbeat)) {
      return false;
    } else {
      Heartbeat that = (Heartbeat) other;
      if (this.ok != that.ok) {
        return false;
      } else if (this.revoked != that.revoked) {
        return false;
      } else if (this.wipe != that.wipe) {
        return false;
      } else if (!Intrinsics.areEqual(this.url, that.url)) {
        return false;
      } else if (!Intrinsics.areEqual(this.role, that.role)) {
        return false;
      } else if (!Intrinsics.areEqual(this.label, that.label)) {
        return false;
      } else if (!Intrinsics.areEqual(this.printerIp, that.printerIp)) {
        return false;
      } else if (this.camera != that.camera) {
        return false;
      } else if (this.reloadSeq != that.reloadSeq) {
        return false;
      } else if (this.wipeSeq != that.wipeSeq) {
        return false;
      } else {
        // The last field decides the result once all the others matched.
        return this.screenOn == that.screenOn;
      }
    }
  }
}
