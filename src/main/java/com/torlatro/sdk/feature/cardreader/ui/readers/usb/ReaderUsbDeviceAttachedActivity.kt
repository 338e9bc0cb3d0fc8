/*
 * Shows a pairing screen when a card reader arrives over USB. It first works out which reader
 * connection is meant, then hands that connection to ReaderUsbDeviceAttachedViewModel, whose
 * directPairUriState flow drives the rest of the screen. onCreate starts the lookup in
 * lifecycleScope and finishes the activity when nothing is found. Otherwise it builds the view
 * model through getViewModelFactory, passing getActiveTransaction, hasActiveReader and
 * getPairedReaders as callbacks. A Successful state becomes an https direct-pair URI, which is
 * opened as an in-app link, sent to the active transaction, or shown through a card reader action,
 * depending on SDK and transaction state.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers.usb

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.activity.viewModels
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.torlatro.sdk.TorlatroSDK
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.extensions.enableEdgeToEdgeScreenInsets
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ConnectedReaderInfoProvider
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.UnpairedConnectedReadersRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.createUnpairedConnectedReadersRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbDeviceAttachedActivity
import com.torlatro.sdk.features.ActionUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.LazyThreadSafetyMode.NONE
import kotlin.coroutines.resume

/**
 * Activity that handles direct pairing when a USB device is attached.
 * Uses [UnpairedConnectedReadersRepository] to get direct pairing candidates.
 *
 * Delegates business logic and UI state to [ReaderUsbDeviceAttachedViewModel].
 */
internal open class ReaderUsbDeviceAttachedActivity : UsbDeviceAttachedActivity() {

    private val logger = Log.get("ReaderUsbDeviceAttachedActivity")

    /**
     * NONE skips locking, so these view lookups should be read only from the main thread and only
     * after setContentView has run in onCreate.
     */
    private val pairingProgressIndicator by lazy(NONE) {
        findViewById<CircularProgressIndicator>(R.id.pairingProgressIndicator)
    }

    private val statusTextView by lazy(NONE) {
        findViewById<TextView>(R.id.statusTextView)
    }

    private val approvedAnimImageView by lazy(NONE) {
        findViewById<ImageView>(R.id.approvedAnimImageView)
    }

    private val crossImageView by lazy(NONE) {
        findViewById<ImageView>(R.id.crossImageView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reader_usb_device_attached)
        // Applies edge-to-edge insets to the root container of the layout that was just set.
        findViewById<View>(R.id.usb_activity_container).enableEdgeToEdgeScreenInsets()

        // The reader lookup suspends for up to five seconds in the candidate path, so it runs in
        // lifecycleScope and is cancelled if the activity is destroyed first.
        lifecycleScope.launch {
            val readerWithConnection = resolveReaderConnection()

            if (readerWithConnection == null) {
                logger.e("Cannot resolve reader with connection")
                finish()
                return@launch
            }

            // The delegate is declared only after a connection exists, because the factory needs
            // it. ViewModelProvider calls the factory only when no model of this class is stored
            // yet, so a recreated activity reuses the earlier model.
            val model: ReaderUsbDeviceAttachedViewModel by viewModels {
                getViewModelFactory(readerWithConnection)
            }

            handleDirectPairUriState(model)
        }

        // Set outside the coroutine so the close button works while the reader lookup is still
        // pending.
        crossImageView.setOnClickListener {
            finish()
        }
    }

    /**
     * Creates the factory for [ReaderUsbDeviceAttachedViewModel].
     */
    fun getViewModelFactory(readerWithConnection: ReaderConnection) =
        object : ViewModelProvider.Factory {
            // The cast is unchecked because create ignores modelClass and always builds
            // ReaderUsbDeviceAttachedViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = ReaderUsbDeviceAttachedViewModel(
                readerWithConnection,
                ::getActiveTransaction,
                ::hasActiveReader,
                ::getPairedReaders
            ) as T
        }

    private fun handleDirectPairUriState(model: ReaderUsbDeviceAttachedViewModel) {
        // Collected in lifecycleScope, so collection stops with the activity. Fetching is ignored
        // and waits for a later state.
        model.directPairUriState.onEach { state ->
            when (state) {
                is DirectPairUriState.Fetching -> {}
                is DirectPairUriState.Failed -> {
                    // Nothing to do, just finish the activity
                    finish()
                }
                is DirectPairUriState.AlreadyPaired -> {
                    // Already paired readers get the success animation with no follow-up intent,
                    // and the activity then just closes.
                    showReaderConnected()
                }
                is DirectPairUriState.Successful -> {
                    handleDirectPairSuccess(state)
                }
            }
        }.launchIn(lifecycleScope)
    }

    private fun handleDirectPairSuccess(state: DirectPairUriState.Successful) {
        val torlatroAppHttpHost = getString(R.string.app_link_direct_pair_http_host)
        // A leading slash is stripped because appendPath encodes its argument as one segment. For
        // example, "/pair" becomes "pair" and does not end up as "%2Fpair".
        val torlatroAppHttpPath = getString(R.string.app_link_direct_pair_http_path).let { path ->
            if (path.startsWith("/")) path.replaceFirst("/", "") else path //Remove leading slash in order to pass it to `appendPath(path)`
        }

        val uri = Uri.Builder()
            .scheme("https")
            .authority(torlatroAppHttpHost)
            .appendPath(torlatroAppHttpPath)
            .apply {
                // Each entry is added in the map's iteration order, and appendQueryParameter
                // encodes both key and value.
                state.queryParams.forEach { (key, value) ->
                    appendQueryParameter(key, value)
                }
            }
            .build()

        logger.d("Uri is $uri")

        // Without an initialized SDK the URI is offered to this app's own link handler. Otherwise
        // it goes to the newest active transaction, or to a DirectPair action when there is none.
        if (!TorlatroSDK.isInitialized()) {
            //Try to pair using direct pair link
            val intent = Intent(Intent.ACTION_VIEW, uri)
                .setPackage(packageName)

            // When no activity in this package resolves the link, the screen closes without
            // showing success.
            if (intent.resolveActivity(packageManager) != null) {
                showReaderConnected(nextIntent = intent)
            } else {
                finish()
            }
        } else {
            val transaction = state.activeTransaction

            if (transaction != null) {
                // The transaction receives the URI as a string, and this screen closes at once,
                // with no animation.
                transaction.action(Transaction.Action.DirectPair(uri.toString()))
                finish()
            } else {
                // Assigning flags replaces any flags set by ActionUtils.show. CLEAR_TOP removes
                // activities above an existing instance of the target.
                val intent = ActionUtils.show(CardReaderAction.DirectPair(uri), this)
                    .apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP }
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Gets the active transaction.
     * Returns null if the active transactions are not available.
     */
    fun getActiveTransaction(): Transaction? {
        return try {
            // Takes the last entry of the active transaction list, or null when the list is empty.
            // A RuntimeException from unset configuration also yields null.
            CardReaderFeature.Configuration.transactionsManager.activeTransactions.value.lastOrNull()
        } catch (exception: RuntimeException) {
            // In case active transactions is not initialised
            null
        }
    }

    suspend fun getPairedReaders(): List<CardReaderInfo> {
        // If no settled state arrives within 3000 ms, withTimeoutOrNull returns null and the outer
        // elvis turns that into an empty list.
        val timeout = 3000L

        return withTimeoutOrNull(timeout) {
            try {
                val readersManagerState = CardReaderFeature.Configuration.readersManagerState

                suspendCancellableCoroutine<List<CardReaderInfo>> { cont ->
                    val observer = object : StateObserver<ReadersManager.State> {
                        override fun onNext(state: ReadersManager.State) {
                            // Waits past Initial and Loading. The first other state resolves the
                            // call: HasReaders maps its readers to their info, and any other state
                            // gives an empty list.
                            if (state !is ReadersManager.State.Initial && state !is ReadersManager.State.Loading) {
                                // The observer removes itself before resuming, so later states do
                                // not try to resume the continuation again.
                                readersManagerState.removeObserver(this)

                                cont.resume((state as? ReadersManager.State.HasReaders)?.readers?.map { it.info } ?: emptyList())
                            }
                        }
                    }
                    readersManagerState.addObserver(observer)
                    // When the timeout cancels the wait, the observer is detached here.
                    cont.invokeOnCancellation { readersManagerState.removeObserver(observer) }
                }
            } catch (ex: RuntimeException) {
                // In case readers manager state is not initialised
                emptyList()
            }
        } ?: emptyList()
    }

    /**
     * Resumes with the first state the observer receives, including Initial or Loading. The result
     * is true only when some reader is Connected and has an active transaction.
     */
    suspend fun hasActiveReader(): Boolean {
        return try {
            val readersManagerState = CardReaderFeature.Configuration.readersManagerState

            suspendCancellableCoroutine<Boolean> { cont ->
                readersManagerState.addObserver(object : StateObserver<ReadersManager.State> {
                    override fun onNext(state: ReadersManager.State) {
                        readersManagerState.removeObserver(this)

                        cont.resume(
                            (state as? ReadersManager.State.HasReaders)?.readers?.any {
                                it is CardReaderState.Connected && it.hasActiveTransaction
                            } ?: false
                        )
                    }
                })
            }
        } catch (ex: RuntimeException) {
            //In case readers manager state is not initialised
            false
        }
    }

    /**
     * Resolves the [com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection] for this activity:
     *  - When [getAttachedUsbDevice] is null: match by the first direct-pair candidate from
     *    [UnpairedConnectedReadersRepository]
     *  - When the user attached a USB device: match via [ConnectedReaderInfoProvider] by device.
     *
     * Then acknowledges the resolved connection in the repository (if any).
     */
    private suspend fun resolveReaderConnection(): ReaderConnection? {
        val connectedReadersRepository: ConnectedReaderInfoProvider = ConnectedReaderInfoProvider.create(this)
        val usbCartDevice: UsbDevice? = attachedUsbDevice
        val sdkDirectPairRepository = createUnpairedConnectedReadersRepository(this)

        // With no attached USB device, this waits up to LOAD_DIRECT_PAIR_TIMEOUT_MILLIS for the
        // first direct-pair candidate. A null repository or an expired wait both give null.
        val readerWithConnection = if (usbCartDevice == null) {
            withTimeoutOrNull(LOAD_DIRECT_PAIR_TIMEOUT_MILLIS) {
                sdkDirectPairRepository?.directPairCandidates?.firstOrNull()
            }
        } else {
            // With an attached device, the connection is looked up for that specific device
            // instead.
            connectedReadersRepository.findReaderWithConnectionByDevice(usbCartDevice)
        }

        // Called even when the result is null, so the repository gets the outcome either way.
        sdkDirectPairRepository?.markDirectPairAsHandled(readerWithConnection)

        return readerWithConnection
    }

    private fun showReaderConnected(nextIntent: Intent? = null) {
        // The !! throws if the animated drawable cannot be created, before any view is changed.
        val readerConnectedAnim = AnimatedVectorDrawableCompat.create(this, R.drawable.payment_reader_tick_animated)!!

        //Set checkmark as anim
        pairingProgressIndicator.visibility = View.INVISIBLE
        approvedAnimImageView.setImageDrawable(readerConnectedAnim)
        approvedAnimImageView.visibility = View.VISIBLE

        statusTextView.text = getString(R.string.pairing_bonding_success_title)

        // Runs in lifecycleScope, so destroying the activity during the delay cancels it. In that
        // case nextIntent is never started, and the finally block still stops the animation.
        lifecycleScope.launch {
            //Show checkmark
            try {
                readerConnectedAnim.start()
                // The checkmark stays on screen for 3000 ms before the next screen or the close.
                delay(3000)
                nextIntent?.also { startActivity(it) }
                finish()
            } finally {
                readerConnectedAnim.stop()
            }
        }
    }

    companion object {
        /**
         * Creates an intent to start this activity.
         */
        fun newIntent(context: Context): Intent {
            // Builds an explicit intent for this class with no extras.
            return Intent(context, ReaderUsbDeviceAttachedActivity::class.java)
        }

        /**
         * Upper bound in milliseconds for waiting on the first direct-pair candidate in
         * resolveReaderConnection.
         */
        private const val LOAD_DIRECT_PAIR_TIMEOUT_MILLIS = 5000L
    }
}
