package com.ixvonex.tripmate

/**
 * Запись маршрута / плана поездки.
 */
data class PlanItem(
    val id: String,
    val dateISO: String,     // день путешествия
    val time: String?,       // время или null
    val title: String,       // заголовок короткий
    val note: String,        // описание / детали
    val kind: String,
    val place: String?,      // опционально — название места
    val done: Boolean,       // выполнено ли
    val createdBy: String,
    val createdAt: Long,
) {
    /**
     * Also omits id; time and place stay as null entries rather than being dropped, so the map
     * keeps every key.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "dateISO" to dateISO,
        "time" to time,
        "title" to title,
        "note" to note,
        "kind" to kind,
        "place" to place,
        "done" to done,
        "createdBy" to createdBy,
        "createdAt" to createdAt,
    )
}
