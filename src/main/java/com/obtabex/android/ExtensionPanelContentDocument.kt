/*
 * Turns a JSON payload into a read-only panel document tree. The tree runs from the document to
 * its sections, and each section holds rows, fields with their options, and actions. Malformed
 * JSON or a wrong schema makes the whole document null. An invalid child is dropped through
 * mapNotNull without failing its parent. A section left with no content is discarded, and so is a
 * document left with no sections.
 */
package com.obtabex.android

import org.json.JSONException
import org.json.JSONObject

data class ExtensionPanelContentDocument(
  val schema: String,
  val revision: String,
  val title: String,
  val message: String,
  val sections: List<ExtensionPanelContentSection>,
) {
  companion object {
    /**
     * fromJson accepts only roots whose schema text equals this value, and it always stores this
     * constant as the schema.
     */
    private const val PLATFORM_SCHEMA = "grab-ai.windows-client.extension-panel.v1"

    /**
     * Only JSONException is caught, so malformed input returns null while any other exception
     * still propagates.
     */
    fun fromJsonString(value: String): ExtensionPanelContentDocument? {
      return try {
        fromJson(JSONObject(value))
      } catch (_: JSONException) {
        null
      }
    }

    fun fromJson(root: JSONObject?): ExtensionPanelContentDocument? {
      // A null root or a schema mismatch rejects the payload before any section is examined.
      if (root == null || root.contentText("schema", 120) != PLATFORM_SCHEMA) return null
      val sections = root.optJSONArray("sections")
        .contentObjects(8)
        .mapNotNull(::sectionFromJson)
      // If every section is dropped, for example one section whose rows are all blank, the
      // document is null.
      if (sections.isEmpty()) return null
      return ExtensionPanelContentDocument(
        schema = PLATFORM_SCHEMA,
        revision = root.contentText("revision", 160),
        title = root.contentText("title", 120),
        message = root.contentText("message", 300),
        sections = sections,
      )
    }

    private fun sectionFromJson(node: JSONObject): ExtensionPanelContentSection? {
      val kind = node.contentText("kind", 40).trim().lowercase()
      // The kind is compared after trim and lowercase, so " Visual-Surface " is also skipped.
      if (kind == "visual-surface") return null
      val rows = node.optJSONArray("rows")
        .contentObjects(24)
        .mapNotNull(::rowFromJson)
      val fields = node.optJSONArray("fields")
        .contentObjects(12)
        .mapNotNull(::fieldFromJson)
      val actions = node.optJSONArray("actions")
        .contentObjects(8)
        .mapNotNull(::actionFromJson)
      // A section survives only with at least one valid row, field or action.
      if (rows.isEmpty() && fields.isEmpty() && actions.isEmpty()) return null
      return ExtensionPanelContentSection(
        kind = contentKind(kind, listOf("summary", "form", "list")),
        title = node.contentText("title", 120),
        message = node.contentText("message", 300),
        rows = rows,
        fields = fields,
        actions = actions,
      )
    }

    private fun rowFromJson(node: JSONObject): ExtensionPanelContentRow? {
      val label = node.contentText("label", 120)
      val value = node.contentText("value", 500)
      // A row needs a non-blank label or value; status is optional.
      if (label.isBlank() && value.isBlank()) return null
      return ExtensionPanelContentRow(label, value, node.contentText("status", 80))
    }

    private fun fieldFromJson(node: JSONObject): ExtensionPanelContentField? {
      val id = contentId(node.contentText("id", 80))
      // A field without an id is dropped, and a blank label falls back to the id.
      if (id.isBlank()) return null
      return ExtensionPanelContentField(
        id = id,
        label = node.contentText("label", 120).ifBlank { id },
        kind = contentKind(node.contentText("kind", 40), listOf("text", "textarea", "select", "hidden")),
        value = node.contentText("value", 4000),
        placeholder = node.contentText("placeholder", 160),
        required = node.optBoolean("required", false),
        error = node.contentText("error", 240),
        options = node.optJSONArray("options")
          .contentObjects(16)
          .mapNotNull(::optionFromJson),
      )
    }

    private fun optionFromJson(node: JSONObject): ExtensionPanelContentOption? {
      val value = node.contentText("value", 160)
      // An option without a value is dropped, and a blank label falls back to the value.
      if (value.isBlank()) return null
      return ExtensionPanelContentOption(value, node.contentText("label", 160).ifBlank { value })
    }

    private fun actionFromJson(node: JSONObject): ExtensionPanelContentAction? {
      val id = contentId(node.contentText("id", 80))
      if (id.isBlank()) return null
      return ExtensionPanelContentAction(
        id = id,
        label = node.contentText("label", 120).ifBlank { id },
        style = contentKind(node.contentText("style", 40), listOf("primary", "secondary", "danger")),
        icon = contentKind(node.contentText("icon", 40), listOf("add", "refresh", "play", "delete", "save")),
        enabled = node.optBoolean("enabled", true),
      )
    }
  }
}
