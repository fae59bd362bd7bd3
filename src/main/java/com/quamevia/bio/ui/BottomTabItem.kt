/*
 * An immutable bottom-tab descriptor whose equality compares the index, label and icon together.
 */
package com.quamevia.bio.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomTabItem(val index: Int, val label: String, val icon: ImageVector)
