// Stand-in for the Relay's room beyond its sockets (StandInServer holds those): the room's Bases as
// members (more than one when the setting standin.relay.bases asks, each with its own sessions), the
// room's other devices, which are not this app (the setting standin.relay.devices names them), the
// room summary made from who is online, and the relay member route a Base answers for its room:
// POST /api/base/relay/members/remove {targetDeviceId} drops one, for an admin member only.
package com.obtabex.android.stubs

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

internal class StandInRelay(bases: List<StandInBase>, deviceNames: List<String>) {
    private val baseMembers = bases.map { member(it.baseId, it.baseName, "base", true) }
    private val devices = CopyOnWriteArrayList(deviceNames.mapIndexed { i, name -> member("device-${i + 1}", name, "client", false) })

    /** The Bases, then the other devices. */
    val members: List<JSONObject> get() = baseMembers + devices

    fun removeDevice(deviceId: String): Boolean = devices.removeIf { it.optString("deviceId") == deviceId }

    /** The summary of [room] from its online [members]. */
    fun summary(room: String, members: List<JSONObject>): JSONObject {
        val statuses = members.filter { it.optString("role") == "base" }.map {
            JSONObject()
                .put("roomId", room)
                .put("baseDeviceId", it.optString("deviceId"))
                .put("baseName", it.optString("deviceName"))
                .put("baseOnline", it.optBoolean("online"))
                .put("statusSource", "relay-presence")
        }
        return JSONObject()
            .put("roomId", room)
            .put("roomOnline", members.isNotEmpty())
            .put("onlineBases", statuses.count { it.optBoolean("baseOnline") })
            .put("baseStatuses", JSONArray(statuses))
    }

    /** The member route asked of a Base by the member [from]; null for any other route. */
    fun memberRoute(
        method: String,
        path: String,
        body: JSONObject?,
        from: JSONObject,
        remove: (String) -> Boolean,
    ): StandInReply? {
        val targetDeviceId = body?.optString("targetDeviceId").orEmpty()
        return when {
            method != "POST" || path != "/api/base/relay/members/remove" -> null
            !from.optBoolean("admin") -> StandInReply(403, JSONObject().put("error", "admin permission required"))
            remove(targetDeviceId) -> StandInReply(200, JSONObject().put("removed", targetDeviceId))
            else -> StandInReply(404, JSONObject().put("error", "no removable member: $targetDeviceId"))
        }
    }

    private fun member(deviceId: String, deviceName: String, role: String, admin: Boolean) =
        JSONObject()
            .put("sessionId", UUID.randomUUID().toString())
            .put("deviceId", deviceId)
            .put("deviceName", deviceName)
            .put("role", role)
            .put("roomRole", role)
            .put("appRole", if (role == "base") "base" else "android")
            .put("admin", admin)
            .put("online", true)
}
