/*
 * Builds six fixed tables, one for each environment and its acceptance variant, that map a service
 * key string to a ServiceUrls holding exactly one parsed HttpUrl. The functions share no state:
 * each call runs mapOf again and re-parses every address, so a caller that looks up often should
 * keep the returned map instead of calling again. Keys are plain strings, so a caller's key must
 * match the spelling here exactly. Map.get on a key a table lacks gives null, and the key sets
 * differ widely, from 10 entries to 44. Keys are unique within each table, so no entry is silently
 * replaced by a later duplicate, which mapOf would allow.
 */
package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.net.HttpUrl

/**
 * Production table of 40 entries, iterated in the order written. Several keys share one address:
 * AUTHORIZATION_SERVICE and OAUTH2_SERVICE are equal, API and TRANSLATIONS are equal, and
 * CARD_PAYMENT, DEFERRED_CARD_PAYMENT, ORCHESTRATOR_ORDERS and CARD_READER_CONFIGURATION all point
 * at one reader base path. Moving one of those hosts therefore means editing each entry
 * separately. Some addresses end in a slash and some do not. Each string goes to HttpUrl.parse
 * exactly as written, with no normalising here, so keep each entry's form when editing.
 */
fun prodFallbackUrls(): Map<String, ServiceUrls> = mapOf(
    "API" to ServiceUrls.create(listOf(HttpUrl.parse("https://secure.pos.example/api"))),
    "API_AUTHENTICATED" to ServiceUrls.create(listOf(HttpUrl.parse("https://secure.pos.example/api/resources"))),
    "AUTHORIZATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://oauth.pos.example"))),
    "CARD_PAYMENT" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-eu-west-1.pospay.example/mobile"))),
    "DEFERRED_CARD_PAYMENT" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-eu-west-1.pospay.example/mobile"))),
    "ORCHESTRATOR_ORDERS" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-eu-west-1.pospay.example/mobile"))),
    "CARD_READER_CONFIGURATION" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-eu-west-1.pospay.example/mobile"))),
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

/**
 * Acceptance variant of the production table, with 43 entries: the 40 production keys,
 * PAYMENTS_SDK_SUPPORT, and two keys that neither plain production nor plain test has. Four
 * production addresses change. API_AUTHENTICATED gains one more path segment, and CARD_PAYMENT,
 * DEFERRED_CARD_PAYMENT and ORCHESTRATOR_ORDERS gain a v2 segment, while CARD_READER_CONFIGURATION
 * keeps the production path. For example, CARD_PAYMENT here gives the reader base followed by v2,
 * but the same key in prodFallbackUrls gives the base alone. Every other entry matches
 * prodFallbackUrls, so a shared address has to be edited in both functions.
 */
fun prodUatFallbackUrls(): Map<String, ServiceUrls> = mapOf(
    "API" to ServiceUrls.create(listOf(HttpUrl.parse("https://secure.pos.example/api"))),
    "API_AUTHENTICATED" to ServiceUrls.create(listOf(HttpUrl.parse("https://secure.pos.example/api/resources/uat"))),
    "AUTHORIZATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://oauth.pos.example"))),
    "CARD_PAYMENT" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-eu-west-1.pospay.example/mobile/v2"))),
    "DEFERRED_CARD_PAYMENT" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-eu-west-1.pospay.example/mobile/v2"))),
    "ORCHESTRATOR_ORDERS" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-eu-west-1.pospay.example/mobile/v2"))),
    "CARD_READER_CONFIGURATION" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-eu-west-1.pospay.example/mobile"))),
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
    "WEBSHOP_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://shop.pos.example/"))),
    "PAYMENTS_SDK_SUPPORT" to ServiceUrls.create(listOf(HttpUrl.parse("https://payments-sdk-support.posbrand.example/"))),
    "PAYPAL_API" to ServiceUrls.create(listOf(HttpUrl.parse("https://api.paypal.com/"))),
    "PAYPAL_WWW" to ServiceUrls.create(listOf(HttpUrl.parse("https://www.paypal.com/")))
)

/**
 * Sandbox table of only 11 entries, mostly login, authorization, registration, tracking and portal
 * addresses on the sandbox domain. It has no card payment, API_AUTHENTICATED or catalogue keys.
 * For example, a lookup of CARD_PAYMENT here returns null rather than a sandbox address, and
 * callers must handle that. PAYPAL_WEB and CUSTOMER_WEB appear in no other table, and PAYPAL_WEB
 * is the one entry outside the sandbox domain. As in production, AUTHORIZATION_SERVICE and
 * OAUTH2_SERVICE share one address.
 */
fun sandboxFallbackUrls(): Map<String, ServiceUrls> = mapOf(
    "AUTHORIZATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://oauth.possandbox.example"))),
    "OAUTH2_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://oauth.possandbox.example"))),
    "LOGIN_WEB" to ServiceUrls.create(listOf(HttpUrl.parse("https://login.possandbox.example"))),
    "API" to ServiceUrls.create(listOf(HttpUrl.parse("https://www.possandbox.example/api"))),
    "REGISTRATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://registration.possandbox.example"))),
    "TRACKING" to ServiceUrls.create(listOf(HttpUrl.parse("https://tracking.possandbox.example"))),
    "PAYPAL_WEB" to ServiceUrls.create(listOf(HttpUrl.parse("https://www.pos.stage.example"))),
    "REGISTRATION_WEB_V2" to ServiceUrls.create(listOf(HttpUrl.parse("https://business-details.possandbox.example"))),
    "REGISTRATION_WEB" to ServiceUrls.create(listOf(HttpUrl.parse("https://register.possandbox.example"))),
    "CUSTOMER_WEB" to ServiceUrls.create(listOf(HttpUrl.parse("https://customer.possandbox.example"))),
    "PORTAL" to ServiceUrls.create(listOf(HttpUrl.parse("https://my.possandbox.example")))
)

/**
 * Sandbox acceptance table of 10 entries. Unlike the production and test variants, it does not
 * contain its plain counterpart's keys: LOGIN_WEB, API, PORTAL and the registration keys are
 * absent, so LOGIN_WEB gives null here although sandboxFallbackUrls has it. The card keys exist
 * only in this sandbox table. Their paths differ from prodUatFallbackUrls: CARD_PAYMENT carries
 * the v2 segment but DEFERRED_CARD_PAYMENT does not, and ORCHESTRATOR_ORDERS has its own host
 * instead of the reader base. The reader hosts also name a different region from the production
 * and test tables.
 */
fun sandboxUatFallbackUrls(): Map<String, ServiceUrls> = mapOf(
    "AUTHORIZATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://oauth.possandbox.example"))),
    "OAUTH2_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://oauth.possandbox.example"))),
    "TRACKING" to ServiceUrls.create(listOf(HttpUrl.parse("https://tracking.possandbox.example"))),
    "PAYMENTS_SDK_SUPPORT" to ServiceUrls.create(listOf(HttpUrl.parse("https://payments-sdk-support.possandbox.example"))),
    "DEFERRED_CARD_PAYMENT" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-us-west-2.pospaysandbox.example/mobile"))),
    "CARD_PAYMENT" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-us-west-2.pospaysandbox.example/mobile/v2"))),
    "ORCHESTRATOR_ORDERS" to ServiceUrls.create(listOf(HttpUrl.parse("https://orchestrator-us-west-2.sandbox.pospaysandbox.example"))),
    "CARD_READER_CONFIGURATION" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-us-west-2.pospaysandbox.example/mobile"))),
    "PAYPAL_API" to ServiceUrls.create(listOf(HttpUrl.parse("https://api-m.sandbox.paypal.com"))),
    "PAYPAL_WWW" to ServiceUrls.create(listOf(HttpUrl.parse("https://www.sandbox.paypal.com")))
)

/**
 * Test table of 41 entries: the 40 production keys plus MULTISITE_SERVICE, mostly on the test
 * domain. A few entries break that pattern. MULTISITE_SERVICE and PURCHASE_SEARCH use a second
 * test domain, and ORCHESTRATOR_ORDERS has a host of its own instead of the reader base.
 * TRANSLATIONS holds the same address as the production TRANSLATIONS entry, so it returns an
 * identical URL in both tables. Otherwise the paths after each host mirror prodFallbackUrls,
 * including which addresses end in a slash.
 */
fun testFallbackUrls(): Map<String, ServiceUrls> = mapOf(
    "API" to ServiceUrls.create(listOf(HttpUrl.parse("https://secure.postest.example/api"))),
    "API_AUTHENTICATED" to ServiceUrls.create(listOf(HttpUrl.parse("https://secure.postest.example/api/resources"))),
    "AUTHORIZATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://oauth.postest.example"))),
    "CARD_PAYMENT" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-eu-west-1.pospaytest.example/mobile"))),
    "DEFERRED_CARD_PAYMENT" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-eu-west-1.pospaytest.example/mobile"))),
    "ORCHESTRATOR_ORDERS" to ServiceUrls.create(listOf(HttpUrl.parse("https://orchestrator-eu-west-1.stage.pospaytest.example"))),
    "CARD_READER_CONFIGURATION" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-eu-west-1.pospaytest.example/mobile"))),
    "CARD_REFUND" to ServiceUrls.create(listOf(HttpUrl.parse("https://card-refund.postest.example"))),
    "CASH_REGISTER_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://cash-register.postest.example"))),
    "CHECKOUT_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://checkout.postest.example/"))),
    "DOCUMENT_UPLOAD_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://document-upload.postest.example/"))),
    "GIFTCARD_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://giftcard.postest.example/"))),
    "IMAGE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://image.postest.example"))),
    "INVENTORY_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://inventory.postest.example"))),
    "INVOICE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://invoice.postest.example/"))),
    "KLARNA_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://klarna.postest.example"))),
    "KYC_GAP_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://risk.postest.example/kyc-gap-service"))),
    "LAYOUT_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://layouts.postest.example"))),
    "LOCATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://location.postest.example"))),
    "LOGGING_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://mobile.postest.example/mobile/resources"))),
    "LOGIN_WEB" to ServiceUrls.create(listOf(HttpUrl.parse("https://login.postest.example"))),
    "MERCHANT_REPORTS" to ServiceUrls.create(listOf(HttpUrl.parse("https://reports.postest.example/"))),
    "MULTISITE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://multisite.posbrandtest.example/"))),
    "OAUTH2_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://oauth.postest.example"))),
    "PAYBYLINK_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://paybylink.postest.example/"))),
    "PAYPAL_CONTACT_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://paypal-contact.postest.example"))),
    "PAYPAL_INVOICE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://paypal-invoice.postest.example"))),
    "PORTAL" to ServiceUrls.create(listOf(HttpUrl.parse("https://my.postest.example"))),
    "PRODUCT_LIBRARY_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://products.postest.example"))),
    "PRODUCT_SEARCH_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://product-search.postest.example"))),
    "PURCHASE_SEARCH" to ServiceUrls.create(listOf(HttpUrl.parse("https://purchase-search.posbrandtest.example/"))),
    "PURCHASE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://purchase.postest.example/"))),
    "QRC_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://qrc.postest.example"))),
    "REGISTRATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://registration.postest.example/"))),
    "REGISTRATION_WEB" to ServiceUrls.create(listOf(HttpUrl.parse("https://register.postest.example/"))),
    "REGISTRATION_WEB_V2" to ServiceUrls.create(listOf(HttpUrl.parse("https://business-details.postest.example/"))),
    "SAMSUNG_ATTESTATION" to ServiceUrls.create(listOf(HttpUrl.parse("https://attestation.postest.example/"))),
    "SUBSCRIPTION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://subscription.postest.example/"))),
    "TRACKING" to ServiceUrls.create(listOf(HttpUrl.parse("https://tracking.postest.example"))),
    "TRANSLATIONS" to ServiceUrls.create(listOf(HttpUrl.parse("https://secure.pos.example/api"))),
    "WEBSHOP_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://shop.postest.example/")))
)

/**
 * Test acceptance table of 44 entries: the 41 test keys plus the same three extra keys as
 * prodUatFallbackUrls. The support key sits on the second test domain, and the other two sit on a
 * host outside the test domains. As in production, API_AUTHENTICATED gains a path segment, and
 * CARD_PAYMENT and DEFERRED_CARD_PAYMENT gain v2. ORCHESTRATOR_ORDERS keeps the test table's own
 * host and path unchanged, because here it never shared the reader base. All other entries equal
 * testFallbackUrls, so a shared address needs editing in both functions.
 */
fun testUatFallbackUrls(): Map<String, ServiceUrls> = mapOf(
    "API" to ServiceUrls.create(listOf(HttpUrl.parse("https://secure.postest.example/api"))),
    "API_AUTHENTICATED" to ServiceUrls.create(listOf(HttpUrl.parse("https://secure.postest.example/api/resources/uat"))),
    "AUTHORIZATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://oauth.postest.example"))),
    "CARD_PAYMENT" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-eu-west-1.pospaytest.example/mobile/v2"))),
    "DEFERRED_CARD_PAYMENT" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-eu-west-1.pospaytest.example/mobile/v2"))),
    "ORCHESTRATOR_ORDERS" to ServiceUrls.create(listOf(HttpUrl.parse("https://orchestrator-eu-west-1.stage.pospaytest.example"))),
    "CARD_READER_CONFIGURATION" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-eu-west-1.pospaytest.example/mobile"))),
    "CARD_REFUND" to ServiceUrls.create(listOf(HttpUrl.parse("https://card-refund.postest.example"))),
    "CASH_REGISTER_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://cash-register.postest.example"))),
    "CHECKOUT_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://checkout.postest.example/"))),
    "DOCUMENT_UPLOAD_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://document-upload.postest.example/"))),
    "GIFTCARD_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://giftcard.postest.example/"))),
    "IMAGE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://image.postest.example"))),
    "INVENTORY_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://inventory.postest.example"))),
    "INVOICE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://invoice.postest.example/"))),
    "KLARNA_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://klarna.postest.example"))),
    "KYC_GAP_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://risk.postest.example/kyc-gap-service"))),
    "LAYOUT_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://layouts.postest.example"))),
    "LOCATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://location.postest.example"))),
    "LOGGING_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://mobile.postest.example/mobile/resources"))),
    "LOGIN_WEB" to ServiceUrls.create(listOf(HttpUrl.parse("https://login.postest.example"))),
    "MERCHANT_REPORTS" to ServiceUrls.create(listOf(HttpUrl.parse("https://reports.postest.example/"))),
    "MULTISITE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://multisite.posbrandtest.example/"))),
    "OAUTH2_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://oauth.postest.example"))),
    "PAYBYLINK_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://paybylink.postest.example/"))),
    "PAYPAL_CONTACT_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://paypal-contact.postest.example"))),
    "PAYPAL_INVOICE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://paypal-invoice.postest.example"))),
    "PORTAL" to ServiceUrls.create(listOf(HttpUrl.parse("https://my.postest.example"))),
    "PRODUCT_LIBRARY_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://products.postest.example"))),
    "PRODUCT_SEARCH_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://product-search.postest.example"))),
    "PURCHASE_SEARCH" to ServiceUrls.create(listOf(HttpUrl.parse("https://purchase-search.posbrandtest.example/"))),
    "PURCHASE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://purchase.postest.example/"))),
    "QRC_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://qrc.postest.example"))),
    "REGISTRATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://registration.postest.example/"))),
    "REGISTRATION_WEB" to ServiceUrls.create(listOf(HttpUrl.parse("https://register.postest.example/"))),
    "REGISTRATION_WEB_V2" to ServiceUrls.create(listOf(HttpUrl.parse("https://business-details.postest.example/"))),
    "SAMSUNG_ATTESTATION" to ServiceUrls.create(listOf(HttpUrl.parse("https://attestation.postest.example/"))),
    "SUBSCRIPTION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://subscription.postest.example/"))),
    "TRACKING" to ServiceUrls.create(listOf(HttpUrl.parse("https://tracking.postest.example"))),
    "TRANSLATIONS" to ServiceUrls.create(listOf(HttpUrl.parse("https://secure.pos.example/api"))),
    "WEBSHOP_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://shop.postest.example/"))),
    "PAYMENTS_SDK_SUPPORT" to ServiceUrls.create(listOf(HttpUrl.parse("https://payments-sdk-support.posbrandtest.example/"))),
    "PAYPAL_API" to ServiceUrls.create(listOf(HttpUrl.parse("https://api.test66.stage.example/"))),
    "PAYPAL_WWW" to ServiceUrls.create(listOf(HttpUrl.parse("https://www.test66.stage.example/")))
)
