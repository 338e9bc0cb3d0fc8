package com.torlatro.sdk.feature.qrc.network

/**
 * The QRC service's answer to an activation; [Activating] carries the ack to poll with.
 */
sealed class QrcActivateOrganizationResult {
    class Activating(val ack: String) : QrcActivateOrganizationResult()
    object FeatureNotEnabled : QrcActivateOrganizationResult()
    object InvalidInputFormat : QrcActivateOrganizationResult()
    object SellerDataError : QrcActivateOrganizationResult()
    object BackendError : QrcActivateOrganizationResult()
}
