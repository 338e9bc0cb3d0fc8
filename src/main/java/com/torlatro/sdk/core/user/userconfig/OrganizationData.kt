/*
 * Declares the optional organization identifier and settings a config may carry.
 */
package com.torlatro.sdk.core.user.userconfig

import com.torlatro.sdk.core.user.OrganizationSettings

interface OrganizationData {
    val organizationUUID: String?
    val organizationSettings: OrganizationSettings?
}
