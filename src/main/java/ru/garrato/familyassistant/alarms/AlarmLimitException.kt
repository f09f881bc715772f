package ru.garrato.familyassistant.alarms

/** Отдельный тип для превышения лимита будильников. */
class AlarmLimitException(message: String?) : IllegalStateException(message)
