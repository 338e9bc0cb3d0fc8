/*
 * Groups the account, experiments and card-reader sections that toSimplifiedUserConfig flattens
 * into one config.
 */
package com.torlatro.sdk.core.auth.merchant.response

internal data class SimplifiedUserConfigResponse(
    val account: AccountResponse,
    val experiments: ExperimentsResponse,
    val cardReader: CardReaderResponse,
)
