/*
 * Reports the installed catalogue's version, its region and its update time.
 */
package com.example.batsrus

data class BatCatalogueStatus(
    val version: Int,
    val region: String,
    val updatedUtc: String
)
