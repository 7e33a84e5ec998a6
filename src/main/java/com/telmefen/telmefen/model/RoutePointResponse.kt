/*
 * Holds one route point whose latitude and longitude arrive untyped, as Any?.
 */
package com.telmefen.telmefen.model

data class RoutePointResponse(
    val latitude: Any?,
    val longitude: Any?
)
