/*
 * Holds an immutable, insertion-ordered map of panel layout states and converts it to and from
 * JSON. withPanel returns a new instance with the layout stored under its own key. layoutFor
 * builds a "componentId/panelId" key and, if that finds nothing, falls back to lookups by panel id
 * alone. fromJson is lenient: blank, unparsable or layout-free input yields empty(). Fields that
 * are missing or of the wrong type take their values from ExtensionPanelLayoutState.defaults.
 * toJson writes a schema tag plus a "panels" object, which is the wrapped form that fromJson
 * reads.
 */
package com.obtabex.android

import org.json.JSONObject

class ExtensionPanelLayouts private constructor(
    private val panelLayouts: Map<String, ExtensionPanelLayoutState>
) {
    /**
     * The copy into a LinkedHashMap keeps insertion order, which is also the order toJson writes,
     * and later changes to the map passed in do not affect this instance.
     */
    val panels: Map<String, ExtensionPanelLayoutState> = LinkedHashMap(panelLayouts)

    fun withPanel(
        componentId: String,
        panelId: String,
        layout: ExtensionPanelLayoutState?
    ): ExtensionPanelLayouts {
        val normalizedPanelId = normalizeId(panelId)
        // A blank panel id or a null layout leaves the collection unchanged and returns the same
        // instance.
        if (normalizedPanelId.isBlank() || layout == null) {
            return this
        }
        // The component id is resolved in order: the argument, then the layout's own componentId,
        // then the panel id. For example, " " with layout componentId "" and panel "notes"
        // resolves to "notes".
        val resolvedComponentId = normalizeId(componentId).ifBlank {
            layout.componentId.ifBlank { normalizedPanelId }
        }
        val nextLayout = layout.withPanel(resolvedComponentId, normalizedPanelId)
        // toMutableMap copies into a LinkedHashMap, so put replaces any entry with the same key in
        // its original position and leaves this instance untouched.
        return ExtensionPanelLayouts(
            panels.toMutableMap().apply {
                put(nextLayout.key, nextLayout)
            }
        )
    }

    fun withPanel(
        panelId: String,
        layout: ExtensionPanelLayoutState?
    ): ExtensionPanelLayouts {
        val normalizedPanelId = normalizeId(panelId)
        // This overload prefers the layout's non-blank componentId and otherwise uses the panel id
        // as the component.
        val componentId = layout?.componentId?.takeIf { it.isNotBlank() } ?: normalizedPanelId
        return withPanel(componentId, normalizedPanelId, layout)
    }

    fun layoutFor(componentId: String, panelId: String): ExtensionPanelLayoutState? {
        // The fallback key "panelId/panelId" matches layouts that were stored without a separate
        // component id.
        return panels[keyFor(componentId, panelId)]
            ?: panels[keyFor(panelId, panelId)]
    }

    fun layoutFor(panelId: String): ExtensionPanelLayoutState? {
        val normalizedPanelId = normalizeId(panelId)
        // If the exact key misses, this returns the first layout in insertion order whose panelId
        // equals the trimmed argument.
        return panels[keyFor(normalizedPanelId, normalizedPanelId)]
            ?: panels.values.firstOrNull { it.panelId == normalizedPanelId }
    }

    fun isEmpty(): Boolean = panels.isEmpty()

    fun toJson(): String {
        val root = JSONObject()
            .put("schema", "grab-ai.windows-client.panel-layouts.v1")
        val panelObject = JSONObject()
        panels.values.forEach { layout ->
            panelObject.put(
                layout.key,
                JSONObject()
                    .put("componentId", layout.componentId)
                    .put("panelId", layout.panelId)
                    .put("opened", layout.opened)
                    .put("collapsed", layout.collapsed)
                    .put("docked", layout.docked)
                    .put("offsetX", layout.offsetX)
                    .put("offsetY", layout.offsetY)
                    .put("width", layout.width)
                    .put("height", layout.height)
            )
        }
        return root.put("panels", panelObject).toString()
    }

    companion object {
        fun empty(): ExtensionPanelLayouts = ExtensionPanelLayouts(emptyMap())

        fun fromJson(raw: String?): ExtensionPanelLayouts {
            // Null, empty and whitespace-only input return empty() without attempting to parse.
            if (raw.orEmpty().trim().isBlank()) {
                return empty()
            }
            // Any parse or type exception inside the block is caught, and the whole result becomes
            // empty().
            return runCatching {
                val root = JSONObject(raw.orEmpty().trim())
                // Accepts either a wrapped {"panels": {...}} document or a bare map of layouts.
                val panelObject = root.optJSONObject("panels") ?: root
                val nextPanels = linkedMapOf<String, ExtensionPanelLayoutState>()
                val keys = panelObject.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val normalizedKey = normalizeId(key)
                    // "schema" and "panels" are skipped because a bare map is read from the root
                    // object, where these keys are not layouts.
                    if (normalizedKey.isBlank() || normalizedKey == "schema" || normalizedKey == "panels") {
                        continue
                    }
                    // Entries whose values are not JSON objects are ignored.
                    val node = panelObject.optJSONObject(key) ?: continue
                    val layout = layoutFromNode(normalizedKey, node)
                    // Entries that resolve to the same layout key overwrite each other, so the
                    // last one read wins.
                    nextPanels[layout.key] = layout
                }
                if (nextPanels.isEmpty()) {
                    empty()
                } else {
                    ExtensionPanelLayouts(nextPanels)
                }
            }.getOrDefault(empty())
        }

        private fun layoutFromNode(
            layoutKey: String,
            node: JSONObject
        ): ExtensionPanelLayoutState {
            val explicitComponentId = node.textValue("componentId")
            val explicitPanelId = node.textValue("panelId")
            // Keys have the form "componentId/panelId"; explicit fields take precedence.
            val slashIndex = layoutKey.indexOf('/')
            val componentId = explicitComponentId.ifBlank {
                if (slashIndex > 0) layoutKey.substring(0, slashIndex).trim() else ""
            }
            val panelId = explicitPanelId.ifBlank {
                if (slashIndex > 0) layoutKey.substring(slashIndex + 1).trim() else layoutKey
            }
            val resolvedComponentId = componentId.ifBlank { panelId }
            val defaults = ExtensionPanelLayoutState.defaults(
                componentId = resolvedComponentId,
                panelId = panelId
            )
            return ExtensionPanelLayoutState(
                componentId = resolvedComponentId,
                panelId = panelId,
                opened = node.booleanValue("opened", defaults.opened),
                collapsed = node.booleanValue("collapsed", defaults.collapsed),
                docked = node.booleanValue("docked", defaults.docked),
                offsetX = node.doubleValue("offsetX", defaults.offsetX),
                offsetY = node.doubleValue("offsetY", defaults.offsetY),
                width = node.doubleValue("width", defaults.width),
                height = node.doubleValue("height", defaults.height)
            )
        }

        private fun JSONObject.booleanValue(field: String, fallback: Boolean): Boolean {
            // Only a real JSON boolean is accepted; a string such as "true" falls back to the
            // default.
            return opt(field) as? Boolean ?: fallback
        }

        private fun JSONObject.textValue(field: String): String {
            return (opt(field) as? String)?.trim().orEmpty()
        }

        private fun JSONObject.doubleValue(field: String, fallback: Double): Double {
            // Any numeric type is widened to Double, and NaN or infinite values fall back to the
            // default.
            return (opt(field) as? Number)?.toDouble()?.takeIf { it.isFinite() } ?: fallback
        }

        private fun keyFor(componentId: String, panelId: String): String {
            val normalizedComponentId = normalizeId(componentId)
            val normalizedPanelId = normalizeId(panelId)
            // An empty key is returned whenever either part is blank, so such lookups match only a
            // layout stored under "".
            return if (normalizedComponentId.isBlank() || normalizedPanelId.isBlank()) {
                ""
            } else {
                "$normalizedComponentId/$normalizedPanelId"
            }
        }

        private fun normalizeId(id: String?): String = id?.trim().orEmpty()
    }
}
