package it.zenvavex.viso.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Values are ARGB longs; the leading FF makes every color fully opaque.
 */
val NursindBlue = Color(0xFF0B4C7C)
val NursindBlueDark = Color(0xFF073A5F)
val BackgroundGray = Color(0xFFF4F6F8)
val CardWhite = Color(0xFFFFFFFF)
val DangerRed = Color(0xFFB3261E)
val MutedGray = Color(0xFF647084)

// Varianti scure per il tema dark (stesso accento, superfici scure).
val BackgroundDark = Color(0xFF10161C)
val SurfaceDark = Color(0xFF1A232C)
