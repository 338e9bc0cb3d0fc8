package com.torlatro.sdk.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.torlatro.sdk.core.error.TorlatroThrowable
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.FeatureConf

/**
 * Shared by the host screen and the feature screen it shows: the action being run, the feature
 * that runs it, and the result to return.
 */
class SdkViewModel : ViewModel() {

    internal var actionOrNull: Action? = null
    internal var featureOrNull: FeatureConf? = null

    val action: Action
        get() = actionOrNull ?: throw TorlatroThrowable("No action is being run")

    /**
     * @throws TorlatroThrowable when no configured feature runs the action.
     */
    val feature: FeatureConf
        get() = featureOrNull ?: throw TorlatroThrowable("No feature runs $actionOrNull")

    var result: TorlatroResult? = null
        private set

    private val _finished = MutableLiveData(false)

    /**
     * Becomes true once the feature screen is done; the host screen then closes with [result].
     */
    val finished: LiveData<Boolean> get() = _finished

    fun prepareResult(result: TorlatroResult) {
        this.result = result
    }

    fun finish() {
        _finished.value = true
    }

    fun finish(result: TorlatroResult) {
        prepareResult(result)
        finish()
    }
}
