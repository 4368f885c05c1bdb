/*
 * Feeds network analyses to a RecyclerView, one row per network showing the SSID, the access point
 * count and a tinted verdict badge, and passes taps on a row to the caller's callback. submitList
 * replaces the whole list, and the binding callbacks read from it.
 */
package fr.fenmero.safesantewifi

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fr.fenmero.safesantewifi.databinding.ItemNetworkBinding

class NetworkListAdapter(
    private val onClick: (NetworkAnalysis) -> Unit
) : RecyclerView.Adapter<NetworkListAdapter.ViewHolder>() {

    private var items: List<NetworkAnalysis> = emptyList()

    fun submitList(newItems: List<NetworkAnalysis>) {
        items = newItems
        // With no diffing, every visible row is rebound after each submission.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemNetworkBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(private val binding: ItemNetworkBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(network: NetworkAnalysis) {
            binding.tvSsid.text = network.ssid
            // The first count chooses the plural form and the second fills the number into the
            // text.
            binding.tvBssidCount.text = binding.root.context.resources.getQuantityString(
                R.plurals.borne_count, network.bssidCount, network.bssidCount
            )

            val (verdictRes, colorRes) = when (network.getGlobalVerdict()) {
                NetworkVerdict.COMPATIBLE -> R.string.verdict_compatible to R.color.colorOk
                NetworkVerdict.INCOMPATIBLE -> R.string.verdict_incompatible to R.color.warningRed
                NetworkVerdict.A_VERIFIER -> R.string.verdict_a_verifier to R.color.colorWarn
            }
            binding.tvVerdict.setText(verdictRes)
            binding.tvVerdict.backgroundTintList = ColorStateList.valueOf(
                binding.root.context.getColor(colorRes)
            )

            // Set again on each bind so a recycled row reports the network it now shows, not an
            // earlier one.
            binding.root.setOnClickListener { onClick(network) }
        }
    }
}
