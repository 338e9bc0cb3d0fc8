package com.torlatro.o11y.android.core.customtracker

/**
 * Interface for Customer Attribute Tracking
 */
interface O11YCustomAttributeTrackingInterface {

    /**
     * Custom attribute tracking
     * @param keyName Name for the tracked label
     * @param value is a value of the tracked label
     */
    fun trackAttribute(keyName: String, value: Any)

    /**
     * Build number tracking
     *
     * @param buildNumber Tracking of the release build number. For ex. "7777"
     */
    fun trackBuildNumber(buildNumber: String)

    /**
     * Organization UUID tracking
     *
     * @param organizationUUID Tracking of the organization uuid. For ex. "af1b8fcb-0242-11ed-861d-0242ac120002"
     */
    fun trackOrganizationUUID(organizationUUID: String)

    /**
     * User-Identifier tracking
     *
     * @param userId Tracking of the user identification
     */
    fun trackUserId(userId: String)

    /**
     * User-UUID tracking
     *
     * @param uuid an identifier for user
     */
    fun trackUserUUID(uuid: String)


}
