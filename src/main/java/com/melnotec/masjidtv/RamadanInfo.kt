/*
 * Holds the Ramadan day number and the suhoor, iftar and taraweeh minute values.
 */
package com.melnotec.masjidtv

class RamadanInfo(val day: Int, val suhoorMin: Int, val iftarMin: Int, val taraweehMin: Int)
