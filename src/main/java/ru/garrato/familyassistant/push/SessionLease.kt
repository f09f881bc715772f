package ru.garrato.familyassistant.push

/** A session's identity, its endpoint, token and revision. */
data class SessionLease(
    val identity: SessionIdentity,
    val baseUrl: String,
    val token: String,
    val revision: String,
)
