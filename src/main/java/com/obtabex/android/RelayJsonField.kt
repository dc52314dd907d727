/*
 * Names one JSON field, its expected kind, and whether absence is allowed.
 */
package com.obtabex.android

data class RelayJsonField(
    val name: String,
    val kind: RelayJsonKind,
    val required: Boolean = true,
)
