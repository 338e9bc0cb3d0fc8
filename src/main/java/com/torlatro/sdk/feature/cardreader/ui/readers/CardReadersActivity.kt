/*
 * Hosts the card reader settings and pairing flow as one container fragment that swaps child
 * fragments to match the view model's state. In onViewCreated the view model's state becomes
 * LiveData and feeds a single observer. The observer maps each state to a child fragment class and
 * calls replaceIfNeeded. That method skips the replace when the class matches the last one shown,
 * and it picks an animation from transitionRules by origin and destination class. On attach it
 * also collects direct-pair candidates and opens a USB activity for each one; on view creation it
 * starts the view model, with app-link pairing data if there is any, and routes Back into the view
 * model.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State as ViewState
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.AdvertisingStopNeeded
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.BluetoothDisabled
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.BondFailed
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.BondSuccess
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.Bonding
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.ConfirmCode
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.ConfirmCodeOnReader
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.ConnectWithUsb
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.DirectPairFailed
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.DirectPairScanning
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.FinalizingBonding
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.Info
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.Invalid
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.ReaderSelected
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.Readers
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.Scanning
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.SelectModel
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.ShowPairingModeInstructions
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.ShowPowerOnInstructions
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairData
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.createUnpairedConnectedReadersRepository
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.applink.AppLinkReaderPairData
import com.torlatro.sdk.feature.cardreader.ui.readers.usb.ReaderUsbDeviceAttachedActivity
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroFragment
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Child fragments live in childFragmentManager under cardreader_root_container. No back stack is
 * kept here, so Back is handled by the view model through ViewIntent.Return rather than by popping
 * fragments.
 */
internal class CardReadersActivity : TorlatroFragment() {
    /**
     * Scoped to the activity, so any fragment in the same activity that asks for
     * CardReadersViewModel through activityViewModels gets this same instance, and it outlives
     * this fragment's view.
     */
    private val viewModel by activityViewModels<CardReadersViewModel>()

    /**
     * Several states share one fragment class: both instruction states show PairSetupFragment, and
     * Bonding, AdvertisingStopNeeded and FinalizingBonding all show BondingFragment. Because
     * replaceIfNeeded compares class names, moving between such states keeps the current fragment
     * instance, so any change in what is shown has to come from that fragment itself.
     */
    private val observer = Observer<ViewState> { state ->
        when (state) {
            // Bluetooth
            is BluetoothDisabled -> replaceIfNeeded(PairBluetoothEnableFragment::class.java, PairBluetoothEnableFragment.Companion::newInstance)
            // List
            is Readers -> replaceIfNeeded(PairedReadersFragment::class.java, PairedReadersFragment.Companion::newInstance)
            // Reader info
            is ReaderSelected -> replaceIfNeeded(ReaderInfoFragment::class.java, ReaderInfoFragment.Companion::newInstance)
            // Pairing
            is SelectModel -> replaceIfNeeded(AvailableModelsFragment::class.java, AvailableModelsFragment.Companion::newInstance)
            is ShowPowerOnInstructions -> replaceIfNeeded(PairSetupFragment::class.java, PairSetupFragment.Companion::newInstance)
            is ShowPairingModeInstructions -> replaceIfNeeded(PairSetupFragment::class.java, PairSetupFragment.Companion::newInstance)
            is Scanning -> replaceIfNeeded(ScanningFragment::class.java, ScanningFragment.Companion::newInstance)
            is DirectPairScanning -> replaceIfNeeded(DirectPairScanningFragment::class.java, DirectPairScanningFragment.Companion::newInstance)
            is DirectPairFailed -> replaceIfNeeded(DirectPairStatusFragment::class.java, DirectPairStatusFragment.Companion::newInstance)
            is Bonding -> replaceIfNeeded(BondingFragment::class.java, BondingFragment.Companion::newInstance)
            is AdvertisingStopNeeded -> replaceIfNeeded(BondingFragment::class.java, BondingFragment.Companion::newInstance)
            is ConfirmCode -> replaceIfNeeded(BondingCodeFragment::class.java, BondingCodeFragment.Companion::newInstance)
            is ConfirmCodeOnReader -> replaceIfNeeded(BondingCodeFragment::class.java, BondingCodeFragment.Companion::newInstance)
            is FinalizingBonding -> replaceIfNeeded(BondingFragment::class.java, BondingFragment.Companion::newInstance)
            is BondSuccess -> replaceIfNeeded(BondStatusFragment::class.java, BondStatusFragment.Companion::newInstance)
            is BondFailed -> replaceIfNeeded(BondStatusFragment::class.java, BondStatusFragment.Companion::newInstance)
            // Info
            is Info -> replaceIfNeeded(InfoFragment::class.java, InfoFragment.Companion::newInstance)
            // USB
            is ConnectWithUsb -> replaceIfNeeded(ConnectWithUsbInstructionsFragment::class.java, ConnectWithUsbInstructionsFragment.Companion::newInstance)
            // Invalid
            is Invalid -> onInvalid()
        }
    }

    /**
     * Tag of the child fragment last committed, which is its class's full name. It is null until
     * the first state arrives and is held in memory only, so after recreation the first state
     * always triggers a replace.
     */
    private var lastFragmentTag: String? = null

    /**
     * Each triple is origin class, destination class and the FragmentTransaction transit to use.
     * Lookup matches the exact pair and the first match wins. Any pair not listed gets
     * TRANSIT_NONE, including the first fragment, whose origin is null.
     */
    private val transitionRules = listOf(
        // Reader info
        Triple(PairedReadersFragment::class.java, ReaderInfoFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_OPEN),
        Triple(ReaderInfoFragment::class.java, PairedReadersFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
        // Pairing
        Triple(ReaderInfoFragment::class.java, AvailableModelsFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
        Triple(PairedReadersFragment::class.java, AvailableModelsFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_OPEN),
        Triple(AvailableModelsFragment::class.java, PairedReadersFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
        Triple(AvailableModelsFragment::class.java, PairSetupFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_OPEN),
        Triple(PairSetupFragment::class.java, AvailableModelsFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
        Triple(AvailableModelsFragment::class.java, ScanningFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_OPEN),
        Triple(ScanningFragment::class.java, AvailableModelsFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
        Triple(BondingFragment::class.java, ScanningFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
        Triple(BondStatusFragment::class.java, ScanningFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
        Triple(BondStatusFragment::class.java, AvailableModelsFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
        Triple(BondStatusFragment::class.java, PairedReadersFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
        // Info
        Triple(ScanningFragment::class.java, InfoFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_OPEN),
        Triple(InfoFragment::class.java, ScanningFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
        // USB
        Triple(ScanningFragment::class.java, ConnectWithUsbInstructionsFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_OPEN),
        Triple(ConnectWithUsbInstructionsFragment::class.java, ScanningFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
        // Bluetooth
        Triple(PairedReadersFragment::class.java, PairBluetoothEnableFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_OPEN),
        Triple(PairBluetoothEnableFragment::class.java, PairedReadersFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
        Triple(ReaderInfoFragment::class.java, PairBluetoothEnableFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_OPEN),
        Triple(PairBluetoothEnableFragment::class.java, ReaderInfoFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
        Triple(ScanningFragment::class.java, PairBluetoothEnableFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_OPEN),
        Triple(PairBluetoothEnableFragment::class.java, ScanningFragment::class.java, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE),
    )

    /**
     * Passed by reference to beginSharedElementTransaction with the outgoing and incoming fragment
     * classes. Example: PairedReadersFragment to ReaderInfoFragment hits the first rule and
     * returns TRANSIT_FRAGMENT_OPEN, and the reverse returns TRANSIT_FRAGMENT_CLOSE.
     * BondingFragment to PairedReadersFragment has no rule and returns TRANSIT_NONE.
     */
    fun onGetTransition(
        origin: Class<out Fragment>?,
        dest: Class<out Fragment>,
    ): Int {
        val destClazzTriple = transitionRules.firstOrNull { it.first == origin && it.second == dest } ?: return FragmentTransaction.TRANSIT_NONE
        return destClazzTriple.third
    }

    /**
     * Invalid has no screen of its own; the flow is ended through sdkViewModel.finish().
     */
    private fun onInvalid() {
        sdkViewModel.finish()
    }

    private fun <T : Fragment> replaceIfNeeded(
        clazz: Class<out T>,
        factory: () -> T,
    ) {
        // The full class name doubles as the fragment tag, so the same string is later used by
        // findFragmentByTag to find this fragment as the next origin.
        val tag = clazz.name

        // Repeated or sibling states that map to the current class return here before the factory
        // runs, so no new instance is created and no transaction is made.
        if (lastFragmentTag == tag) {
            return
        }

        val fragment = factory()
        val container = R.id.cardreader_root_container

        // Holds the outgoing fragment instance, not a class. It is null when lastFragmentTag is
        // null or no fragment has that tag. It is passed with the new fragment so their classes
        // can be matched against transitionRules.
        val originClazz = childFragmentManager.findFragmentByTag(lastFragmentTag)
        // commitNowAllowingStateLoss runs the replace at once and does not throw after state has
        // been saved. As a result, lastFragmentTag set below matches the container as soon as this
        // returns, though the change can be dropped from saved state.
        childFragmentManager
            .beginSharedElementTransaction(requireActivity(), originClazz, fragment, ::onGetTransition)
            .replace(container, fragment, tag)
            .commitNowAllowingStateLoss()

        // Recorded only after the commit, so if the transaction throws, the old tag stays and the
        // next state tries the replace again.
        lastFragmentTag = tag
    }

    /**
     * Asks for POST_NOTIFICATIONS only on Android 13 (TIRAMISU) and later, where that runtime
     * permission exists, and only while a context is attached. Nothing happens if it is already
     * granted. The result callback ignores the answer, so a refusal does not change the flow.
     */
    private fun requestPostNotificationPermission() {
        // The context check sits in this flag, which guards the && chain below, so requireContext
        // is only reached when context is non-null.
        val canRequestPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context != null
        val isAlreadyGranted = canRequestPermission && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (canRequestPermission && !isAlreadyGranted) {
            val launcher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
                // no action needed
            }
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Copies the app-link fields one to one into the DirectPairData type that viewModel.onStart
     * accepts.
     */
    private fun AppLinkReaderPairData.toDirectPairData(): DirectPairData {
        return DirectPairData(code, color, model, bluetoothAddress, directPairType)
    }

    /**
     * createUnpairedConnectedReadersRepository may return null, and then nothing is collected.
     * Otherwise every emission of directPairCandidates starts ReaderUsbDeviceAttachedActivity, and
     * the emitted value itself is not used. Collection runs in the fragment's lifecycleScope, so
     * it is cancelled when the fragment is destroyed.
     */
    private fun triggerDirectPair(context: Context) {
        createUnpairedConnectedReadersRepository(context)
            ?.directPairCandidates
            ?.onEach { startActivity(ReaderUsbDeviceAttachedActivity.newIntent(requireContext())) }
            ?.launchIn(lifecycleScope)
    }

    /**
     * Collection starts here, before any view exists, so candidates are handled even before the
     * first child fragment is shown.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        triggerDirectPair(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // This layout must contain cardreader_root_container, the container id that
        // replaceIfNeeded swaps child fragments into.
        return inflater.inflate(R.layout.cardreader_payment_container, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Bound to viewLifecycleOwner, so fragment replaces happen only while the view and its
        // container exist, and observation stops when the view is destroyed.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
        // newInstance stores this under APP_LINK_DIRECT_PAIR_DATA; it is null when the fragment
        // was created without arguments.
        val appLinkData = arguments?.getParcelable<AppLinkReaderPairData>(APP_LINK_DIRECT_PAIR_DATA)
        // The notification permission prompt is skipped when the flow starts from an app link.
        if (appLinkData == null) {
            requestPostNotificationPermission()
        }
        // With null app-link data the view model starts without direct-pair data.
        viewModel.onStart(appLinkData?.toDirectPairData())

        // Back presses are sent to the view model as ViewIntent.Return instead of getting the
        // default handling, and the callback is removed together with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            viewModel.intent(ViewIntent.Return)
        }
    }

    companion object {

        /**
         * Create intent that will show the card reader settings.
         */
        @Deprecated(
            message = "Deprecated way to create intent for the SDK, use Actions instead.",
            replaceWith = ReplaceWith("CardReaderAction.Settings.show(context)", "com.torlatro.sdk.feature.cardreader.ui.CardReaderAction", "com.torlatro.sdk.show"),
            level = DeprecationLevel.WARNING
        )
        @JvmStatic
        fun newIntent(context: Context): Intent {
            // Builds the intent through ActionUtils with CardReaderAction.Settings, the same path
            // the replacement call named above uses.
            return ActionUtils.show(CardReaderAction.Settings, context)
        }

        /**
         * Argument key shared by newInstance, which writes it, and onViewCreated, which reads it.
         */
        const val APP_LINK_DIRECT_PAIR_DATA = "APP_LINK_DIRECT_PAIR_DATA"

        /**
         * Entry point for app-link pairing. The data goes into arguments, which the fragment
         * framework keeps across recreation, and onViewCreated reads it back.
         */
        fun newInstance(appLinkData: AppLinkReaderPairData): Fragment {
            return CardReadersActivity().apply {
                arguments = bundleOf(APP_LINK_DIRECT_PAIR_DATA to appLinkData)
            }
        }
    }
}
