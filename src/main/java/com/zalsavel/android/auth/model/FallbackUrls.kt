/*
 * Builds two fixed tables that map a service key string to a ServiceUrls value, one for test hosts
 * and one for production hosts. Each function returns a new read-only map on every call, so no
 * caller shares or alters another caller's copy. Every entry wraps exactly one parsed HttpUrl in a
 * single-element list passed to ServiceUrls.create. Nothing here chooses between the two tables or
 * merges them with other URL lists. Callers look services up by key, so key strings must match
 * exactly, including case and underscores.
 */
package com.zalsavel.android.auth.model

import com.zalsavel.android.net.HttpUrl

/**
 * Returns 39 entries pointing at test hosts. It holds two keys the production table lacks,
 * ORCHESTRATOR_PAYMENT and MULTISITE_SERVICE, so looking up either key works here but yields null
 * from prodFallbackUrls. MULTISITE_SERVICE and PURCHASE_SEARCH sit on a different test domain from
 * the other entries. AUTHORIZATION_SERVICE and OAUTH2_SERVICE share one URL, and so do
 * CARD_PAYMENT and DEFERRED_CARD_PAYMENT, so editing one entry of a pair leaves the other
 * unchanged. mapOf keeps insertion order, and for a repeated key it keeps the last value, so
 * adding a key that already exists silently replaces the earlier entry.
 */
fun testFallbackUrls(): Map<String, ServiceUrls> =
        mapOf(
            "API" to ServiceUrls.create(listOf(HttpUrl.parse("https://secure.pos-test.example/api"))),
            "AUTHORIZATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://oauth.pos-test.example"))),
            "CARD_PAYMENT" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-eu-west-1.pospay-test.example/mobile"))),
            "DEFERRED_CARD_PAYMENT" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-eu-west-1.pospay-test.example/mobile"))),
            "ORCHESTRATOR_PAYMENT" to ServiceUrls.create(listOf(HttpUrl.parse("https://orchestrator-eu-west-1.stage.pospay-test.example/orders"))),
            "CARD_REFUND" to ServiceUrls.create(listOf(HttpUrl.parse("https://card-refund.pos-test.example"))),
            "CASH_REGISTER_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://cash-register.pos-test.example"))),
            "CHECKOUT_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://checkout.pos-test.example/"))),
            "DOCUMENT_UPLOAD_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://document-upload.pos-test.example/"))),
            "GIFTCARD_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://giftcard.pos-test.example/"))),
            "IMAGE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://image.pos-test.example"))),
            "INVENTORY_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://inventory.pos-test.example"))),
            "INVOICE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://invoice.pos-test.example/"))),
            "KLARNA_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://klarna.pos-test.example"))),
            "KYC_GAP_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://risk.pos-test.example/kyc-gap-service"))),
            "LAYOUT_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://layouts.pos-test.example"))),
            "LOCATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://location.pos-test.example"))),
            "LOGGING_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://mobile.pos-test.example/mobile/resources"))),
            "LOGIN_WEB" to ServiceUrls.create(listOf(HttpUrl.parse("https://login.pos-test.example"))),
            "MERCHANT_REPORTS" to ServiceUrls.create(listOf(HttpUrl.parse("https://reports.pos-test.example/"))),
            "MULTISITE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://multisite.pos-alt-test.example/"))),
            "OAUTH2_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://oauth.pos-test.example"))),
            "PAYBYLINK_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://paybylink.pos-test.example/"))),
            "PAYPAL_CONTACT_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://paypal-contact.pos-test.example"))),
            "PAYPAL_INVOICE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://paypal-invoice.pos-test.example"))),
            "PORTAL" to ServiceUrls.create(listOf(HttpUrl.parse("https://my.pos-test.example"))),
            "PRODUCT_LIBRARY_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://products.pos-test.example"))),
            "PRODUCT_SEARCH_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://product-search.pos-test.example"))),
            "PURCHASE_SEARCH" to ServiceUrls.create(listOf(HttpUrl.parse("https://purchase-search.pos-alt-test.example/"))),
            "PURCHASE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://purchase.pos-test.example/"))),
            "QRC_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://qrc.pos-test.example"))),
            "REGISTRATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://registration.pos-test.example/"))),
            "REGISTRATION_WEB" to ServiceUrls.create(listOf(HttpUrl.parse("https://register.pos-test.example/"))),
            "REGISTRATION_WEB_V2" to ServiceUrls.create(listOf(HttpUrl.parse("https://business-details.pos-test.example/"))),
            "SAMSUNG_ATTESTATION" to ServiceUrls.create(listOf(HttpUrl.parse("https://attestation.pos-test.example/"))),
            "SUBSCRIPTION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://subscription.pos-test.example/"))),
            "TRACKING" to ServiceUrls.create(listOf(HttpUrl.parse("https://tracking.pos-test.example"))),
            "TRANSLATIONS" to ServiceUrls.create(listOf(HttpUrl.parse("https://secure.pos.example/api"))),
            "WEBSHOP_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://shop.pos-test.example/")))
        )

fun prodFallbackUrls(): Map<String, ServiceUrls> =
        mapOf(
            "API" to ServiceUrls.create(listOf(HttpUrl.parse("https://secure.pos.example/api"))),
            "AUTHORIZATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://oauth.pos.example"))),
            "CARD_PAYMENT" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-eu-west-1.pospay.example/mobile"))),
            "DEFERRED_CARD_PAYMENT" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-eu-west-1.pospay.example/mobile"))),
            "CARD_REFUND" to ServiceUrls.create(listOf(HttpUrl.parse("https://card-refund.pos.example"))),
            "CASH_REGISTER_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://cash-register.pos.example"))),
            "CHECKOUT_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://checkout.pos.example/"))),
            "DOCUMENT_UPLOAD_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://document-upload.pos.example/"))),
            "GIFTCARD_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://giftcard.pos.example/"))),
            "IMAGE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://image.pos.example"))),
            "INVENTORY_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://inventory.pos.example"))),
            "INVOICE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://invoice.pos.example/"))),
            "KLARNA_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://klarna.pos.example"))),
            "KYC_GAP_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://risk.pos.example/kyc-gap-service"))),
            "LAYOUT_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://layouts.pos.example"))),
            "LOCATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://location.pos.example"))),
            "LOGGING_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://mobile.pos.example/mobile/resources"))),
            "LOGIN_WEB" to ServiceUrls.create(listOf(HttpUrl.parse("https://login.pos.example"))),
            "MERCHANT_REPORTS" to ServiceUrls.create(listOf(HttpUrl.parse("https://reports.pos.example/"))),
            "OAUTH2_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://oauth.pos.example"))),
            "PAYBYLINK_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://paybylink.pos.example/"))),
            "PAYPAL_CONTACT_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://paypal-contact.pos.example"))),
            "PAYPAL_INVOICE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://paypal-invoice.pos.example"))),
            "PORTAL" to ServiceUrls.create(listOf(HttpUrl.parse("https://my.pos.example"))),
            "PRODUCT_LIBRARY_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://products.pos.example"))),
            "PRODUCT_SEARCH_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://product-search.pos.example"))),
            "PURCHASE_SEARCH" to ServiceUrls.create(listOf(HttpUrl.parse("https://purchase-search.pos.example/"))),
            "PURCHASE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://purchase.pos.example/"))),
            "QRC_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://qrc.pos.example"))),
            "REGISTRATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://registration.pos.example/"))),
            "REGISTRATION_WEB" to ServiceUrls.create(listOf(HttpUrl.parse("https://register.pos.example/"))),
            "REGISTRATION_WEB_V2" to ServiceUrls.create(listOf(HttpUrl.parse("https://business-details.pos.example/"))),
            "SAMSUNG_ATTESTATION" to ServiceUrls.create(listOf(HttpUrl.parse("https://attestation.pos.example/"))),
            "SUBSCRIPTION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://subscription.pos.example/"))),
            "TRACKING" to ServiceUrls.create(listOf(HttpUrl.parse("https://tracking.pos.example"))),
            "TRANSLATIONS" to ServiceUrls.create(listOf(HttpUrl.parse("https://secure.pos.example/api"))),
            "WEBSHOP_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://shop.pos.example/")))
        )
