/*
 * Stores eight nullable strings as an implementation of Access; as a data class, it compares and
 * copies by all fields.
 */
package com.torlatro.android.entities

internal data class AccessImpl(
    override val eMoney: String?,
    override val apiMerchantDbaData: String?,
    override val apiOrganization: String?,
    override val invoice: String?,
    override val cashRegister: String?,
    override val library: String?,
    override val accountSettings: String?,
    override val extendedReportInsights: String?
) : Access
