/*
 * Shows a modal dialog titled with the SSID that lists each criterion of one analysis, one row per
 * entry of criteria() in that order, with its label, its detail text and a status glyph coloured
 * by status.
 */
package fr.fenmero.safesantewifi

import android.content.Context
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import fr.fenmero.safesantewifi.databinding.DialogNetworkDetailBinding
import fr.fenmero.safesantewifi.databinding.ItemCriterionBinding

object NetworkDetailDialog {

    fun show(context: Context, analysis: NetworkAnalysis) {
        val inflater = LayoutInflater.from(context)
        val dialogBinding = DialogNetworkDetailBinding.inflate(inflater)

        for ((labelRes, result) in analysis.criteria()) {
            val label = context.getString(labelRes)
            // Passing true attaches each row to llCriteria as it is inflated, so no separate add
            // is needed.
            val row = ItemCriterionBinding.inflate(inflater, dialogBinding.llCriteria, true)
            row.tvCriterionLabel.text = label
            row.tvCriterionDetail.text = result.detail

            // Used as an expression without else, this when must cover every status, so a new
            // status will not compile until it gets a glyph.
            val (iconText, colorRes) = when (result.status) {
                CriterionStatus.OK -> "✓" to R.color.colorOk
                CriterionStatus.KO -> "✗" to R.color.warningRed
                CriterionStatus.UNKNOWN -> "?" to R.color.textSecondary
                CriterionStatus.INFO -> "ℹ" to R.color.textSecondary
            }
            row.tvIcon.text = iconText
            row.tvIcon.setTextColor(context.getColor(colorRes))
        }

        AlertDialog.Builder(context)
            .setTitle(analysis.ssid)
            .setView(dialogBinding.root)
            .setPositiveButton(R.string.close, null)
            .show()
    }
}
