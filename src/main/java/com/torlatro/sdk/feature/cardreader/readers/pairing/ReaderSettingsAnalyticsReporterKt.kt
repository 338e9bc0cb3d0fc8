/*
 * Defines fixed string names for analytics: action identifiers, each worded as a viewed or clicked
 * event, and page identifiers that group those actions.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

/**
 * Bonding page actions follow, one for each step the bonding screen can show, from start through
 * code confirmation and finalizing to finished or failed.
 */
private const val ACTION_BONDING_VIEWED_STARTED = "ViewedBondingStarted"

private const val ACTION_BONDING_VIEWED_CONFIRM_CODE = "ViewedConfirmCode"

private const val ACTION_BONDING_VIEWED_FINALIZING = "ViewedBondingFinalizing"

private const val ACTION_BONDING_VIEWED_FINISHED = "ViewedBondingFinished"

private const val ACTION_BONDING_VIEWED_FAILED = "ViewedBondingFailed"

private const val ACTION_BONDING_VIEWED_ADVERT_STOP_NEEDED = "ViewedAdvertisingStopNeeded"

/**
 * Confirming the code is tracked separately for the reader side and the phone side.
 */
private const val ACTION_BONDING_CLICKED_CONFIRM_CODE_ON_READER =
        "ClickedConfirmOnReader"

private const val ACTION_BONDING_CLICKED_CONFIRM_CODE_ON_PHONE =
        "ClickedConfirmOnPhone"

private const val ACTION_INFO_HELP_VIEWED_HELP_VIEW = "ViewedHelpView"

private const val ACTION_VIEWED_DIRECT_PAIR = "ViewedDirectPair"

private const val ACTION_VIEWED_DIRECT_PAIR_FAILED = "ViewedDirectPairFailed"

private const val ACTION_MODELS_VIEWED_WIZARD = "ViewedWizard"

private const val PAGE_HELP_VIEW = "HelpView"

private const val PAGE_DIRECT_PAIR = "DirectPair"

private const val PAGE_WIZARD = "Wizard"

private const val PAGE_BONDING = "Bonding"
