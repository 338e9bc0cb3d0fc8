/*
 * Pairs a service of any type with an integer priority.
 */
package com.zalsavel.android.auth

data class ServiceInfo(val priority: Int, val service: Any)
