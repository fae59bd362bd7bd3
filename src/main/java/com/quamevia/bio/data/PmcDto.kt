/*
 * Carries current ctl, atl, tsb and acwr values with their dated series, serialized by kotlinx.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

/**
 * Defaults let missing keys decode, giving acwr 1.0 and zone sweet_spot.
 */
@Serializable
data class PmcDto(
  val ctl: Double = 0.0,
  val atl: Double = 0.0,
  val tsb: Double = 0.0,
  val acwr: Double = 1.0,
  val acwrZone: String = "sweet_spot",
  val series: List<PmcPointDto> = emptyList(),
)
