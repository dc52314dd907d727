/*
 * One panel section; the parser keeps it only when it has at least one row, field or action.
 */
package com.obtabex.android

data class ExtensionPanelContentSection(
  val kind: String,
  val title: String,
  val message: String,
  val rows: List<ExtensionPanelContentRow>,
  val fields: List<ExtensionPanelContentField>,
  val actions: List<ExtensionPanelContentAction>,
)
