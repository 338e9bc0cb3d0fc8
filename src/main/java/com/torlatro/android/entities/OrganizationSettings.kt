/*
 * Groups an organization's per-method settings behind one interface, with each slot nullable so
 * that a missing setting stays null rather than taking a default. Calling the companion,
 * OrganizationSettings(...), passes its eight arguments in order to the internal data class below,
 * which only holds them. Callers read a slot and must handle null before using it.
 */
package com.torlatro.android.entities

/**
 * Settings the organization made for each payment method and for its cash register; a setting it
 * never made is null.
 */
interface OrganizationSettings {
    val klarnaInStoreSettings: KlarnaInStoreSettings?
    val keyInSettings: KeyInSettings?
    val payPalQrcSettings: PayPalQrcSettings?
    val venmoQrcSettings: VenmoQrcSettings?
    val paymentLinkSettings: PaymentLinkSettings?
    val customersSettings: CustomersSettings?
    val cashRegisterSettings: CashRegisterSettings?
    val receiptSettings: ReceiptSettings?

    companion object : (
        KlarnaInStoreSettings?,
        KeyInSettings?,
        PayPalQrcSettings?,
        VenmoQrcSettings?,
        PaymentLinkSettings?,
        CustomersSettings?,
        CashRegisterSettings?,
        ReceiptSettings?
    ) -> OrganizationSettings {
        // The arguments are positional and each may be null, so a call with eight nulls gives a
        // valid object that holds no settings.
        override fun invoke(
            klarnaInStoreSettings: KlarnaInStoreSettings?,
            keyInSettings: KeyInSettings?,
            payPalQrcSettings: PayPalQrcSettings?,
            venmoQrcSettings: VenmoQrcSettings?,
            paymentLinkSettings: PaymentLinkSettings?,
            customersSettings: CustomersSettings?,
            cashRegisterSettings: CashRegisterSettings?,
            receiptSettings: ReceiptSettings?
        ): OrganizationSettings = OrganizationSettingsImpl(
            klarnaInStoreSettings,
            keyInSettings,
            payPalQrcSettings,
            venmoQrcSettings,
            paymentLinkSettings,
            customersSettings,
            cashRegisterSettings,
            receiptSettings
        )
    }
}

/**
 * As a data class, equality, hashCode and copy cover all eight slots, so copy(receiptSettings = x)
 * replaces one setting and keeps the rest.
 */
internal data class OrganizationSettingsImpl(
    override val klarnaInStoreSettings: KlarnaInStoreSettings?,
    override val keyInSettings: KeyInSettings?,
    override val payPalQrcSettings: PayPalQrcSettings?,
    override val venmoQrcSettings: VenmoQrcSettings?,
    override val paymentLinkSettings: PaymentLinkSettings?,
    override val customersSettings: CustomersSettings?,
    override val cashRegisterSettings: CashRegisterSettings?,
    override val receiptSettings: ReceiptSettings?
) : OrganizationSettings
