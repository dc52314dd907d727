/*
 * No-argument action that calls onDeleteBase with the base it was built with.
 */
package com.obtabex.android

internal class DeleteBaseAction(
  private val onDeleteBase: (PairedBase) -> Unit,
  private val base: PairedBase,
) : () -> Unit {
  override fun invoke() {
    onDeleteBase(base)
  }
}
