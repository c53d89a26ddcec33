/*
 * Holds a title, description and icon for one Manager module.
 */
package tz.co.julio.replica.manager

import androidx.compose.ui.graphics.vector.ImageVector

data class ManagerModule(val title: String, val description: String, val icon: ImageVector)
