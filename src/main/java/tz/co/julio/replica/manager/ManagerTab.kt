/*
 * A tab's label and its icons for the regular and selected states.
 */
package tz.co.julio.replica.manager

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ManagerTab(val label: String, val regular: ImageVector, val selected: ImageVector)
