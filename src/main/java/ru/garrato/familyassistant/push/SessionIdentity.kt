package ru.garrato.familyassistant.push

/** Account, device and generation of a session. */
data class SessionIdentity(
    val userId: String,
    val deviceId: String,
    val generation: String,
)
