/*
 * Shows the stored lookups in a list and routes the user's actions on them. onCreate wires a
 * RecyclerView to a LookupListAdapter built with a map from function type id to function name,
 * then observes the view model's list LiveData and hands each emitted list to the adapter. The
 * adapter calls back into this activity: a click opens a search screen pre-filled for editing, a
 * long click asks before deleting, and a checkbox toggle saves the enabled flag. The add button
 * asks for a function type and opens the category search for that type.
 */
package no.qualebex.collectorpro.ui.map.lookups

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.room.enteties.DataLookup
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldDao
import no.qualebex.collectorpro.domain.utilities.CustomText
import org.json.JSONObject

/**
 * A list of [no.qualebex.collectorpro.domain.model.fzappdb.room.enteties.DataLookup] with a floating action button to add a new Lookup.
 */

class LookupListActivity : AppCompatActivity(),LookupListAdapter.OnItemInteractionListener {
    private lateinit var lookupListViewModel: LookupListViewModel

    private lateinit var recyclerView: RecyclerView
    private lateinit var lookupListAdapter: LookupListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lookup_list)
        // The view model is scoped to this activity, so it and its LiveData survive configuration
        // changes such as rotation.
        lookupListViewModel= ViewModelProvider(this)[LookupListViewModel::class.java]

        recyclerView = findViewById(R.id.lookup_list)
        recyclerView.setHasFixedSize(true)
        val linearLayoutManager=LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, linearLayoutManager.orientation))
        // The name map is read once here, so names added later only appear after the activity is
        // created again.
        val functionNameForIdMap= lookupListViewModel.getAllFunctionNamesForIdMap(this)
        lookupListAdapter = LookupListAdapter(this,functionNameForIdMap)
        recyclerView.adapter=lookupListAdapter

        val customText= CustomText(this)
        val addFab: FloatingActionButton =findViewById(R.id.add_lookup_button)
        addFab.setOnClickListener{
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.chooseTheType)
            val types= arrayOf(customText.getText("lookup_add_registration", this, R.string.registration),customText.getText("lookup_add_work_order",this,R.string.workOrder))
            // Choosing the second entry gives which = 1, which is stored as funcType 3; if which
            // is neither 0 nor 1, no funcType is put and the category screen starts without one.
            builder.setItems(types) { _, which ->
                val arguments = Bundle()
                when(which){
                    // Registration = 0, work order = 3
                    0-> arguments.putInt("funcType",0)
                    1-> arguments.putInt("funcType",3)
                }
                val intent = Intent(this, SearchCategoryListActivity::class.java)
                intent.putExtras(arguments)
                this.startActivity(intent)
            }
            builder.show()
        }
        // Observing with this activity as lifecycle owner delivers lists only while it is started,
        // and stops on destroy.
        lookupListViewModel.lookupListLiveData.observe(this,
            { lookupList-> lookupListAdapter.submitList(lookupList) })
    }

    override fun onItemClick(view: View, dataLookup: DataLookup) {
        // Opens the datafield search, or the criteria search when the function has no form fields
        val arguments = Bundle()
        arguments.putInt("funcNameId",dataLookup.functionTypeId)
        arguments.putInt("funcType",dataLookup.functionType)
        // The criteria must parse as a JSON object holding a "FieldData" string; otherwise
        // JSONObject throws a JSONException and the click fails.
        arguments.putString("dataFields",JSONObject(dataLookup.criteria).getString("FieldData"))
        arguments.putString("CRITERIA_ARG",dataLookup.criteria)
        arguments.putString("DESCRIPTION_ARG",dataLookup.description)
        // The lookup must already have an id here; a null id throws before any screen opens.
        arguments.putInt("LOOKUP_ID_ARG",dataLookup.id!!)
        arguments.putBoolean("IS_EDITING_ARG",true)
        // The query result is closed by use right after its row count is read; any row at all
        // sends the user to the datafield screen first, with a flag to continue on to the
        // criteria.
        if (DataFieldDao.getFormFieldsForLookup(dataLookup.functionTypeId,
                DatabaseHelper.getInstance(this).myWritableDatabase, "LookupListActivity")!!.use { it.count }>0){
            arguments.putBoolean("CONTINUE_TO_SEARCH_CRITERIA_ARG",true)
            val intent = Intent(this, SearchDatafieldActivity::class.java)
            intent.putExtras(arguments)
            this.startActivity(intent)
        } else {
            val intent = Intent(this, SearchCriteriaActivity::class.java)
            intent.putExtras(arguments)
            this.startActivity(intent)
        }
    }

    override fun onItemLongClick(dataLookup: DataLookup): Boolean {
        val builder= AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.delete_lookup_title))
        builder.setMessage(getString(R.string.delete_lookup_message,dataLookup.description))
        builder.setNegativeButton(R.string.cancel, null)
        builder.setPositiveButton(R.string.ok) { _, _ ->
            lookupListViewModel.deleteLookup(dataLookup)
        }
        builder.show()
        // Returning true marks the long press as consumed, so the ordinary click does not also
        // fire.
        return true
    }

    override fun onEnabledToggle(dataLookup: DataLookup, isChecked: Boolean) {
        // The enabled flag is stored as 1 or 0 and is set on the item passed in before it is
        // handed to the view model to save.
        dataLookup.enabled= if (isChecked) 1 else 0
        lookupListViewModel.updateLookup(dataLookup)
    }

    companion object {
        private const val TAG="LookupListActivity"
    }
}
