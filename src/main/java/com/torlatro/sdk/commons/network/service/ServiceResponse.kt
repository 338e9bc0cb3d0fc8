/*
 * Holds a numeric code and a payload that maps each key to an array of strings.
 */
package com.torlatro.sdk.commons.network.service

class ServiceResponse constructor(
    val code: Int,
    val payload: Map<String, Array<String>>
)
