package com.torlatro.sdk.core.devmode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment

/**
 * A dev-mode screen listing the outcomes a mocked flow can take: each case added through
 * [addCaseView] is a button that runs its action.
 */
abstract class DevModeSelectionFragment : Fragment() {

    private lateinit var cases: LinearLayout

    abstract fun showCases()

    protected fun addCaseView(case: Enum<*>, onClick: () -> Unit) {
        cases.addView(Button(requireContext()).apply {
            text = case.name
            tag = case
            setOnClickListener { onClick() }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        cases = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        return ScrollView(inflater.context).apply { addView(cases) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showCases()
    }
}
