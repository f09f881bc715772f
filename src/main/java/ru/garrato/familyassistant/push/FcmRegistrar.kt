/*
 * Sends FCM registration as a chain of scheduled attempts guarded by a ticket counter. request
 * increments the ticket and schedules an immediate attempt. Any later request or cancel changes
 * the ticket, so older attempts stop at their next check.
 */
package ru.garrato.familyassistant.push

import java.util.concurrent.atomic.AtomicLong

/**
 * Отправляет регистрацию FCM с повторами. Каждый новый запрос или отмена
 * меняют билет, и попытки со старым билетом прекращаются.
 */
internal class FcmRegistrar(
    private val schedule: (delayMs: Long, work: () -> Unit) -> Unit,
    private val read: () -> FcmAttempt?,
    private val send: (FcmAttempt) -> Int,
    private val result: (FcmAttempt, Int) -> Unit,
) {
    private val ticket = AtomicLong()

    fun request() = enqueue(ticket.incrementAndGet(), attempt = 0, delayMs = 0)

    fun cancel() {
        ticket.incrementAndGet()
    }

    private fun enqueue(expected: Long, attempt: Int, delayMs: Long) {
        schedule(delayMs) {
            if (ticket.get() != expected) return@schedule
            val current = read() ?: return@schedule
            val status = send(current)
            // This check runs after the send, so a status from a cancelled chain is never
            // reported.
            if (ticket.get() != expected) return@schedule
            // Данные сменились за время запроса — начать заново с текущими,
            // исход устаревшей попытки не записывается.
            if (read() != current) {
                // request increments the ticket, so the current chain ends here.
                request()
                return@schedule
            }
            result(current, status)
            if (retryable(status) && ticket.get() == expected) {
                // Pauses grow with each attempt: attempt 0 waits 2 s, attempt 1 waits 15 s,
                // attempt 2 waits 60 s, and attempt 3 and later wait 300 s.
                enqueue(expected, attempt + 1, PAUSES[minOf(attempt, PAUSES.lastIndex)])
            }
        }
    }

    companion object {
        val PAUSES = longArrayOf(2_000, 15_000, 60_000, 300_000)

        // Повторяются сетевой сбой (0), 404, 408, 429 и 5xx; прочие ответы
        // автоматический повтор не исправит.
        fun retryable(status: Int): Boolean =
            status == 0 || status == 404 || status == 408 || status == 429 || status >= 500
    }
}
