/*
 * One input in a section; options only matter for selectable kinds.
 */
package com.obtabex.android

data class ExtensionPanelContentField(
  val id: String,
  val label: String,
  val kind: String,
  val value: String,
  val placeholder: String,
  val required: Boolean,
  val error: String,
  val options: List<ExtensionPanelContentOption>,
)
