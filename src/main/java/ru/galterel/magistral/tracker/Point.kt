package ru.galterel.magistral.tracker

/** Точка в очереди отправки. */
data class Point(
    val id: Long,
    val atMs: Long,
    val lat: Double,
    val lon: Double,
    val accuracy: Float?,
    val speedMs: Float?,
    val batt: Int?
)
