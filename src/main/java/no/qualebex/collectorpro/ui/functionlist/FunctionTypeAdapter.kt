/*
 * RecyclerView adapter that lists function type names and, when showRegCount is set, shows a badge
 * with each row's count of new work orders. The count comes from WorkOrderDao, queried against db
 * every time a row is bound. A row tap is passed on to the listener as a plain position.
 */
package no.qualebex.collectorpro.ui.functionlist

import android.database.sqlite.SQLiteDatabase
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.WorkOrderDao

class FunctionTypeAdapter(private val clickListener: OnItemClickListener,
                          private val functionTypeList: List<FunctionsTypeNameActivity.FunctionTypeData>, private val showRegCount: Boolean,
                          private val isListWithAllWorkOrdersItem: Boolean,
                          private val db: SQLiteDatabase) : RecyclerView.Adapter<FunctionTypeAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val functionNameTextView: TextView = view.findViewById(R.id.cview_list_item_name)
        val notifyNumberTextView: TextView = view.findViewById(R.id.new_workorder_number_notify)

        init {
            view.setOnClickListener {
                // adapterPosition is NO_POSITION while a row is being removed or a layout is
                // pending, so taps then are dropped rather than sending -1.
                if (adapterPosition != RecyclerView.NO_POSITION) clickListener.onItemClick(adapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.cview_list_item, viewGroup, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        viewHolder.functionNameTextView.text = functionTypeList[position].functionName

        // When isListWithAllWorkOrdersItem is true, row 0 is skipped, so its funcNameId is never
        // read with !!. For example, showRegCount true and position 0 give a count of 0 and no
        // badge.
        val newWoCount = if (showRegCount && !(position == 0 && isListWithAllWorkOrdersItem)) {
            WorkOrderDao.getNewWoCountByFuncId(functionTypeList[position].funcNameId!!, db,"FunctionTypeAdapter")
        } else 0

        // Both branches set visibility because recycled holders keep the previous row's state.
        // GONE hides the badge so it takes no space.
        if (newWoCount > 0) {
            viewHolder.notifyNumberTextView.visibility = View.VISIBLE
            viewHolder.notifyNumberTextView.text = newWoCount.toString() + ""
        } else viewHolder.notifyNumberTextView.visibility = View.GONE
    }

    override fun getItemCount() = functionTypeList.size

    companion object {
        private val TAG = "FunctionTypeAdapter"
    }

}
