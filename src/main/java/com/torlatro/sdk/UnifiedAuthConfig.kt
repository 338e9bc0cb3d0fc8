/*
 * Wraps an AuthConfiguration so it can serve as an AuthConfigType.
 */
package com.torlatro.sdk

class UnifiedAuthConfig(val configuration: AuthConfiguration) : AuthConfigType
