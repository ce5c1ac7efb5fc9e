/*
 * Shows an editing screen for the verdict thresholds held in VerdictConfig and writes every change
 * straight back to it. onCreate binds two spinners and four number fields, attaches their
 * listeners and then loads the stored values into them. Each spinner stores the option string at
 * the chosen position. Each field stores its text only when it parses as an Int. Reset clears the
 * store and reloads, so the widgets then show whatever VerdictConfig returns when a key is absent.
 */
package us.cylarex.plucker

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class SettingsActivity : AppCompatActivity() {

    private lateinit var spinSleeping:   Spinner
    private lateinit var spinDeadFan:    Spinner
    private lateinit var editChipTemp:   EditText
    private lateinit var editHashratePct: EditText
    private lateinit var editReportTemp: EditText
    private lateinit var editDeadBoards: EditText

    /**
     * Order matters: a spinner position is used as an index into these arrays both when saving and
     * when loading, so they must match the adapters built from them.
     */
    private val sleepingOptions  = arrayOf("skip", "warn", "pull")
    private val deadFanOptions   = arrayOf("warn", "pull")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        spinSleeping    = findViewById(R.id.spinSleeping)
        spinDeadFan     = findViewById(R.id.spinDeadFan)
        editChipTemp    = findViewById(R.id.editChipTemp)
        editHashratePct = findViewById(R.id.editHashratePct)
        editReportTemp  = findViewById(R.id.editReportTemp)
        editDeadBoards  = findViewById(R.id.editDeadBoards)

        // Listeners are attached before loadValues, so the setText calls there fire the watchers,
        // which write the loaded numbers back to VerdictConfig.
        setupSpinners()
        setupEditTexts()
        loadValues()

        findViewById<Button>(R.id.btnResetDefaults).setOnClickListener {
            resetDefaults()
        }
    }

    private fun setupSpinners() {
        spinSleeping.adapter = createAdapter(sleepingOptions)
        spinDeadFan.adapter  = createAdapter(deadFanOptions)

        spinSleeping.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // pos indexes sleepingOptions directly; for example, position 2 stores "pull".
                VerdictConfig.edit(this@SettingsActivity)
                    .putString(VerdictConfig.KEY_SLEEPING_VERDICT, sleepingOptions[pos])
                    .apply()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        spinDeadFan.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                VerdictConfig.edit(this@SettingsActivity)
                    .putString(VerdictConfig.KEY_DEAD_FAN_VERDICT, deadFanOptions[pos])
                    .apply()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    private fun setupEditTexts() {
        // Text that is not an Int, such as an empty field or a lone "-", is ignored, so the last
        // stored value stays in effect until a valid number is typed.
        editChipTemp.addTextChangedListener(SimpleTextWatcher { text ->
            text.toIntOrNull()?.also { v ->
                VerdictConfig.edit(this).putInt(VerdictConfig.KEY_CHIP_TEMP_WARN, v).apply()
            }
        })
        editHashratePct.addTextChangedListener(SimpleTextWatcher { text ->
            text.toIntOrNull()?.also { v ->
                VerdictConfig.edit(this).putInt(VerdictConfig.KEY_HASHRATE_PCT_WARN, v).apply()
            }
        })
        editReportTemp.addTextChangedListener(SimpleTextWatcher { text ->
            text.toIntOrNull()?.also { v ->
                VerdictConfig.edit(this).putInt(VerdictConfig.KEY_REPORT_TEMP_WARN, v).apply()
            }
        })
        editDeadBoards.addTextChangedListener(SimpleTextWatcher { text ->
            text.toIntOrNull()?.also { v ->
                VerdictConfig.edit(this).putInt(VerdictConfig.KEY_DEAD_BOARDS_PULL, v).apply()
            }
        })
    }

    /**
     * Pushes each stored setting into its widget; it runs at start and again after a reset.
     */
    private fun loadValues() {
        val sleeping = VerdictConfig.sleepingVerdict(this)
        // A stored string missing from the options gives indexOf -1, which coerceAtLeast turns
        // into 0, so "skip" is selected here and "warn" on the dead-fan spinner.
        spinSleeping.setSelection(sleepingOptions.indexOf(sleeping).coerceAtLeast(0))

        val deadFan = VerdictConfig.deadFanVerdict(this)
        spinDeadFan.setSelection(deadFanOptions.indexOf(deadFan).coerceAtLeast(0))

        editChipTemp.setText(VerdictConfig.chipTempWarn(this).toString())
        editHashratePct.setText(VerdictConfig.hashratePctWarn(this).toString())
        editReportTemp.setText(VerdictConfig.reportTempWarn(this).toString())
        editDeadBoards.setText(VerdictConfig.deadBoardsPull(this).toString())
    }

    private fun resetDefaults() {
        // clear drops every key in the editor's store; loadValues then shows VerdictConfig's
        // fallback values and, through the text watchers, stores them again.
        VerdictConfig.edit(this).clear().apply()
        loadValues()
    }

    /**
     * The closed spinner and its drop-down rows share colours, a monospace font and 13sp text;
     * only the drop-down rows add 24-pixel padding on each side.
     */
    private fun createAdapter(items: Array<String>): ArrayAdapter<String> {
        val fgColor = ContextCompat.getColor(this,R.color.fg_text)
        val bgColor = ContextCompat.getColor(this, R.color.bg_button)
        return object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val tv = super.getView(position, convertView, parent) as TextView
                tv.setTextColor(fgColor)
                tv.setBackgroundColor(bgColor)
                tv.typeface = Typeface.MONOSPACE
                tv.textSize = 13f
                return tv
            }
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val tv = super.getDropDownView(position, convertView, parent) as TextView
                tv.setTextColor(fgColor)
                tv.setBackgroundColor(bgColor)
                tv.typeface = Typeface.MONOSPACE
                tv.textSize = 13f
                tv.setPadding(24, 24, 24, 24)
                return tv
            }
        }
    }

    // Passes the text to the callback after each change
    private class SimpleTextWatcher(val cb: (String) -> Unit) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        /**
         * A null Editable reaches the callback as an empty string, which toIntOrNull turns into
         * null, so nothing is stored.
         */
        override fun afterTextChanged(s: Editable?) { cb(s?.toString() ?: "") }
    }
}
