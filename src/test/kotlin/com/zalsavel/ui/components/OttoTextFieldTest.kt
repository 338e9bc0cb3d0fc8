/*
 * Checks OttoTextField's sandbox mode, state saving and password toggle through its
 * TextInputLayout and edit text under Robolectric. Fields are built from attribute pairs, so each
 * test sets only the attributes it needs.
 */
package com.zalsavel.ui.components

import androidx.appcompat.view.ContextThemeWrapper
import android.os.Parcelable
import android.text.InputType
import android.util.SparseArray
import com.torlatro.internallibgenerator.R
import com.zalsavel.ui.components.textfield.OttoTextField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OttoTextFieldTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light)

    private fun field(vararg attrs: Pair<Int, String>) = OttoTextField(context,
        Robolectric.buildAttributeSet().apply { attrs.forEach { (id, value) -> addAttribute(id, value) } }.build())

    @Test
    fun `sandbox mode switches state from the typed text, and the error survives a restore`() {
        // In sandbox mode the typed text drives the state: the value "an error" shows the error
        // string, while "success" clears it.
        val field = field(R.attr.tf_sandboxMode to "true", R.attr.tf_hintText to "Email")
        assertEquals("Email", field.getTextInputLayout().hint)
        field.setTextValue("an error")
        val error = context.getString(R.string.text_field_error_text)
        assertEquals(error, field.getTextInputLayout().error)
        // The field gets an id before saving because Android saves and restores view state only
        // for views with an id. The same id links the new field to the saved entry.
        val saved = SparseArray<Parcelable>().also { field.id = 1; field.saveHierarchyState(it) }

        field.setTextValue("success")
        assertNull(field.getTextInputLayout().error)

        // This field has no sandbox attribute, yet it restores both the text and the error
        // message.
        val restored = field().apply { id = 1; restoreHierarchyState(saved) }
        assertEquals("an error" to error, restored.text to restored.getTextInputLayout().error)
    }

    @Test
    fun `a password field toggles between masked and visible text`() {
        val field = field(android.R.attr.inputType to "textPassword")
        field.textInputEditText.requestFocus()
        // Each click on the layout's end icon switches the edit text between the visible-password
        // and the masked-password input type.
        field.getTextInputLayout().findViewById<android.view.View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, field.editTextView.inputType)
        field.getTextInputLayout().findViewById<android.view.View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, field.editTextView.inputType)
    }
}
