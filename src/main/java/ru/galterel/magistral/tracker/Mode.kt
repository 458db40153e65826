package ru.galterel.magistral.tracker

/** Режим рейса, как его называет бэкенд. */
enum class Mode(val wire: String, val active: Boolean) {
    IDLE("idle", false),
    WAIT("wait", false),
    TRIP("trip", true),
    UNKNOWN("unknown", false);

    companion object {
        /** Сохранённое или полученное слово; всё прочее — UNKNOWN. */
        fun of(wire: String?): Mode = values().firstOrNull { it.wire == wire } ?: UNKNOWN
    }
}
