/*
 * Shows the on-reader payment waiting status and, when the reader offers a choice, a list of
 * payment apps to pick from. The enter transition is postponed for up to one second in onCreate,
 * and each state callback starts it. When the transition ends, its listener reveals the app list
 * dialog if apps have already arrived; once it has ended, onPaymentAppsList reveals the dialog
 * directly instead. For the connecting state the root stays hidden and a delayed main-looper
 * message runs postponedTransition once, two seconds later, to fade the content in. Later state
 * callbacks each set the root, status texts, dialog and accessibility layer explicitly, and empty
 * the app list when leaving the selection state.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.transition.SlideIn
import java.util.concurrent.TimeUnit

internal class SpinnerFragment : OnReaderPaymentFragment() {

    /**
     * Runs at most once: the handler invokes it and then nulls it, and prepareConnectingToReader
     * takes null to mean the connecting animation already ran, so it returns early.
     */
    private var postponedTransition: (() -> Unit)? = ::showConnectingToReader
    /**
     * Stays true until the enter transition ends; onPaymentAppsList reads it to decide whether to
     * show the dialog now or leave that to the transition end listener.
     */
    private var enterTransitionPostponed = true

    private lateinit var appListOverlayBackground: View
    private lateinit var appListOverlaySpeech: View
    private lateinit var appListDialog: View
    private lateinit var appListDialogCancel: View
    private lateinit var accessibilityHelper: View
    private lateinit var appListAdapter: AppTypesAdapter
    private lateinit var statusText: TextView
    private lateinit var statusSubtitleText: TextView
    private lateinit var root: ConstraintLayout

    /**
     * Any message on the main looper runs the pending postponedTransition, whatever its what
     * value; returning true marks the message as handled.
     */
    @Suppress("DEPRECATION")
    private val handler: Handler =
        Handler(Looper.getMainLooper()) { message ->
            postponedTransition?.invoke()
            postponedTransition = null
            true
        }

    inner class AppTypeViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val textView: TextView = view.findViewById(R.id.app_name)

        init {
            view.setOnClickListener {
                // adapterPosition is the row's index in the list last passed to update, so the
                // view model receives the index of the chosen app name.
                viewIntent(PaymentViewModel.ViewIntent.SelectApp(adapterPosition))
            }
        }

        fun bind(name: String) {
            textView.text = name
            // Setting the content description to the name lets accessibility services announce the
            // row.
            itemView.contentDescription = name
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.payment_fragment_onreader_spinner, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (enterTransition as? Transition)?.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                with(appListAdapter) {
                    // The dialog is revealed only if a non-empty app list arrived while the
                    // transition ran and the fragment is not being removed; states such as PIN
                    // entrance that emptied the list keep it hidden.
                    if (!isEmpty && !isRemoving) {
                        appListDialog.visibility = View.VISIBLE
                        appListOverlayBackground.visibility = View.VISIBLE
                        appListOverlaySpeech.visibility = View.VISIBLE
                    }
                }
                enterTransitionPostponed = false
            }
        })
        // Holds the enter transition until a state callback calls startPostponedEnterTransition,
        // or for at most one second.
        postponeEnterTransition(1L, TimeUnit.SECONDS)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        root = view.findViewById(R.id.payment_spinner_card_root_view)
        statusText = view.findViewById(R.id.payment_spinner_type_status)
        statusSubtitleText = view.findViewById(R.id.payment_spinner_type_status_subtitle)
        statusText.setText(R.string.please_wait)
        root.visibility =
            View.INVISIBLE // initially the sub-fragment is invisible
        appListDialog = view.findViewById(R.id.apps_list_dialog)
        appListOverlayBackground = view.findViewById(R.id.apps_list_dialog_overlay_background)
        appListOverlaySpeech = view.findViewById(R.id.apps_list_dialog_overlay_speech)
        appListDialogCancel = view.findViewById(R.id.apps_list_cancel)
        accessibilityHelper = view.findViewById(R.id.apps_list_accessibility_layer)
        appListAdapter = AppTypesAdapter(layoutInflater)
        appListDialogCancel.setOnClickListener {
            activity?.onBackPressed()
        }
        val appsRecyclerView: RecyclerView = view.findViewById(R.id.card_types_list)
        appsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        appsRecyclerView.adapter = appListAdapter
        // -1f marks that no value is configured; only a real percentage moves the bottom
        // outer-area guideline.
        getGuideLineStartPercentOrDefault(-1f)
            .takeIf { it != -1f }
            ?.let { value ->
                view.findViewById<Guideline>(R.id.guide_line_outer_area_bottom)
                    .setGuidelinePercent(value)
            }
    }

    private fun prepareConnectingToReader() {
        //1. hide root
        if (postponedTransition == null) return
        // The root stays invisible here; showConnectingToReader makes it visible with an animation
        // after the delay.
        root.visibility = View.INVISIBLE
        statusText.visibility = View.VISIBLE
        statusText.setText(R.string.please_wait_no_dots)
        statusSubtitleText.visibility = View.VISIBLE
        statusSubtitleText.setText(R.string.payment_configuring_reader)
        //2. start postponed transition
        startPostponedEnterTransition()
        //3. 2 seconds timeout delay of display showConnectingToReader()
        if (!handler.hasMessages(0)) {
            // The hasMessages check stops repeated ConnectingToReader states from queueing several
            // messages, e.g. states at 0 ms and 500 ms yield a single message at 2000 ms.
            handler.sendEmptyMessageDelayed(0, 2000L)
        }
    }

    private fun showConnectingToReader() {
        // The delayed message can arrive after the fragment is detached or while it is being
        // removed, and both cases return without touching views.
        val context = context ?: return
        if (isRemoving) return
        val connectingToReaderTransition = TransitionInflater
            .from(context)
            .inflateTransition(R.transition.payment_onreader_spinner_enter_default)
        //1. show the sub-fragment
        root.visibility = View.VISIBLE
        //2. connectingToReader animation
        TransitionManager.beginDelayedTransition(root, connectingToReaderTransition);
    }

    override fun onConnectingToReader(state: PaymentViewModel.State.ConnectingToReader) {
        prepareConnectingToReader()
    }

    override fun onAuthorizing(state: PaymentViewModel.State.Authorizing) {
        root.visibility = View.VISIBLE
        statusText.setText(R.string.please_wait_no_dots)
        statusSubtitleText.setText(R.string.processing_payment)
        if(statusText.visibility == View.INVISIBLE){   //display status with transition if it's invisible
            val transition = createStatusSubtitleTransition()
            // The delayed transition is begun before the visibility changes so it captures the
            // invisible start state and animates the texts to visible.
            TransitionManager.beginDelayedTransition(root,transition)
            statusText.visibility = View.VISIBLE
            statusSubtitleText.visibility = View.VISIBLE
        }
        // Leaving app selection hides the dialog and overlays and empties the list, so a late
        // enter transition end does not reveal the dialog again.
        appListDialog.visibility = View.GONE
        appListOverlayBackground.visibility = View.GONE
        appListOverlaySpeech.visibility = View.GONE
        appListAdapter.update(emptyList())
        accessibilityHelper.visibility = View.GONE
        startPostponedEnterTransition()
    }

    /**
     * Slides and fades both status texts in at once, since a TransitionSet plays its children
     * together by default; the slide distance comes from
     * payment_onreader_transition_translate_offset.
     */
    private fun createStatusSubtitleTransition() = TransitionSet().apply {

        val transition = SlideIn().apply {

            addTarget(statusSubtitleText)
            addTarget(statusText)
            setDelta(this@SpinnerFragment.resources.getDimension(R.dimen.payment_onreader_transition_translate_offset))
        }

        addTransition(transition)

        val fade = Fade().apply { mode = Fade.MODE_IN

            addTarget(statusText)
            addTarget(statusSubtitleText)
        }

        addTransition(fade)
    }

    override fun onPaymentAppsList(state: PaymentViewModel.State.PaymentAppsList) {
        root.visibility = View.VISIBLE
        // Hiding the texts means a later onAuthorizing finds statusText invisible and animates
        // them in.
        statusText.visibility = View.INVISIBLE //display status with transition
        statusSubtitleText.visibility = View.INVISIBLE //display status with transition
        statusText.setText(R.string.please_wait_no_dots)
        statusSubtitleText.setText(R.string.processing_payment)
        appListAdapter.update(state.apps)
        accessibilityHelper.visibility =
            if (state.info.accessibilityMode is AccessibilityMode.SpeechMode)
                View.VISIBLE
            else
                View.GONE
        startPostponedEnterTransition()
        // Once the enter transition has ended its listener will not fire again, so the dialog is
        // shown here; before that, the listener shows it when the transition ends.
        if (!enterTransitionPostponed) {
            appListDialog.visibility = View.VISIBLE
            appListOverlayBackground.visibility = View.VISIBLE
            appListOverlaySpeech.visibility = View.VISIBLE
        }
    }

    /**
     * Hides the status texts and app list while PIN entry happens on the reader; emptying the
     * adapter keeps the end listener from showing the dialog.
     */
    override fun onPinEntrance(state: PaymentViewModel.State.PinEntrance) {
        root.visibility = View.VISIBLE
        statusText.visibility = View.INVISIBLE
        statusSubtitleText.visibility = View.INVISIBLE
        appListDialog.visibility = View.GONE
        appListOverlayBackground.visibility = View.GONE
        appListOverlaySpeech.visibility = View.GONE
        appListAdapter.update(emptyList())
        accessibilityHelper.visibility = View.GONE
        startPostponedEnterTransition()
    }

    /**
     * The texts are hidden but their wording is set in advance, so a following onAuthorizing only
     * has to animate them in.
     */
    override fun onCardPresented(state: PaymentViewModel.State.CardPresented) {
        root.visibility = View.VISIBLE
        statusText.visibility = View.INVISIBLE
        statusSubtitleText.visibility = View.INVISIBLE
        statusText.setText(R.string.please_wait_no_dots)
        statusSubtitleText.setText(R.string.processing_payment)
        appListDialog.visibility = View.GONE
        appListOverlayBackground.visibility = View.GONE
        appListOverlaySpeech.visibility = View.GONE
        accessibilityHelper.visibility = View.GONE
        appListAdapter.update(emptyList())
        startPostponedEnterTransition()
    }

    /**
     * The companion object is itself a () -> PaymentFragment, so it can be passed wherever a
     * factory is expected; each call creates a new SpinnerFragment.
     */
    companion object Factory : () -> PaymentFragment {
        override fun invoke(): PaymentFragment = SpinnerFragment()
    }

    inner class AppTypesAdapter(
        val layoutInflater: LayoutInflater
    ) : RecyclerView.Adapter<AppTypeViewHolder>() {

        private var apps = emptyList<String>()

        /**
         * The enter transition end listener checks this before revealing the dialog.
         */
        val isEmpty: Boolean
            get() = apps.isEmpty()

        override fun getItemCount(): Int = apps.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppTypeViewHolder =
            AppTypeViewHolder(layoutInflater.inflate(R.layout.payment_dialog_item_app, parent, false))

        override fun onBindViewHolder(holder: AppTypeViewHolder, position: Int) {
            holder.bind(apps[position])
        }

        /**
         * Replaces the whole list and redraws every row; passing an empty list is how the state
         * callbacks clear the dialog and make isEmpty true.
         */
        fun update(apps: List<String>) {
            this.apps = apps
            notifyDataSetChanged()
        }
    }
}
