/*
 * A single- or multi-choice select field: a TextInputLayout wraps an AutoCompleteTextView that
 * cannot be typed into, and tapping it shows a dialog fragment listing the options. A choice made
 * in the dialog or through the adapter writes the option names into the field, updates the icons
 * and is passed on to the registered listeners. The init block reads the styled attributes,
 * inflates the small or regular layout, looks up the two child views, configures them and recycles
 * the attributes, in that order. Options must be assigned through selectOptionList before the
 * dialog or selected items exist. A private State value tracks the field's look (default, active,
 * populated, error, disabled) and decides how later state changes apply.
 */
package com.zalsavel.ui.components.selectcomponent

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.text.InputType
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.google.android.material.textfield.TextInputLayout
import com.zalsavel.ui.extentions.getAppCompatActivity
import com.torlatro.internallibgenerator.R

@Deprecated("This component is deprecated, please migrate to OttoSelect")
class SelectComponent @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), SelectComponentAdapter.OnSingleItemClicked,
  SelectComponentDialogFragment.OnDialogSingleItemClicked,
  SelectComponentDialogFragment.OnDialogMultipleItemsSelected {
  /**
   * Reading selectOptionList before the first assignment throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var selectOptionListValue: SelectOptionList
  var selectOptionList: SelectOptionList
    get() = selectOptionListValue
    set(options) {
      // The value is stored first because setSelectAdapter reads it back through the getter.
      selectOptionListValue = options
      setSelectAdapter()
    }
  /**
   * Assigned only by setSelectAdapter, so getSelectedOptions fails until an option list has been
   * set.
   */
  lateinit var selectAdapter: SelectComponentAdapter
    private set
  /**
   * Stays null until options are set, and until then a tap shows nothing. Each new option list
   * replaces it with a fresh dialog.
   */
  var selectComponentDialog: SelectComponentDialogFragment? = null
    private set
  private var hintText: String? = null
  private var helperText: String? = null
  private var isMultiSelect = false
  /**
   * getResourceId returns 0 when the attribute is missing, so after init this holds 0 rather than
   * null.
   */
  private var titleResId: Int? = null
  private var multiCtaTitleResId: Int? = null
  /**
   * setIconWithTint ignores values of 0 or less.
   */
  private var iconResId = 0
  private var onSingleItemClickedListener: OnSingleItemClicked? = null
  private var onMultipleItemsSelectedListener: OnMultipleItemsSelected? = null
  private var isSmall = false
  private var disabled = false
  private var requestFocus = false
  private var state = State.DEFAULT
  private var type = Type.SINGLE
  private var scContentDescription: String? = null
  private var scNavigationIconContentDescription: String? = null
  private var scCTAContentDescription: String? = null
  // Invoked by the accessibility click and long click actions
  private var selectButtonOnTouchListener = {
    onSelectFieldClicked()
  }
  /**
   * Valid only while the init block runs; it is recycled at the end of init.
   */
  private lateinit var attributes: TypedArray
  private var onOptionsShownListener: OnOptionsShownListener? = null
  private val selectButtonTextView: AutoCompleteTextView
  private val selectButtonLayout: TextInputLayout

  fun getSelectedOptions(): List<SelectOption> {
    return selectAdapter.getSelectedItems()
  }

  private fun setSelectAdapter() {
    val selectOptions = selectOptionList.selectOptions
    // The adapter reports single clicks back to this component and is built with the current type.
    selectAdapter = SelectComponentAdapter(context, selectOptions, this, type, this)
    selectComponentDialog =
      SelectComponentDialogFragment.newInstance(
        selectOptionList, titleResId, multiCtaTitleResId, type,
        scNavigationIconContentDescription, scCTAContentDescription, this, this
      )
    selectButtonTextView.setAdapter(selectAdapter)
    // Preselected options are replayed only when at least one is SELECTED, because the
    // single-select path of initDefaultOptions uses first and would throw NoSuchElementException
    // on a list with none.
    selectOptionList.selectOptions.run {
      if(any{it.state == SelectOptionState.SELECTED}) {
        initDefaultOptions(selectOptionList)
      }
    }
  }

  private fun inflateViews(context: Context) {
    // The two branches cover every value, so this acts as an if/else that picks the layout.
    when {
      isSmall -> {
        inflate(context, R.layout.select_button_small, this)
      }
      !isSmall -> {
        inflate(context, R.layout.select_button, this)
      }
    }
  }

  private fun initAttributes() {
    // The attribute is an ordinal into Type: 0 is SINGLE, 1 is SINGLE_RADIOBUTTON and 2 is MULTI.
    // Any other value throws ArrayIndexOutOfBoundsException.
    type = Type.values()[attributes.getInt(R.styleable.OttoSelect_sc_type, 0)]
    isMultiSelect = type == Type.MULTI
    isSmall = attributes.getBoolean(R.styleable.OttoSelect_sc_useSmall, false)
    disabled = attributes.getBoolean(R.styleable.OttoSelect_sc_disabled, false)
    requestFocus = attributes.getBoolean(R.styleable.OttoSelect_sc_requestFocus, false)
    helperText = attributes.getString(R.styleable.OttoSelect_sc_helperText)
    // The same label attribute is read as text for the hint and as a resource id for the dialog
    // title. When the label is a literal string, titleResId becomes 0.
    hintText = attributes.getString(R.styleable.OttoSelect_sc_label)
    titleResId = attributes.getResourceId(R.styleable.OttoSelect_sc_label, 0)
    multiCtaTitleResId = attributes.getResourceId(R.styleable.OttoSelect_sc_multiCtaTitle, 0)

    iconResId = R.drawable.otto_icon_simpleandarrows_simple_arrow_right_m
    scContentDescription = attributes.getString(R.styleable.OttoSelect_sc_contentDescription)
    scNavigationIconContentDescription =
      attributes.getString(R.styleable.OttoSelect_sc_navigationIconContentDescription)

    scCTAContentDescription =
      attributes.getString(R.styleable.OttoSelect_sc_ctaContentDescription)

  }

  private fun initChildViews(context: Context) {
    selectButtonLayout.typeface = ResourcesCompat.getFont(context, R.font.zen_screen)
    selectButtonTextView.typeface = ResourcesCompat.getFont(context, R.font.zen_screen)
    selectButtonLayout.hint = hintText
    selectButtonLayout.labelFor = selectButtonTextView.id
    selectButtonLayout.setHintTextAppearance(R.style.OttoTextField_Hint)
    setIconWithTint(iconResId, ContextCompat.getColor(context, R.color.iconDefault))
    // With no cursor and TYPE_NULL input, the field cannot be edited and behaves like a button.
    selectButtonTextView.isCursorVisible = false
    selectButtonTextView.inputType = InputType.TYPE_NULL
    // The focus listener resets the state on blur, and focus is requested on each tap, so the
    // field returns to DEFAULT once it loses focus.
    setOnFocusChangeListener(selectButtonTextView)
    setOnTouchOpenSelectListener(selectButtonTextView)
    if (requestFocus) {
      selectButtonTextView.requestFocus()
    }
    setSelectComponentContentDescription(scContentDescription)
    setHelperText()
    setDisabledState()
    initAccessibility()
  }

  fun setSelectComponentContentDescription(contentDescription: String?) {
    selectButtonLayout.contentDescription = contentDescription
  }

  /**
   * Multi-select passes every SELECTED option on. Single-select passes the one selected option and
   * its index. For example, with options A(selected), B and C(selected), multi-select shows "A,
   * C", while single-select throws.
   */
  private fun initDefaultOptions(selectOptions: SelectOptionList) {
    if (isMultiSelect) {
      onMultipleItemsSelected(selectOptions.selectOptions.filter { selectOption ->
        selectOption.state == SelectOptionState.SELECTED
      })
    } else {
      if (selectOptions.selectOptions.count { it.state == SelectOptionState.SELECTED } > 1) {
        throw IllegalArgumentException("Single select can not have multiple selected options")
      } else {
        // indexOf matches by equality, so if an equal option appears earlier in the list, that
        // earlier index is reported.
        selectOptions.selectOptions.first { option ->
          option.state == SelectOptionState.SELECTED
        }.let { option ->
          onSingleItemClicked(option, selectOptions.selectOptions.indexOf(option))
        }
      }
    }
  }

  /**
   * Nothing happens when the context does not resolve to an AppCompatActivity.
   */
  private fun initSelectListDialogFragment() {
    val activity = context.getAppCompatActivity()
    activity?.supportFragmentManager?.run fragmentManager@{
      // Flushing pending transactions makes isAdded reflect a show() committed by an earlier tap,
      // which stops the same dialog from being shown twice.
      executePendingTransactions()
      selectComponentDialog?.run {
        if (isAdded.not()) {
          show(this@fragmentManager, DIALOG)
        }
      }
    }
  }

  /**
   * Null or blank helper text leaves the helper line disabled.
   */
  fun setHelperText() {
    helperText?.run {
      if (this.isNullOrBlank().not()) {
        selectButtonLayout.isHelperTextEnabled = true
        selectButtonLayout.helperText = helperText
        // Adds top padding to the helper text view that TextInputLayout creates.
        findViewById<AppCompatTextView>(R.id.textinput_helper_text).setPadding(
          0,
          resources.getDimension(R.dimen.grid_1x).toInt(),
          0,
          0
        )
      }
    }
  }

  /**
   * The state check makes this apply only once. Because resetState sets state back to DEFAULT, a
   * later call applies the disabled look again.
   */
  fun setDisabledState() {
    if (disabled && state != State.DISABLED) {
      selectButtonLayout.isHintEnabled = false
      selectButtonTextView.isFocusableInTouchMode = false
      selectButtonTextView.isClickable = false
      selectButtonTextView.isLongClickable = false
      selectButtonTextView.isEnabled = false
      selectButtonLayout.boxBackgroundColor =
        ContextCompat.getColor(context, R.color.backgroundGroupedPrimary)
      selectButtonLayout.setBoxStrokeColor(
        ContextCompat.getColor(
          context,
          R.color.textfield_border_selector
        )
      )
      setIconWithTint(iconResId, ContextCompat.getColor(context, R.color.iconDisabled))
      state = State.DISABLED
    }
  }

  /**
   * The error text view gets the same top padding as the helper text.
   */
  fun setErrorState(@StringRes errorTextResource: Int) {
    selectButtonLayout.error = context.getString(errorTextResource)
    selectButtonLayout.errorIconDrawable =
      VectorDrawableCompat.create(resources, R.drawable.otto_icon_circles_warning_s, context.theme)
    findViewById<AppCompatTextView>(R.id.textinput_error).setPadding(
      0,
      resources.getDimension(R.dimen.grid_1x).toInt(),
      0,
      0
    )
    state = State.ERROR
  }

  /**
   * Shows the up arrow in place of the default end icon.
   */
  fun setActiveState() {
    selectButtonTextView.requestFocus()
    setIconWithTint(
      R.drawable.otto_icon_simpleandarrows_simple_arrow_up_m,
      ContextCompat.getColor(context, R.color.iconDefault)
    )
    state = State.ACTIVE
  }

  /**
   * The error is cleared even when disabled, but the early return keeps the disabled icon tint and
   * state.
   */
  private fun setPopulatedState() {
    selectButtonLayout.error = null
    if (state == State.DISABLED) return
    setIconWithTint(iconResId, ContextCompat.getColor(context, R.color.iconDefault))
    state = State.POPULATED
  }

  /**
   * Sets DEFAULT and the default icon tint whatever the current state is, including DISABLED.
   */
  fun resetState() {
    selectButtonLayout.error = null
    setIconWithTint(iconResId, ContextCompat.getColor(context, R.color.iconDefault))
    state = State.DEFAULT
  }

  /**
   * The !! throws if the resource cannot be loaded as a vector drawable.
   */
  fun setIconWithTint(iconResId: Int, tintColor: Int) {
    if (iconResId > 0) {
      val drawable: Drawable =
        VectorDrawableCompat.create(context.resources, iconResId, context.theme)!!
      val wrappedDrawable: Drawable = DrawableCompat.wrap(drawable).mutate()

      // Both the activated and the non-activated states map to the same colour, so the tint stays
      // the same either way.
      val states = arrayOf(
        intArrayOf(android.R.attr.state_activated),
        intArrayOf(-android.R.attr.state_activated)
      )
      val colors = intArrayOf(tintColor, tintColor)
      // END_ICON_CUSTOM has to be set first so the layout shows the custom end drawable.
      selectButtonLayout.endIconMode = TextInputLayout.END_ICON_CUSTOM
      selectButtonLayout.endIconDrawable = wrappedDrawable
      selectButtonLayout.setEndIconTintList(ColorStateList(states, colors))
      DrawableCompat.setTint(wrappedDrawable, tintColor)
    }
  }

  private fun setOnFocusChangeListener(textView: AutoCompleteTextView) {
    textView.setOnFocusChangeListener { _, hasFocus ->
      if (!hasFocus) {
        resetState()
      }
    }
  }

  /**
   * Restores only the touch listener. The accessibility actions keep whatever block
   * setSelectButtonOnTouchListener stored last.
   */
  fun enableSelectButtonOnTouchOpenSelect() {
    setOnTouchOpenSelectListener(selectButtonTextView)
  }

  /**
   * The lambda used by the accessibility actions is replaced as well, because those actions read
   * selectButtonOnTouchListener when they run. With the default empty block, neither a tap nor an
   * accessibility click opens the dialog.
   */
  fun setSelectButtonOnTouchListener(block: () -> Unit = {}) {
    selectButtonOnTouchListener = block
    selectButtonTextView.setOnTouchListener { _, event ->
      when (event.action) {
        // Only ACTION_DOWN is consumed. performClick keeps the click visible to accessibility
        // services.
        MotionEvent.ACTION_DOWN -> {
          selectButtonTextView.performClick()
          block.invoke()
          true
        }
        else -> false
      }
    }
  }

  private fun setOnTouchOpenSelectListener(textView: AutoCompleteTextView) {
    textView.setOnTouchListener { _, event ->
      when (event.action) {
        MotionEvent.ACTION_DOWN -> {
          textView.performClick()
          onSelectFieldClicked()
          true
        }
        else -> false
      }
    }
  }

  /**
   * Requesting focus here means a later loss of focus runs resetState.
   */
  private fun onSelectFieldClicked() {
    selectButtonTextView.requestFocus()
    initSelectListDialogFragment()
    onOptionsShownListener?.onOptionsShown()
  }

  /**
   * Both click and long click run the current selectButtonOnTouchListener, and the content
   * description is used as their label.
   */
  private fun initAccessibility() {
    ViewCompat.replaceAccessibilityAction(
      selectButtonTextView,
      AccessibilityActionCompat.ACTION_CLICK,
      scContentDescription
    ) { _, _ ->
      selectButtonOnTouchListener.invoke()
      true
    }
    ViewCompat.replaceAccessibilityAction(
      selectButtonTextView,
      AccessibilityActionCompat.ACTION_LONG_CLICK,
      scContentDescription
    ) { _, _ ->
      selectButtonOnTouchListener.invoke()
      true
    }
  }

  /**
   * The state is updated before the text, so any error is already cleared when the text changes.
   */
  fun setText(text: String) {
    setPopulatedState()
    selectButtonTextView.setText(text)
  }

  /**
   * A start icon appears only for SINGLE. SINGLE_RADIOBUTTON and MULTI, or an option with no icon,
   * clear it.
   */
  private fun setItemIcon(iconResId: Int?) {
    if (iconResId != null && type == Type.SINGLE) {
      val drawable: Drawable =
        VectorDrawableCompat.create(context.resources, iconResId, context.theme)!!
      DrawableCompat.wrap(drawable).mutate().apply {
        (this.mutate() as VectorDrawableCompat).setTint(
          ResourcesCompat.getColor(
            this@SelectComponent.resources, R.color.iconDefault, context.theme
          )
        )
        selectButtonLayout.startIconDrawable = this
      }
    } else {
      selectButtonLayout.startIconDrawable = null
    }
  }

  /**
   * The dialog path does the same work as onSingleItemClicked from the adapter.
   */
  override fun dialogSingleItemClicked(option: SelectOption, position: Int) {
    setText(option.name)
    setItemIcon(option.iconResId)
    onSingleItemClickedListener?.singleItemClicked(option, position)
  }

  override fun dialogMultipleItemsSelected(selectedOptions: List<SelectOption>) {
    // joinToString uses ", " by default, so names A and C show "A, C". An empty selection sets
    // empty text but still moves the state to POPULATED.
    setText(selectedOptions.joinToString(transform = SelectOption::name))
    onMultipleItemsSelectedListener?.multipleItemsSelected(selectedOptions)
  }

  override fun onMultipleItemsSelected(selectedOptions: List<SelectOption>) {
    setText(selectedOptions.joinToString(transform = SelectOption::name))
    onMultipleItemsSelectedListener?.multipleItemsSelected(selectedOptions)
  }

  override fun onSingleItemClicked(option: SelectOption, position: Int) {
    setText(option.name)
    setItemIcon(option.iconResId)
    onSingleItemClickedListener?.singleItemClicked(option, position)
  }

  fun setOnSingleItemClickedListener(listener: OnSingleItemClicked) {
    this.onSingleItemClickedListener = listener
  }

  fun setOnMultipleItemsSelectedListener(listener: OnMultipleItemsSelected) {
    this.onMultipleItemsSelectedListener = listener
  }

  fun setOnOptionsShownListener(listener: OnOptionsShownListener) {
    this.onOptionsShownListener = listener
  }

  /**
   * Each state carries a lowercase name. The component uses the enum to decide whether the
   * disabled and populated updates apply.
   */
  private enum class State(val state: String) {
    DEFAULT("default"),
    POPULATED("populated"),
    ACTIVE("active"),
    ERROR("error"),
    DISABLED("disabled")
  }

  interface OnSingleItemClicked {
    fun singleItemClicked(option: SelectOption, position: Int)
  }

  interface OnMultipleItemsSelected {
    fun multipleItemsSelected(selectedOptions: List<SelectOption>)
  }

  interface OnOptionsShownListener {
    fun onOptionsShown()
  }

  /**
   * Declaration order matters because initAttributes indexes values() with the sc_type attribute.
   */
  enum class Type {
    SINGLE,
    SINGLE_RADIOBUTTON,
    MULTI
  }

  companion object {
    /**
     * Fragment tag used when the option dialog is shown.
     */
    private const val DIALOG = "dialog"
  }

  /**
   * initAttributes must run before inflateViews, which depends on isSmall. The views must be found
   * before initChildViews uses them, and the attributes are recycled only after everything has
   * read them.
   */
  init {
    attributes = context.obtainStyledAttributes(attrs, R.styleable.OttoSelect)
    initAttributes()
    inflateViews(context)
    selectButtonTextView = findViewById(R.id.select_button_textview)
    selectButtonLayout = findViewById(R.id.select_button)
    initChildViews(context)
    attributes.recycle()
  }
}
