package com.torlatro.sdk.feature.cardreader.ui.settings
