package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * LinearLayout that keeps at most one RadiobuttonComponent child checked, tracked by view id in
 * checkedId. -1 is View.NO_ID, meaning none is checked.
 */
class RadiobuttonGroupComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private var checkedId = NO_ID
    /**
     * Set while the group itself changes a child's checked state, so CheckedStateTracker ignores
     * the callbacks this triggers.
     */
    private var protectFromCheckedChange = false
    var onCheckedChangeListener: OnCheckedChangeListener? = null
    private val childOnCheckedChangeListener: SelectControlComponent.OnCheckedChangeListener
    private val passThroughListener: PassThroughHierarchyChangeListener

    private fun setCheckedId(id: Int) {
        checkedId = id
    }

    /**
     * Views that are missing or are not RadiobuttonComponent are ignored.
     */
    private fun setCheckedStateForView(viewId: Int, checked: Boolean) {
        val checkedView = findViewById<View>(viewId)
        if (checkedView != null && checkedView is RadiobuttonComponent) {
            checkedView.isChecked = checked
        }
    }

    /**
     * A child added already checked takes over. The previously checked button is unchecked under
     * the guard, so no listener fires, and then the new id is recorded.
     */
    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        if (child is RadiobuttonComponent) {
            val button = child
            if (button.isChecked) {
                protectFromCheckedChange = true
                if (checkedId != -1) {
                    setCheckedStateForView(checkedId, false)
                }
                protectFromCheckedChange = false
                setCheckedId(button.id)
            }
        }
        super.addView(child, index, params)
    }

    /**
     * <p>Sets a listener for the hierarchy change.</p>
     *
     * @param onHierarchyChangeListener
     * The listener to be notified
     */
    override fun setOnHierarchyChangeListener(onHierarchyChangeListener: OnHierarchyChangeListener) {
        if (passThroughListener == null) {
            return
        }
        // Stores the caller's listener inside the pass-through instead of replacing it, so the
        // group's own child tracking keeps working.
        passThroughListener.onHierarchyChangeListener = onHierarchyChangeListener
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // checks the appropriate radio button as requested in the XML file
        if (checkedId != -1) {
            // The guard keeps inflation from calling CheckedStateTracker or
            // onCheckedChangeListener.
            protectFromCheckedChange = true
            setCheckedStateForView(checkedId, true)
            protectFromCheckedChange = false
            setCheckedId(checkedId)
        }
    }

    /**
     * Attached to every RadiobuttonComponent child. An unguarded check updates the previous
     * button, records the new id and notifies onCheckedChangeListener. Unchecking the checked
     * button clears checkedId and notifies with NO_ID.
     */
    private inner class CheckedStateTracker : SelectControlComponent.OnCheckedChangeListener {
        override fun onCheckedChanged(button: View, isChecked: Boolean) {
            // prevents from infinite recursion XD
            if (protectFromCheckedChange) {
                return
            }
            if (!isChecked) {
                if (button.id == checkedId) {
                    setCheckedId(NO_ID)
                    onCheckedChangeListener?.onCheckedChanged(this@RadiobuttonGroupComponent, NO_ID)
                }
                return
            }
            protectFromCheckedChange = true
            if (checkedId != -1 && button is RadiobuttonComponent) {
                // The previous button gets the opposite of the changed button's state. Example: A
                // is checked, then B becomes checked, so A is set unchecked and checkedId becomes
                // B.
                setCheckedStateForView(checkedId, !button.isChecked)
            }
            protectFromCheckedChange = false
            val id = button.id
            setCheckedId(id)
            onCheckedChangeListener?.onCheckedChanged(this@RadiobuttonGroupComponent, id)
        }
    }

    /**
     * A pass-through listener acts upon the events and dispatches them
     * to another listener. This allows this layout to set its own internal
     * hierarchy change listener without preventing the user to setting his.
     */
    private inner class PassThroughHierarchyChangeListener : OnHierarchyChangeListener {
        var onHierarchyChangeListener: OnHierarchyChangeListener? = null

        override fun onChildViewAdded(parent: View, child: View) {
            if (parent === this@RadiobuttonGroupComponent && child is RadiobuttonComponent) {
                val id = child.getId()
                // generates an id if it's missing
                if (id == View.NO_ID) {
                    // Every radio child needs a unique id so checkedId can point at it.
                    child.id = generateViewId()
                }
                // Removed again in onChildViewRemoved, so a detached button no longer drives the
                // group.
                childOnCheckedChangeListener?.let { child.addOnCheckChangeListener(it) }
            }
            // The caller's listener sees every child, radio or not.
            onHierarchyChangeListener?.onChildViewAdded(parent, child)
        }

        override fun onChildViewRemoved(parent: View, child: View) {
            if (parent === this@RadiobuttonGroupComponent && child is RadiobuttonComponent) {
                childOnCheckedChangeListener?.let { child.removeOnCheckChangeListener(it) }
            }
            onHierarchyChangeListener?.onChildViewRemoved(parent, child)
        }
    }

    /**
     * <p>Interface definition for a callback to be invoked when the checked
     * radio button changed in this group.</p>
     */
    interface OnCheckedChangeListener {
        /**
         * <p>Called when the checked radio button has changed.</p>
         *
         * @param group     the group in which the checked radio button has changed
         * @param checkedId the unique identifier of the newly checked radio button
         */
        fun onCheckedChanged(group: RadiobuttonGroupComponent, checkedId: Int)
    }

    init {
        checkedId = NO_ID
        protectFromCheckedChange = false
        childOnCheckedChangeListener = CheckedStateTracker()
        passThroughListener = PassThroughHierarchyChangeListener()
        // Calls super to install the pass-through itself. Using the override would only store it
        // inside itself. Children from XML are added after this, so they are all tracked.
        super.setOnHierarchyChangeListener(passThroughListener)
    }
}
