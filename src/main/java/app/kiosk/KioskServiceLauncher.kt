package app.kiosk

import ch.cyrelin.device.KioskService

/**
 * Runs the kiosk service loop ([KioskService.runLoop]) as a coroutine body.
 */
class KioskServiceLauncher(private val service: KioskService) {
  /**
   * Suspends for as long as service.runLoop() runs.
   */
  suspend fun run() {
    service.runLoop()
  }
}
