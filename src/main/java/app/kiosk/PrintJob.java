/*
 * Immutable value for a print job: an id, a kind and a payload string, with equality and hashing
 * over all three.
 */
package app.kiosk;

import kotlin.jvm.internal.Intrinsics;

public final class PrintJob {
  public final String jobId;
  public final String kind;
  public final String payload;

  public PrintJob(String jobId, String kind, String payload) {
    this.jobId = jobId;
    this.kind = kind;
    this.payload = payload;
  }

  @Override
  public final String toString() {
    // jobId is labelled id in the text.
    return "PrintJob(id=" + this.jobId + ", kind=" + this.kind + ", payload=" + this.payload + ")";
  }

  @Override
  public final int hashCode() {
    // All three fields must be non-null; e.g. jobId "a" (97), kind "" and payload "" give
    // (97*31+0)*31+0 = 93217.
    return (this.jobId.hashCode() * 31 + this.kind.hashCode()) * 31 + this.payload.hashCode();
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof PrintJob)) {
      return false;
    } else {
      PrintJob that = (PrintJob) other;
      if (!Intrinsics.areEqual(this.jobId, that.jobId)) {
        return false;
      } else if (!Intrinsics.areEqual(this.kind, that.kind)) {
        return false;
      } else {
        // Payload is compared last, after id and kind.
        return Intrinsics.areEqual(this.payload, that.payload);
      }
    }
  }
}
