/*
 * No-argument action that calls onSelectBase with the base it was built with.
 */
package com.obtabex.android

internal class SelectBaseAction(
  private val onSelectBase: (PairedBase) -> Unit,
  private val base: PairedBase,
) : () -> Unit {
  override fun invoke() {
    onSelectBase(base)
  }
}
