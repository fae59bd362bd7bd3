/*
 * One dated series entry pairing a load with its ctl, atl and tsb.
 */
package com.quamevia.bio.data

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to an empty date and zero values.
 */
@Serializable
data class PmcPointDto(
  val date: String = "",
  val load: Double = 0.0,
  val ctl: Double = 0.0,
  val atl: Double = 0.0,
  val tsb: Double = 0.0,
)
