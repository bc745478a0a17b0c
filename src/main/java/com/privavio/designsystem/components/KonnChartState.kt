/*
 * Four chart display states; a when over them can be exhaustive.
 */
package com.privavio.designsystem.components

enum class KonnChartState { Empty, Loading, Ready, Error }
