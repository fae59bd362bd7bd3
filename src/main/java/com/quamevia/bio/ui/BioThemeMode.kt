/*
 * A closed set of three theme modes, so `when` expressions over it can be exhaustive.
 */
package com.quamevia.bio.ui

enum class BioThemeMode { LIGHT, DARK, OLED }
