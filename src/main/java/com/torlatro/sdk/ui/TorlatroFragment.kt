package com.torlatro.sdk.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/**
 * A feature screen shown by the SDK's host screen: it reads its action from [sdkViewModel] and
 * hands its result back through it.
 */
abstract class TorlatroFragment : Fragment() {

    protected val sdkViewModel: SdkViewModel by lazy { ViewModelProvider(requireActivity()).get(SdkViewModel::class.java) }
}
