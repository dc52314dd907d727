/*
 * Declares the relay message formats as fixed RelayJsonSchema values and maps an incoming type
 * string to one of them. forType returns one of seven schemas, or null for any other string, and
 * validate on the result checks the whole object. Nested data such as presence members has its own
 * schema with no type, which forType never returns. The two component permission schemas share a
 * field list built by componentEventFields.
 */
package com.obtabex.android

object RelayMessageSchemas {
    /**
     * Only type, requestId, method and path must be present. targetBaseId and body may be absent,
     * but if body is given it must be an object rather than an array.
     */
    val REQUEST = RelayJsonSchema(
        name = "relay.request",
        type = "relay.request",
        fields = listOf(
            RelayJsonField("type", RelayJsonKind.STRING),
            RelayJsonField("requestId", RelayJsonKind.STRING),
            RelayJsonField("method", RelayJsonKind.STRING),
            RelayJsonField("path", RelayJsonKind.STRING),
            RelayJsonField("targetBaseId", RelayJsonKind.STRING, required = false),
            RelayJsonField("body", RelayJsonKind.OBJECT, required = false),
        ),
    )

    /**
     * status is the only INT field. body accepts either an object or an array, while errorDetail
     * must be an object. A response carrying only type, requestId and status passes.
     */
    val RESPONSE = RelayJsonSchema(
        name = "relay.response",
        type = "relay.response",
        fields = listOf(
            RelayJsonField("type", RelayJsonKind.STRING),
            RelayJsonField("requestId", RelayJsonKind.STRING),
            RelayJsonField("status", RelayJsonKind.INT),
            RelayJsonField("baseId", RelayJsonKind.STRING, required = false),
            RelayJsonField("baseName", RelayJsonKind.STRING, required = false),
            RelayJsonField("body", RelayJsonKind.OBJECT_OR_ARRAY, required = false),
            RelayJsonField("error", RelayJsonKind.STRING, required = false),
            RelayJsonField("errorDetail", RelayJsonKind.OBJECT, required = false),
        ),
    )
    
    /**
     * members must be present and be an array, but this schema does not look inside it.
     * PRESENCE_MEMBER describes one element, and running its validateAll on members would also
     * flag an empty list.
     */
    val PRESENCE = RelayJsonSchema(
        name = "relay.presence",
        type = "relay.presence",
        fields = listOf(
            RelayJsonField("type", RelayJsonKind.STRING),
            RelayJsonField("room", RelayJsonKind.STRING, required = false),
            RelayJsonField("time", RelayJsonKind.STRING, required = false),
            RelayJsonField("members", RelayJsonKind.ARRAY),
        ),
    )

    /**
     * type is null, so validate skips the type check, and no case in forType returns this schema.
     * Six fields are required. roomRole and appRole may be absent, and removed has no counterpart
     * among RelayMember's properties.
     */
    val PRESENCE_MEMBER = RelayJsonSchema(
        name = "relay.presence.members[]",
        type = null,
        fields = listOf(
            RelayJsonField("sessionId", RelayJsonKind.STRING),
            RelayJsonField("deviceId", RelayJsonKind.STRING),
            RelayJsonField("deviceName", RelayJsonKind.STRING),
            RelayJsonField("role", RelayJsonKind.STRING),
            RelayJsonField("roomRole", RelayJsonKind.STRING, required = false),
            RelayJsonField("appRole", RelayJsonKind.STRING, required = false),
            RelayJsonField("admin", RelayJsonKind.BOOLEAN),
            RelayJsonField("online", RelayJsonKind.BOOLEAN),
            RelayJsonField("removed", RelayJsonKind.BOOLEAN, required = false),
        ),
    )

    /**
     * Requires sessionId. dirty may be absent, but when present it must be a boolean.
     */
    val SESSION_TRANSCRIPT = RelayJsonSchema(
        name = "session.transcript",
        type = "session.transcript",
        fields = listOf(
            RelayJsonField("type", RelayJsonKind.STRING),
            RelayJsonField("baseId", RelayJsonKind.STRING, required = false),
            RelayJsonField("sessionId", RelayJsonKind.STRING),
            RelayJsonField("dirty", RelayJsonKind.BOOLEAN, required = false),
        ),
    )

    /**
     * Unlike the transcript schema, sessionId is optional here and message is the one required
     * payload field.
     */
    val SESSION_ERROR = RelayJsonSchema(
        name = "session.error",
        type = "session.error",
        fields = listOf(
            RelayJsonField("type", RelayJsonKind.STRING),
            RelayJsonField("baseId", RelayJsonKind.STRING, required = false),
            RelayJsonField("sessionId", RelayJsonKind.STRING, required = false),
            RelayJsonField("message", RelayJsonKind.STRING),
        ),
    )

    /**
     * Both component schemas use the same field list. Only type and componentId must be present,
     * and every other field is an optional string.
     */
    val COMPONENT_PERMISSION_CHANGED = RelayJsonSchema(
        name = "component.permission.changed",
        type = "component.permission.changed",
        fields = componentEventFields(),
    )

    /**
     * Has the same fields as COMPONENT_PERMISSION_CHANGED. Only the name and the expected type
     * string differ, so each type is validated against its own schema.
     */
    val COMPONENT_PERMISSION_RUNTIME = RelayJsonSchema(
        name = "grab-ai.component.permission-runtime.v1",
        type = "grab-ai.component.permission-runtime.v1",
        fields = componentEventFields(),
    )

    /**
     * Matching is exact and case-sensitive on the whole string, so "relay.Request" gives null.
     */
    fun forType(type: String): RelayJsonSchema? = when (type) {
        "component.permission.changed" -> COMPONENT_PERMISSION_CHANGED
        "grab-ai.component.permission-runtime.v1" -> COMPONENT_PERMISSION_RUNTIME
        "relay.request" -> REQUEST
        "relay.response" -> RESPONSE
        "relay.presence" -> PRESENCE
        "session.transcript" -> SESSION_TRANSCRIPT
        "session.error" -> SESSION_ERROR
        else -> null
    }

    /**
     * Builds a new list on each call, so the two component schemas hold equal but separate lists.
     */
    private fun componentEventFields(): List<RelayJsonField> = listOf(
        RelayJsonField("type", RelayJsonKind.STRING),
        RelayJsonField("schema", RelayJsonKind.STRING, required = false),
        RelayJsonField("baseId", RelayJsonKind.STRING, required = false),
        RelayJsonField("componentId", RelayJsonKind.STRING),
        RelayJsonField("panelId", RelayJsonKind.STRING, required = false),
        RelayJsonField("permission", RelayJsonKind.STRING, required = false),
        RelayJsonField("decision", RelayJsonKind.STRING, required = false),
        RelayJsonField("previousDecision", RelayJsonKind.STRING, required = false),
        RelayJsonField("operation", RelayJsonKind.STRING, required = false),
        RelayJsonField("runtimePolicy", RelayJsonKind.STRING, required = false),
        RelayJsonField("correlationId", RelayJsonKind.STRING, required = false),
        RelayJsonField("updatedAt", RelayJsonKind.STRING, required = false),
    )
}
