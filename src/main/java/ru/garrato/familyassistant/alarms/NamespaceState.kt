package ru.garrato.familyassistant.alarms

/** Состояние эпох дома; null — границы нет. */
data class NamespaceState(
    val grant: Long?,
    val tombstone: Long?,
    val invalidated: Long?,
    val localEpoch: Long?,
)
