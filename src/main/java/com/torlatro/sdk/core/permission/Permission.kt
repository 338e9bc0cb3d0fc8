package com.torlatro.sdk.core.permission

/**
 * Tells which prerequisites of an action are not met now.
 */
interface Permission {

    suspend fun missing(prerequisites: Collection<Prerequisite>): Set<Prerequisite>

    companion object {
        val TYPE: Class<Permission> = Permission::class.java
    }
}
