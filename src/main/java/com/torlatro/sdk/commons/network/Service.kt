package com.torlatro.sdk.commons.network

/**
 * Backend services the SDK calls. key is the service's name in the service lookup and in the
 * fallback URL tables.
 */
enum class Service(val key: String) {
    ApiAuthenticated("API_AUTHENTICATED"),
    CardDeferred("DEFERRED_CARD_PAYMENT"),
    CardPayment("CARD_PAYMENT"),
    CardReaderConfiguration("CARD_READER_CONFIGURATION"),
    OrchestratorPayment("ORCHESTRATOR_ORDERS"),
    SDKSupport("PAYMENTS_SDK_SUPPORT"),
    Qrc("QRC_SERVICE"),
}
