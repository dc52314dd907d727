/*
 * Turns panel content documents into Compose forms and converts loose input (strings, JSON
 * objects, nested maps) into such documents. Input goes through the Any? and String extensions, or
 * through JSONObject after a Map is rebuilt as JSON, and reaches the document type's fromJson or
 * fromJsonString. ExtensionPanelContentRenderer seeds one shared state map from initialValues()
 * and passes it to every section. Fields write their edits into that map, and action buttons send
 * a copy of it to onAction. Rows, fields and actions are drawn by private helpers that choose
 * layout and colour from string kinds and styles.
 */
package com.obtabex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Schema identifier for this panel document format, kept as an exact string constant.
 */
const val EXTENSION_PANEL_CONTENT_SCHEMA = "grab-ai.windows-client.extension-panel.v1"

fun JSONObject.toExtensionPanelContentDocument(): ExtensionPanelContentDocument? =
    ExtensionPanelContentDocument.fromJson(this)

/**
 * Accepts a ready document, a JSONObject, a Map or a JSON string, and returns null for any other
 * type. In the String branch the smart cast selects the String overload below, so the call does
 * not recurse into this function. A Map is first rebuilt as a JSONObject, and any key that is not
 * a String is dropped.
 */
fun Any?.toExtensionPanelContentDocumentOrNull(): ExtensionPanelContentDocument? = when (this) {
    is ExtensionPanelContentDocument -> this
    is JSONObject -> toExtensionPanelContentDocument()
    is Map<*, *> -> toPanelContentJsonObjectOrNull()?.toExtensionPanelContentDocument()
    is String -> toExtensionPanelContentDocumentOrNull()
    else -> null
}

fun String.toExtensionPanelContentDocumentOrNull(): ExtensionPanelContentDocument? =
    ExtensionPanelContentDocument.fromJsonString(this)

/**
 * Flattens the fields of every section, hidden ones included, into id to value pairs. If two
 * fields share an id, associate keeps the later one.
 */
fun ExtensionPanelContentDocument.initialValues(): Map<String, String> =
    sections.flatMap { it.fields }.associate { field -> field.id to field.value }

/**
 * Arguments are passed by position in this order: sections, rows, fields, actions, options. For
 * example, two sections with 3 and 1 rows give a row total of 4.
 */
fun ExtensionPanelContentDocument.controlCounts(): ExtensionPanelContentControlCounts =
    ExtensionPanelContentControlCounts(
        sections.size,
        sections.sumOf { it.rows.size },
        sections.sumOf { it.fields.size },
        sections.sumOf { it.actions.size },
        sections.flatMap { it.fields }.sumOf { it.options.size },
    )

@Composable
fun ExtensionPanelSnapshotRowsRenderer(
    rows: List<ExtensionPanelSnapshotRow>,
    modifier: Modifier = Modifier,
) {
    // Snapshot rows have no status, so the empty string falls to the default branch of
    // panelRowStatusColor.
    PanelContentRows(
        rows = rows.map { row -> ExtensionPanelContentRow(row.label, row.value, "") },
        modifier = modifier.fillMaxWidth(),
    )
}

@Composable
fun ExtensionPanelContentRenderer(
    document: ExtensionPanelContentDocument,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onAction: (String, Map<String, String>) -> Unit = { _, _ -> },
) {
    // Field values are reset whenever the revision or the sections change.
    val stateKey = remember(document.revision, document.sections) {
        "${document.revision}:${document.sections.hashCode()}"
    }
    // The map is rebuilt only when stateKey changes. A new revision or new sections therefore
    // throw away the user's edits, and every other recomposition keeps them.
    val values = remember(stateKey) {
        mutableStateMapOf<String, String>().apply { putAll(document.initialValues()) }
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header is drawn only when the title or the message has visible text.
        if (document.title.isNotBlank() || document.message.isNotBlank()) {
            PanelContentHeader(document)
        }
        // Every section gets the same values map, so a field edit in one section is included in
        // the actions of all sections.
        document.sections.forEach { section ->
            PanelContentSectionView(section, values, enabled, onAction)
        }
    }
}

@Composable
private fun PanelContentHeader(
    document: ExtensionPanelContentDocument,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (document.title.isNotBlank()) {
            Text(
                text = document.title,
                color = Color(0xFF111827),
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        if (document.message.isNotBlank()) {
            Text(
                text = document.message,
                color = Color(0xFF64748B),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun PanelContentSectionView(
    section: ExtensionPanelContentSection,
    values: MutableMap<String, String>,
    enabled: Boolean,
    onAction: (String, Map<String, String>) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xFFF8FAFC))
            .border(1.dp, Color(0xFFE5E7EB), RoundedCornerShape(6.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (section.title.isNotBlank()) {
            Text(
                text = section.title,
                color = Color(0xFF111827),
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        if (section.message.isNotBlank()) {
            Text(
                text = section.message,
                color = Color(0xFF64748B),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (section.rows.isNotEmpty()) {
            PanelContentRows(section.rows)
        }
        // Hidden fields are not drawn, but their initial values stay in the values map and are
        // still sent with every action.
        section.fields.filter { it.kind != "hidden" }.forEach { field ->
            val value = values[field.id].orEmpty()
            // Remembered per map and field, so the lambda stays the same across recompositions.
            // Writing into the snapshot state map causes the fields that read it to recompose.
            val onValueChange = remember(values, field) {
                { savedValue: String ->
                    values[field.id] = savedValue
                }
            }
            PanelContentFieldView(
                field = field,
                value = value,
                onValueChange = onValueChange,
            )
        }
        if (section.actions.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                items(
                    section.actions.size,
                    null,
                    PanelContentSectionTypeLookup(PanelContentSectionNoContentType, section.actions),
                ) { index -> PanelContentSectionItemContent(section.actions, enabled, onAction, values)(this, index) }
            }
        }
    }
}

/**
 * Lays out label and value pairs. Labels are held between 76 and 118 dp and cut to one line, and
 * the value takes the remaining width.
 */
@Composable
private fun PanelContentRows(
    rows: List<ExtensionPanelContentRow>,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = row.label,
                    modifier = Modifier.widthIn(min = 76.dp, max = 118.dp),
                    color = Color(0xFF64748B),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The value text is coloured from the row's status string.
                Text(
                    text = row.value,
                    modifier = Modifier.weight(1f),
                    color = panelRowStatusColor(row.status),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
private fun PanelContentFieldView(
    field: ExtensionPanelContentField,
    value: String,
    onValueChange: (String) -> Unit,
) {
    // Any kind other than "textarea" or "select" becomes a single-line text field. This includes
    // unknown kinds and blank kinds.
    when (field.kind) {
        "textarea" -> OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 92.dp),
            textStyle = MaterialTheme.typography.bodySmall,
            label = {
                Text(field.requiredLabel(), maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            placeholder = {
                Text(field.placeholder, maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            supportingText = panelFieldErrorText(field),
            isError = field.error.isNotBlank(),
            singleLine = false,
            minLines = 3,
            maxLines = 6,
        )
        "select" -> PanelContentSelectField(field, value, onValueChange)
        else -> OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp),
            textStyle = MaterialTheme.typography.bodySmall,
            label = {
                Text(field.requiredLabel(), maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            placeholder = {
                Text(field.placeholder, maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            supportingText = panelFieldErrorText(field),
            isError = field.error.isNotBlank(),
            singleLine = true,
        )
    }
}

@Composable
private fun PanelContentSelectField(
    field: ExtensionPanelContentField,
    value: String,
    onValueChange: (String) -> Unit,
) {
    // The open or closed state is remembered per field id, so a menu does not carry its open state
    // over to another field.
    val expanded = remember(field.id) { mutableStateOf(false) }
    // The label of the matching option is shown. If no option matches, the raw value is shown, and
    // a blank result falls back to the placeholder. For example, value "b" with options a/Alpha
    // and b/Beta shows "Beta", and value "" shows the placeholder.
    val selected = field.options.firstOrNull { it.value == value }?.label ?: value
    Box(modifier = Modifier.fillMaxWidth()) {
        OutlinedButton(
            onClick = { expanded.value = true },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
        ) {
            Text(
                text = "${field.requiredLabel()}: ${selected.ifBlank { field.placeholder }}",
                modifier = Modifier.weight(1f),
                color = Color(0xFF111827),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
        ) {
            field.options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.label, style = MaterialTheme.typography.bodySmall) },
                    onClick = {
                        onValueChange(option.value)
                        expanded.value = false
                    },
                )
            }
        }
    }
    // OutlinedButton has no supporting text slot, so the error is drawn as separate text below the
    // box, in the same colour the text fields use for errors.
    if (field.error.isNotBlank()) {
        Text(
            text = field.error,
            color = Color(0xFFB91C1C),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
internal fun PanelContentActionButton(
    action: ExtensionPanelContentAction,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // "primary" gets a filled button. Only "danger" changes the outlined text colour, and any
    // other style gets the neutral outlined look.
    val danger = action.style == "danger"
    if (action.style == "primary") {
        Button(
            onClick = onClick,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF111827)),
        ) {
            Text(action.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    } else {
        OutlinedButton(
            onClick = onClick,
            enabled = enabled,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = if (danger) Color(0xFFB91C1C) else Color(0xFF334155),
            ),
        ) {
            Text(action.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Returns null when there is no error, so OutlinedTextField gets no supporting text slot at all.
 */
@Composable
private fun panelFieldErrorText(field: ExtensionPanelContentField): (@Composable () -> Unit)? =
    if (field.error.isBlank()) {
        null
    } else {
        { Text(field.error, color = Color(0xFFB91C1C), style = MaterialTheme.typography.labelSmall) }
    }

/**
 * A required field labelled "Name" is shown as "Name *".
 */
private fun ExtensionPanelContentField.requiredLabel(): String =
    if (required) "$label *" else label

/**
 * Matching ignores case and surrounding spaces, so " Ready " is treated as "ready". Unknown
 * statuses and empty statuses use the same colour as titles.
 */
private fun panelRowStatusColor(status: String): Color =
    when (status.trim().lowercase(Locale.ROOT)) {
        "ok", "ready", "success", "loaded", "granted", "mounted" -> Color(0xFF15803D)
        "warning", "pending", "loading" -> Color(0xFFB45309)
        "failed", "error", "denied", "permission_denied" -> Color(0xFFB91C1C)
        else -> Color(0xFF111827)
    }

/**
 * A null array gives an empty list.
 */
internal fun JSONArray?.contentObjects(limit: Int): List<JSONObject> {
    if (this == null) return emptyList()
    // take(limit) runs before mapNotNull, so entries that are not objects still count against the
    // limit. With limit 2, the array [1, {}, {}] yields only one object.
    return (0 until length())
        .asSequence()
        .take(limit)
        .mapNotNull { index -> optJSONObject(index) }
        .toList()
}

/**
 * Only String values are read, and any other type becomes "". The text is trimmed, then stripped
 * of control characters except newline and tab, then cut to maxLength.
 */
internal fun JSONObject.contentText(field: String, maxLength: Int): String =
    (opt(field) as? String)
        ?.trim()
        ?.filter { !it.isISOControl() || it == '\n' || it == '\t' }
        ?.take(maxLength)
        .orEmpty()

/**
 * Keeps only letters, digits, '-', '_' and '.', then takes at most 80 characters. For example, "
 * my id!/x " becomes "myidx". isLetterOrDigit also accepts non-Latin letters.
 */
internal fun contentId(value: String): String =
    value.trim()
        .filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' }
        .take(80)

/**
 * Unknown values fall back to the first allowed kind. allowed must not be empty, because first()
 * throws on an empty list. For example, "TextArea " matches "textarea".
 */
internal fun contentKind(value: String, allowed: List<String>): String {
    val clean = value.trim().lowercase(Locale.ROOT)
    return if (clean in allowed) clean else allowed.first()
}

/**
 * Count limits, one for each panel element kind: sections, rows, fields, options and actions.
 */
private const val MAX_PANEL_CONTENT_SECTIONS = 8
private const val MAX_PANEL_CONTENT_ROWS = 24
private const val MAX_PANEL_CONTENT_FIELDS = 12
private const val MAX_PANEL_CONTENT_OPTIONS = 16
private const val MAX_PANEL_CONTENT_ACTIONS = 8

/**
 * Builds the object from scratch, so this path always returns an object, and an empty map gives an
 * empty object.
 */
private fun Map<*, *>.toPanelContentJsonObjectOrNull(): JSONObject? =
    JSONObject().also { json ->
        for ((rawKey, rawValue) in this) {
            // Keys that are not String are skipped rather than converted.
            val key = rawKey as? String ?: continue
            json.put(key, rawValue.toPanelContentJsonValue())
        }
    }

private fun Iterable<*>.toPanelContentJsonArray(): JSONArray =
    JSONArray().also { array ->
        forEach { value -> array.put(value.toPanelContentJsonValue()) }
    }

/**
 * Null becomes JSONObject.NULL, and JSON-native values pass through unchanged. Maps, Iterables and
 * object arrays are converted recursively, so listOf(1, null) becomes [1, null]. Any other value,
 * primitive arrays such as IntArray included, is stored as its toString() text.
 */
private fun Any?.toPanelContentJsonValue(): Any =
    when (this) {
        null -> JSONObject.NULL
        is JSONObject, is JSONArray, is String, is Number, is Boolean -> this
        is Map<*, *> -> toPanelContentJsonObjectOrNull() ?: JSONObject.NULL
        is Iterable<*> -> toPanelContentJsonArray()
        is Array<*> -> asIterable().toPanelContentJsonArray()
        else -> toString()
    }
