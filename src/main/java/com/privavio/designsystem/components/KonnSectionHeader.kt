/*
 * Draws a section title in the main text color with titleLarge style.
 */
package com.privavio.designsystem.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.privavio.designsystem.theme.KonnColors

@Composable
fun KonnSectionHeader(text: String) {
    // The text is drawn exactly as given.
    Text(text = text, color = KonnColors.text, style = MaterialTheme.typography.titleLarge)
}
