/*
 * Shows a list of NVDB object holders as RecyclerView rows through data binding, and reports the
 * item in a tapped row to the click listener. Each ViewHolder sets its click handler once, when it
 * is created. The handler looks the item up by the row's current adapter position, so a recycled
 * row reports the item it now shows. The list must be non-null before the RecyclerView first asks
 * for the item count.
 */
package no.qualebex.collectorpro.ui.datafields.subactivities.nvdb

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import no.qualebex.collectorpro.databinding.RecyclerviewNvdbItemBinding

class NvdbObjectSearchResultsAdapter(
    private val clickListener: OnItemClickListener,
    private val nvdbObjectItemList: List<NvdbObjectSelectorActivity.ObjectHolder>?
) : RecyclerView.Adapter<NvdbObjectSearchResultsAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(nvdbItem: NvdbObjectSelectorActivity.ObjectHolder)
    }

    inner class ViewHolder(
        private val binding: RecyclerviewNvdbItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.nvdbItemLayout.setOnClickListener {
                // NO_POSITION (-1) marks a holder whose row is being removed or is not yet laid
                // out, and this check keeps it from indexing the list.
                if (adapterPosition != RecyclerView.NO_POSITION) clickListener.onItemClick(nvdbObjectItemList!![adapterPosition])
            }
        }
        fun bind(nvdbItem: NvdbObjectSelectorActivity.ObjectHolder) {
            binding.nvdbItem = nvdbItem
            binding.executePendingBindings()
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): NvdbObjectSearchResultsAdapter.ViewHolder {
        val binding: RecyclerviewNvdbItemBinding = RecyclerviewNvdbItemBinding.inflate(
            LayoutInflater.from(viewGroup.context),
            viewGroup,
            false)

        return ViewHolder(binding)
    }

    override fun onBindViewHolder(objectDbItemViewHolder: NvdbObjectSearchResultsAdapter.ViewHolder, position: Int) {
        objectDbItemViewHolder.bind(nvdbObjectItemList!![position])
    }

    override fun getItemCount(): Int {
        return nvdbObjectItemList!!.size
    }
}
