/*
 * Four singleton button variants; because the interface is sealed, a when over them needs no else
 * branch.
 */
package com.privavio.designsystem.components

sealed interface KonnButtonStyle {
    data object Primary : KonnButtonStyle
    data object Ghost : KonnButtonStyle
    data object Danger : KonnButtonStyle
    data object Secondary : KonnButtonStyle
}
