package ru.garrato.familyassistant.push

/**
 * Одна попытка регистрации FCM: сессия, токен и версия токена.
 */
internal data class FcmAttempt(
    val session: SessionLease,
    val token: String,
    val tokenVersion: Long,
)
