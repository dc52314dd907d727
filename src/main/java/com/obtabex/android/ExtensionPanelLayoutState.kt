/*
 * Describes one panel's visibility, docking, offset and size as an immutable value whose
 * constructor normalizes every input: ids are trimmed, a closed panel always counts as collapsed,
 * docking zeroes the offsets and numbers are clamped into fixed ranges. withPanel and withChrome
 * derive changed copies by calling the same constructor, so every copy passes the same checks.
 */
package com.obtabex.android

/**
 * State of a single extension panel's position, size, and visibility.
 */
class ExtensionPanelLayoutState constructor(
    componentId: String,
    panelId: String,
    opened: Boolean,
    collapsed: Boolean,
    docked: Boolean,
    offsetX: Double,
    offsetY: Double,
    width: Double,
    height: Double,
) {
    /**
     * Declared before componentId, which falls back to it; a blank or whitespace-only panelId
     * throws IllegalArgumentException.
     */
    val panelId: String = panelId.trim().also {
        require(it.isNotBlank()) { "panelId must not be blank." }
    }
    /**
     * A blank component id becomes the panel id, so key reads "search/search" for panel "search".
     */
    val componentId: String = componentId.trim().takeIf { it.isNotBlank() } ?: this.panelId
    val opened: Boolean = opened
    /**
     * A closed panel is always collapsed, so withChrome(opened = true) on a closed panel stays
     * collapsed unless collapsed = false is passed too, as the controller's open does.
     */
    val collapsed: Boolean = !opened || collapsed
    val docked: Boolean = docked
    /**
     * Docking discards the offset, so undocking later starts from 0.0, 0.0 rather than from the
     * earlier position.
     */
    val offsetX: Double = if (docked) 0.0 else clampFinite(offsetX, MIN_OFFSET_X, MAX_OFFSET_X, 0.0)
    val offsetY: Double = if (docked) 0.0 else clampFinite(offsetY, MIN_OFFSET_Y, MAX_OFFSET_Y, 0.0)
    /**
     * A width of 1000.0 becomes 720.0, 100.0 becomes 280.0 and NaN becomes 380.0.
     */
    val width: Double = clampFinite(width, MIN_WIDTH, MAX_WIDTH, DEFAULT_WIDTH)
    val height: Double = clampFinite(height, MIN_HEIGHT, MAX_HEIGHT, DEFAULT_HEIGHT)

    /**
     * Joins the two trimmed ids with a slash, for example "editor/search".
     */
    val key: String
        get() = "$componentId/$panelId"

    /**
     * Uses panelId as the component id as well.
     */
    constructor(
        panelId: String,
        opened: Boolean,
        collapsed: Boolean,
        docked: Boolean,
        offsetX: Double,
        offsetY: Double,
        width: Double,
        height: Double,
    ) : this(panelId, panelId, opened, collapsed, docked, offsetX, offsetY, width, height)

    fun withPanel(nextComponentId: String, nextPanelId: String): ExtensionPanelLayoutState =
        ExtensionPanelLayoutState(
            componentId = nextComponentId,
            panelId = nextPanelId,
            opened = opened,
            collapsed = collapsed,
            docked = docked,
            offsetX = offsetX,
            offsetY = offsetY,
            width = width,
            height = height,
        )

    fun withChrome(
        opened: Boolean = this.opened,
        collapsed: Boolean = this.collapsed,
        docked: Boolean = this.docked,
        offsetX: Double = this.offsetX,
        offsetY: Double = this.offsetY,
        width: Double = this.width,
        height: Double = this.height,
    ): ExtensionPanelLayoutState =
        ExtensionPanelLayoutState(
            componentId = componentId,
            panelId = panelId,
            opened = opened,
            collapsed = collapsed,
            docked = docked,
            offsetX = offsetX,
            offsetY = offsetY,
            width = width,
            height = height,
        )

    companion object {
        const val DEFAULT_WIDTH: Double = 380.0
        const val DEFAULT_HEIGHT: Double = 320.0
        private const val MIN_WIDTH = 280.0
        private const val MAX_WIDTH = 720.0
        private const val MIN_HEIGHT = 220.0
        private const val MAX_HEIGHT = 640.0
        private const val MIN_OFFSET_X = -8192.0
        private const val MAX_OFFSET_X = 8192.0
        private const val MIN_OFFSET_Y = -8192.0
        private const val MAX_OFFSET_Y = 8192.0

        fun defaults(componentId: String, panelId: String): ExtensionPanelLayoutState =
            ExtensionPanelLayoutState(
                componentId = componentId,
                panelId = panelId,
                opened = false,
                collapsed = true,
                docked = false,
                offsetX = 0.0,
                offsetY = 0.0,
                width = DEFAULT_WIDTH,
                height = DEFAULT_HEIGHT,
            )

        fun defaults(panelId: String): ExtensionPanelLayoutState = defaults(panelId, panelId)

        // A non-finite value is first replaced by the fallback and then clamped: an offset of
        // Infinity gives 0.0, and a height of 900.0 gives 640.0.
        private fun clampFinite(value: Double, min: Double, max: Double, fallback: Double): Double {
            val safeValue = if (value.isFinite()) value else fallback
            return Math.max(min, Math.min(max, safeValue))
        }
    }
}
