/*
 * No-argument action that calls onSelectAgent with the deviceId of the agent it was built with.
 */
package com.obtabex.android

internal class SelectAgentAction(
  private val onSelectAgent: (String) -> Unit,
  private val agent: RelayMember,
) : () -> Unit {
  override fun invoke() {
    onSelectAgent(agent.deviceId)
  }
}
