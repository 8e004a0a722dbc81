/*
 * Immutable value pairing a reciter with one moshaf, its server URL and a selection flag.
 */
package com.rensato.app

data class CarReciter(
    val id: Int,
    val mediaId: String,
    val name: String,
    val moshafId: Int,
    val moshafName: String,
    val serverUrl: String,
    val isSelected: Boolean,
)
