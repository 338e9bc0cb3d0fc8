/*
 * Deprecated placeholder whose uses fail to compile, pointing at TorlatroSDKLifecycle.
 */
package com.torlatro.sdk.feature.cardreader.ui

@Deprecated("Moved to TorlatroSDKLifecycle", ReplaceWith("TorlatroSDKLifecycle()", "com.torlatro.sdk.TorlatroSDKLifecycle"), level = DeprecationLevel.ERROR)
class SdkLifecycle
