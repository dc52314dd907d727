/*
 * Rounded-corner shapes, one shared instance per UI role, with radii from 2 dp for hairlines up to
 * 22 dp for sheet tops.
 */
package com.obtabex.android

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

// Stable shape roles.
internal object GrabAiShapes {
    val hairline = RoundedCornerShape(2.dp)
    val chip = RoundedCornerShape(10.dp)
    val button = RoundedCornerShape(12.dp)
    val card = RoundedCornerShape(14.dp)
    val groupedCard = RoundedCornerShape(16.dp)
    /**
     * Only the top corners are rounded, so the bottom corners stay square.
     */
    val sheet = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)
    val panelSheet = RoundedCornerShape(18.dp)
}
