/*
 * Holds the suspended state of KioskService.runLoop and re-enters that method with this same
 * object whenever it is resumed.
 */
package app.kiosk;

import ch.cyrelin.device.KioskService;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/// Continuation of the kiosk service loop.
public final class KioskServiceContinuation extends ContinuationImpl {
  public Object result;
  public int label;
  public final KioskService service;
  /**
   * Fields left for runLoop's use; nothing in this class reads or writes them.
   */
  public KioskService cachedService;

  @Override
  public final Object invokeSuspend(Object result) {
    // The resumed value is stored before runLoop is called again.
    this.result = result;
    // Flag the call as a resumption.
    this.label |= Integer.MIN_VALUE;
    return service.runLoop(this);
  }

  /**
   * completion is the continuation resumed once the loop finishes.
   */
  public KioskServiceContinuation(KioskService service, Continuation completion) {
    super(completion);
    this.service = service;
  }

  public int cachedInt;
}
