/*
 * Binds DataLookup items to list rows and forwards each row event to a listener. ListAdapter keeps
 * the current list, and DIFF_CALLBACK decides which rows to insert, remove or rebind when a new
 * list is submitted. Each ViewHolder registers its click, long-click and checkbox listeners once,
 * when it is created. At event time it looks up the item from its current adapter position, so a
 * recycled holder always reports the item it shows now. The function name text comes from the map
 * passed in, not from the data binding.
 */
package no.qualebex.collectorpro.ui.map.lookups

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import no.qualebex.collectorpro.databinding.RecyclerviewLookupItemBinding
import no.qualebex.collectorpro.domain.model.fzappdb.room.enteties.DataLookup

/**
 * This LookupListAdapter is responsible for displaying each item in the RecyclerView.
 * It uses DiffUtil to determine when to update or replace Items as the list changes.
 */
class LookupListAdapter(
    private val interactionListener:OnItemInteractionListener,
    private val functionNameForIdMap: Map<Int, String>
    ) :
    ListAdapter<DataLookup, LookupListAdapter.ViewHolder>(DIFF_CALLBACK) {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(viewGroup.context)
        val binding = RecyclerviewLookupItemBinding.inflate(layoutInflater, viewGroup, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(dataLookupItemViewHolder: ViewHolder, position: Int) {
        // getItem returns the element of the list most recently submitted, at this position.
        val dataLookup=getItem(position)!!
        dataLookupItemViewHolder.bind(dataLookup)
        // A function type id that is absent from the map shows an empty name instead of failing.
        dataLookupItemViewHolder.binding.functionName.text=functionNameForIdMap.get(dataLookup.functionTypeId)?:""
    }

    /**
     * ViewHolder for a Lookup row Item.
     */
    inner class ViewHolder(val binding: RecyclerviewLookupItemBinding
        ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Listeners are set here rather than in bind, so rebinding a recycled holder does not add
         * them again.
         */
        init {
            binding.dataLookupItemLayout.setOnClickListener{
                // NO_POSITION means the row is being removed or is not yet laid out, so the event
                // is dropped instead of reading a wrong index.
                if(adapterPosition!=RecyclerView.NO_POSITION)
                    interactionListener.onItemClick(it, getItem(adapterPosition))
            }
            // When there is no position the long press returns false, so it is not consumed.
            binding.dataLookupItemLayout.setOnLongClickListener{
                if(adapterPosition!=RecyclerView.NO_POSITION) {
                    interactionListener.onItemLongClick(getItem(adapterPosition))
                } else false
            }
            binding.enabledCheckbox.setOnCheckedChangeListener{ _, isChecked ->
                if(adapterPosition!=RecyclerView.NO_POSITION)
                    interactionListener.onEnabledToggle(getItem(adapterPosition),isChecked)
            }
        }
        fun bind(dataLookup: DataLookup) {
            binding.dataLookup = dataLookup
            // Applies the new binding at once, so the row shows the new item's values in this
            // frame instead of the old ones.
            binding.executePendingBindings()
        }
    }

    /**
     * Callbacks for clicks, long clicks and enabled toggles on an item.
     */
    interface OnItemInteractionListener {
        fun onItemClick(view:View, dataLookup: DataLookup)
        fun onItemLongClick(dataLookup: DataLookup):Boolean
        fun onEnabledToggle(dataLookup: DataLookup, isChecked: Boolean)
    }

    companion object {
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<DataLookup> =
            object : DiffUtil.ItemCallback<DataLookup>() {
                // Equal ids make DiffUtil treat two items as the same row, which it can then move
                // or rebind instead of removing and re-adding.
                override fun areItemsTheSame(
                    oldItem: DataLookup,
                    newItem: DataLookup
                ): Boolean {
                    // Items are the same row when their ids match
                    return oldItem.id == newItem.id
                }

                override fun areContentsTheSame(
                    oldItem: DataLookup,
                    newItem: DataLookup
                ): Boolean {
                    // Only called for items with equal ids; a change in any of these five fields
                    // causes the row to be bound again, while other fields are ignored.
                    return oldItem.description == newItem.description
                            && oldItem.functionTypeId == newItem.functionTypeId
                            && oldItem.functionType == newItem.functionType
                            && oldItem.enabled == newItem.enabled
                            && oldItem.criteria == newItem.criteria
                }
            }
    }
}
