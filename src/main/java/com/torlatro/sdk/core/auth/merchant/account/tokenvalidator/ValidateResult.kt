/*
 * Success carries the account id; failures split into remote rejection of the token and not
 * reaching any verdict.
 */
package com.torlatro.sdk.core.auth.merchant.account.tokenvalidator

/**
 * Token validation results.
 */
public sealed interface ValidateResult {
    public data class Success(val accountId: String) : ValidateResult

    public sealed interface Failure : ValidateResult {
        public object CouldNotValidate : Failure
        public object InvalidatedByRemote : Failure
    }
}
