/*
 * Builds an address edit form whose field inputs are made at run time. onFinishInflate fills the
 * type radio group from AddressType, setFields creates one EditText per known field key, and
 * setAddress copies an Address into whatever inputs exist. setFields and setAddress can come in
 * either order, because each one fills inputs from the held address. The save click merges the
 * inputs into a copy of the held address and passes it on only when isComplete holds. showProgress
 * and hideProgress lock and unlock the save button.
 */
package address

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import app.bottomdialog.setVisible
import app.widget.LoadingProgress
import com.norneno.data.dto.PersonalFields
import com.norneno.data.dto.address.Address
import com.norneno.data.dto.address.AddressType
import ru.NorneNo.EssentukiShawerma.R

/**
 * Address form: a name, a type and one input per address field the regional settings ask for;
 * street and house must be filled.
 */
class AddressDetailsView2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), LoadingProgress {

    /**
     * The address being edited. Save copies it, so a field with no input keeps its stored value.
     */
    private var address = Address()
    /**
     * Maps each field key to its input, in the order setFields met the keys. It is cleared and
     * rebuilt on every setFields call.
     */
    private val inputs = linkedMapOf<String, EditText>()
    private val nameInput: EditText get() = findViewById(R.id.addressName)
    private val typeGroup: RadioGroup get() = findViewById(R.id.addressType)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Each radio button carries its AddressType as its tag. setAddress searches for that tag,
        // and save reads it back.
        AddressType.values().forEach { type ->
            typeGroup.addView(RadioButton(context).apply {
                // A generated id lets checkedRadioButtonId name the button that was picked.
                id = View.generateViewId()
                tag = type
                setText(type.descriptionInt)
            })
        }
    }

    fun setFields(fields: Map<PersonalFields, Collection<String>>) {
        val container = findViewById<LinearLayout>(R.id.addressFields)
        container.removeAllViews()
        inputs.clear()
        // Keys missing from FIELD_HINTS get no input and are skipped. A map with no ADDRESS entry
        // leaves the form with no field inputs at all.
        fields[PersonalFields.ADDRESS].orEmpty().forEach { field ->
            val hint = FIELD_HINTS[field] ?: return@forEach
            inputs[field] = EditText(context).apply {
                setHint(hint)
                setText(valueOf(address, field))
            }.also { container.addView(it) }
        }
    }

    fun setAddress(address: Address) {
        this.address = address
        nameInput.setText(address.name)
        inputs.forEach { (field, input) -> input.setText(valueOf(address, field)) }
        // A null type leaves the group's current check as it was.
        address.type?.let { type -> typeGroup.findViewWithTag<RadioButton>(type)?.isChecked = true }
    }

    fun setListeners(onSave: (Address) -> Unit, onMessage: (String?) -> Unit) {
        findViewById<View>(R.id.addressSave).setOnClickListener {
            // A field with an input takes its trimmed text, even when that text is empty. A field
            // without an input keeps the held value. For example, if only street and house were
            // shown, floor comes from the held address.
            val value = { field: String -> inputs[field]?.text?.toString()?.trim() ?: valueOf(address, field) }
            val result = address.copy(
                name = nameInput.text.toString().trim(),
                type = typeGroup.findViewById<RadioButton>(typeGroup.checkedRadioButtonId)?.tag as AddressType?,
                street = value("street"), house = value("house"), building = value("building"),
                entrance = value("entrance"), floor = value("floor"), apartment = value("apartment"),
                comment = value("comment"),
            )
            // On an incomplete address onSave is not called, and the street-and-house message goes
            // to onMessage instead.
            if (result.isComplete()) onSave(result) else onMessage(context.getString(R.string.address_fill_street_house))
        }
    }

    override fun showProgress() {
        findViewById<View>(R.id.addressProgress).setVisible(true)
        findViewById<View>(R.id.addressSave).isEnabled = false
    }

    override fun hideProgress() {
        findViewById<View>(R.id.addressProgress).setVisible(false)
        findViewById<View>(R.id.addressSave).isEnabled = true
    }

    companion object {
        private val FIELD_HINTS = mapOf(
            "street" to R.string.address_street, "house" to R.string.address_house,
            "building" to R.string.address_building, "entrance" to R.string.address_entrance,
            "floor" to R.string.address_floor, "apartment" to R.string.address_apartment,
            "comment" to R.string.address_comment,
        )

        /**
         * Reads the stored value for a field key. Any key outside the seven known ones gives null.
         */
        private fun valueOf(address: Address, field: String): String? = when (field) {
            "street" -> address.street
            "house" -> address.house
            "building" -> address.building
            "entrance" -> address.entrance
            "floor" -> address.floor
            "apartment" -> address.apartment
            "comment" -> address.comment
            else -> null
        }
    }
}
