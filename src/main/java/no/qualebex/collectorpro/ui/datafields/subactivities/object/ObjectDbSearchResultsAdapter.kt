/*
 * Shows object database items as RecyclerView rows through data binding, and passes the item in a
 * tapped row to the click listener. The adapter keeps the caller's mutable list. setItems replaces
 * that list's contents in place, so the caller and the adapter go on sharing one list object.
 */
package no.qualebex.collectorpro.ui.datafields.subactivities.`object`

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import no.qualebex.collectorpro.databinding.RecyclerviewObjectDbItemBinding

class ObjectDbSearchResultsAdapter(
    private val clickListener: OnItemClickListener,
    private val objectDbItemList: MutableList<ObjectDbSelectorActivity.ObjectDbItem>
) : RecyclerView.Adapter<ObjectDbSearchResultsAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(objectItem: ObjectDbSelectorActivity.ObjectDbItem)
    }

    inner class ViewHolder(private val binding: RecyclerviewObjectDbItemBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.objectDbItemLayout.setOnClickListener {
                // Skips taps on a row whose position is NO_POSITION, such as a row being removed,
                // so the list is never read at index -1.
                if (adapterPosition != RecyclerView.NO_POSITION) clickListener.onItemClick(objectDbItemList[adapterPosition])
            }
        }
        fun bind(objectDbItem: ObjectDbSelectorActivity.ObjectDbItem) {
            binding.objectDbItem = objectDbItem
            binding.executePendingBindings()
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ObjectDbSearchResultsAdapter.ViewHolder {
        val binding: RecyclerviewObjectDbItemBinding = RecyclerviewObjectDbItemBinding.inflate(
            LayoutInflater.from(viewGroup.context),
            viewGroup,
            false)

        return ViewHolder(binding)
    }

    override fun onBindViewHolder(objectDbItemViewHolder: ObjectDbSearchResultsAdapter.ViewHolder, position: Int) {
        objectDbItemViewHolder.bind(objectDbItemList[position])
    }

    override fun getItemCount(): Int {
        return objectDbItemList.size
    }

    /**
     * Clears before adding, so updatedList must be a different object from the adapter's own list.
     * notifyDataSetChanged then rebinds every visible row, since no finer change is reported.
     */
    fun setItems(updatedList: List<ObjectDbSelectorActivity.ObjectDbItem>) {
        objectDbItemList.clear()
        objectDbItemList.addAll(updatedList)
        notifyDataSetChanged()
    }

}
