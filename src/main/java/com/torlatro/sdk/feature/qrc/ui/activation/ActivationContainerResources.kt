package com.torlatro.sdk.feature.qrc.ui.activation

/**
 * What a wallet's activation container shows around the activation pages.
 */
internal interface ActivationContainerResources
