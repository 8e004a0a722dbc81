/*
 * Holds one timed chat-head entry and converts it to and from a JSON object keyed id, at, kind,
 * title, body and route, or builds it from a loosely typed map.
 */
package com.rensato.app

import org.json.JSONObject

data class ChatHeadMoment(
    val id: String,
    val atMs: Long,
    val kind: String,
    val title: String,
    val body: String,
    val route: String,
) {
    /**
     * atMs is written under the key "at", which is the key both readers use.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("at", atMs)
        .put("kind", kind)
        .put("title", title)
        .put("body", body)
        .put("route", route)

    companion object {
        // A missing "at" reads as 0 and a missing "kind" as "dhikr".
        fun fromJson(json: JSONObject): ChatHeadMoment = ChatHeadMoment(
            id = json.optString("id"),
            atMs = json.optLong("at"),
            kind = json.optString("kind", "dhikr"),
            title = json.optString("title"),
            body = json.optString("body"),
            route = json.optString("route"),
        )

        // Mirrors fromJson. Missing or null entries become empty strings, and kind becomes
        // "dhikr". "at" is read only when it is a Number, so a String such as "5" gives 0.
        fun fromMap(map: Map<*, *>): ChatHeadMoment = ChatHeadMoment(
            id = map["id"]?.toString().orEmpty(),
            atMs = (map["at"] as? Number)?.toLong() ?: 0L,
            kind = map["kind"]?.toString() ?: "dhikr",
            title = map["title"]?.toString().orEmpty(),
            body = map["body"]?.toString().orEmpty(),
            route = map["route"]?.toString().orEmpty(),
        )
    }
}
