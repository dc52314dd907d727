/*
 * Carries one declared credential's kind, name, description and source as strings.
 */
package com.obtabex.android

data class ComponentCredentialDeclaration(
    val kind: String,
    val displayName: String,
    val description: String,
    val source: String,
)
