package app.kiosk;

import ch.cyrelin.device.KioskService;

/// Continuation of the kiosk service loop.
public final class KioskServiceContinuation extends a3.c_2 {
  public Object result;
  public int label;
  public final KioskService service;
  public KioskService cachedService;

  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    // Flag the call as a resumption.
    this.label |= -2147483648;
    return KioskService.runLoop(service, this);
  }

  public KioskServiceContinuation(KioskService service, y2.e_2 completion) {
    super(completion);
    this.service = service;
  }

  public int cachedInt;
}
