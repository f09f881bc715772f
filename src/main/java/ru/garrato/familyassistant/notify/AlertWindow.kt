/*
 * Decides whether a repeated alert sounds; it stays quiet within five minutes (300 000 ms) of the
 * last one unless the clock went back.
 */
package ru.garrato.familyassistant.notify

/**
 * Окно, в котором повторный алерт приходит тихо.
 */
object AlertWindow {
  const val WINDOW_MS = 5 * 60_000L

  /**
   * Звучит ли алерт: да, если прошлого алерта не было, часы ушли назад или
   * с [lastAlertAt] прошло не меньше [WINDOW_MS].
   */
  fun sounds(lastAlertAt: Long?, now: Long): Boolean =
    lastAlertAt == null || now < lastAlertAt || now - lastAlertAt >= WINDOW_MS
}
