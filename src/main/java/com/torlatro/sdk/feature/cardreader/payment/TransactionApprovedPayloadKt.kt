/*
 * Extension getters that reach fields belonging to only one concrete payload type through a safe
 * cast, falling back to null, zero, false or an empty string for the other type. amount() alone
 * branches on both concrete types. setPostOnlineAuthError is the only one that writes, changing
 * the payload in place. The approved-message manager reads the signature flags here to choose
 * whether a swipe shows the prompt.
 */
@file:JvmName("TransactionApprovedPayloadKt")

package com.torlatro.sdk.feature.cardreader.payment

import kotlin.NoWhenBranchMatchedException

/**
 * A null amount object on PayPalTransactionApprovedPayload gives 0L. The else branch throws for
 * any type outside the two checks.
 */
public fun TransactionApprovedPayload.amount(): Long {
    return when (this) {
        is TorlatroTransactionApprovedPayload -> this.amount
        is PayPalTransactionApprovedPayload -> this.amount?.value ?: 0L
        else -> throw NoWhenBranchMatchedException()
    }
}

/**
 * Torlatro-only getters like this return null for any other payload.
 */
public fun TransactionApprovedPayload.cardHash(): String? {
    return (this as? TorlatroTransactionApprovedPayload)?.cardHash
}

public fun TransactionApprovedPayload.cardHolderName(): String? {
    return (this as? TorlatroTransactionApprovedPayload)?.cardHolderName
}

public fun TransactionApprovedPayload.cardIssuingBank(): String? {
    return (this as? TorlatroTransactionApprovedPayload)?.cardIssuingBank
}

public fun TransactionApprovedPayload.cardPaymentUUID(): String? {
    return (this as? TorlatroTransactionApprovedPayload)?.cardPaymentUUID
}

/**
 * Defaults to 0 for non-Torlatro payloads, so 0 cannot tell "no installments" apart from a PayPal
 * payload.
 */
public fun TransactionApprovedPayload.installmentAmount(): Long {
    return (this as? TorlatroTransactionApprovedPayload)?.installmentAmount ?: 0L
}

/**
 * PayPal-only, so a Torlatro payload gives null rather than false.
 */
public fun TransactionApprovedPayload.isOffline(): Boolean? {
    return (this as? PayPalTransactionApprovedPayload)?.isOffline
}

/**
 * Reads the interface field rather than casting, so it works for every payload; null becomes an
 * empty string.
 */
public fun TransactionApprovedPayload.localTransactionId(): String {
    return this.localTransactionId.orEmpty()
}

public fun TransactionApprovedPayload.localTransactionTime(): Long? {
    return (this as? TorlatroTransactionApprovedPayload)?.localTransactionTime
}

public fun TransactionApprovedPayload.mxCardType(): String? {
    return (this as? TorlatroTransactionApprovedPayload)?.mxCardType
}

public fun TransactionApprovedPayload.mxFiid(): String? {
    return (this as? TorlatroTransactionApprovedPayload)?.mxFiid
}

public fun TransactionApprovedPayload.mxPaymentMethodCode(): Int? {
    return (this as? TorlatroTransactionApprovedPayload)?.mxPaymentMethodCode
}

public fun TransactionApprovedPayload.nrOfInstallments(): Int {
    // Other payload types report 0 installments, the same as a TorlatroTransactionApprovedPayload
    // with none.
    return (this as? TorlatroTransactionApprovedPayload)?.nrOfInstallments ?: 0
}

public fun TransactionApprovedPayload.postOnlineAuthError(): PostOnlineAuthError? {
    // Reads the field that setPostOnlineAuthError writes; null for any payload that is not
    // PayPalTransactionApprovedPayload.
    return (this as? PayPalTransactionApprovedPayload)?.postOnlineAuthError
}

public fun TransactionApprovedPayload.reference(): TransactionReference? {
    return (this as? TorlatroTransactionApprovedPayload)?.reference
}

public fun TransactionApprovedPayload.referenceNumber(): String? {
    return (this as? TorlatroTransactionApprovedPayload)?.referenceNumber
}

public fun TransactionApprovedPayload.result(): String {
    // Empty string, not null, when the payload is not Torlatro.
    return (this as? TorlatroTransactionApprovedPayload)?.result ?: ""
}

/**
 * Mutates the same object and returns it with its concrete type. For any other payload, nothing
 * changes and null comes back, so callers can tell whether the write happened.
 */
public fun TransactionApprovedPayload.setPostOnlineAuthError(
    postOnlineAuthError: PostOnlineAuthError
): PayPalTransactionApprovedPayload? {
    return (this as? PayPalTransactionApprovedPayload)
        ?.apply {
            this.postOnlineAuthError = postOnlineAuthError
        }
}

/**
 * Signature flags default to false for non-Torlatro payloads, so the approved-message logic treats
 * those swipes as needing no signature.
 */
public fun TransactionApprovedPayload.signatureOptional(): Boolean {
    return (this as? TorlatroTransactionApprovedPayload)?.signatureOptional ?: false
}

public fun TransactionApprovedPayload.signaturePermissive(): Boolean {
    // Defaults to false like the other signature flags; the approved-message manager does not read
    // this one.
    return (this as? TorlatroTransactionApprovedPayload)?.signaturePermissive ?: false
}

public fun TransactionApprovedPayload.signatureRequired(): Boolean {
    // The manager's swipe branch checks this together with signatureOptional, and either one being
    // true can skip the on-reader prompt.
    return (this as? TorlatroTransactionApprovedPayload)?.signatureRequired ?: false
}

public fun TransactionApprovedPayload.suggestionEmail(): String? {
    return (this as? TorlatroTransactionApprovedPayload)?.suggestionEmail
}

public fun TransactionApprovedPayload.suggestionPhone(): String? {
    return (this as? TorlatroTransactionApprovedPayload)?.suggestionPhone
}

public fun TransactionApprovedPayload.suggestionPhoneCountryCode(): String? {
    return (this as? TorlatroTransactionApprovedPayload)?.suggestionPhoneCountryCode
}

// Plain-call forms used by the analytics reporter.
@JvmName("cardPaymentUUIDOf") internal fun cardPaymentUUID(payload: TransactionApprovedPayload) = payload.cardPaymentUUID()
/**
 * Without the JvmName, this function would compile to the same static JVM signature as the
 * postOnlineAuthError extension, so the rename avoids a clash.
 */
@JvmName("postOnlineAuthErrorOf") internal fun postOnlineAuthError(payload: TransactionApprovedPayload) = payload.postOnlineAuthError()
