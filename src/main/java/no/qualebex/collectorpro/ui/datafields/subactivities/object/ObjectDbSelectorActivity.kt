/*
 * Lets the user pick one item from the local object database for a data field and hands it back to
 * the caller as a single separator-joined string. onCreate checks that the database exists, reads
 * the launch extras and wires up the views. It then fills the spinner with the object types the
 * user may read; for a dependent object, only types with items that reference the chosen parent
 * item are kept. Picking a type runs a permission check and a background query, and the results
 * appear in the RecyclerView, where the search box narrows them. A tap on a result builds the
 * return value and finishes the activity.
 */
package no.qualebex.collectorpro.ui.datafields.subactivities.`object`

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.ObjectPermissionDao
import no.qualebex.collectorpro.domain.model.objectdb.ObjectDatabase
import no.qualebex.collectorpro.domain.model.objectdb.ObjectDatabaseDao
import no.qualebex.collectorpro.domain.model.objectdb.ObjectItem
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.network.urlconnection.NetworkManager
import no.qualebex.collectorpro.domain.utilities.CustomText

import org.json.JSONArray
import org.json.JSONException
import no.qualebex.collectorpro.Config

/**
 * Acts as the click listener for its own results adapter, so it passes `this` to the adapter and
 * gets rows back through onItemClick.
 */
class ObjectDbSelectorActivity : AppCompatActivity(), ObjectDbSearchResultsAdapter.OnItemClickListener {
    /**
     * Assigned only after the object database is known to exist; every permission check and
     * dependent-object query uses it.
     */
    lateinit var db : SQLiteDatabase

    private lateinit var intentExtras: Bundle

    private var dfId: Int = 0
    /**
     * Comes from the "objectDbId" extra, and it must be above zero before any object search runs.
     */
    var objectCollectionId: Int = 0

    private lateinit var auth: Auth
    private lateinit var objectDatabaseDao: ObjectDatabaseDao
    private lateinit var networkManager: NetworkManager

    /**
     * Falls back to 0 when the DAO has no id, and it is the first field of the result string built
     * in onItemClick.
     */
    private var objectDatabaseId: Int = 0

    private lateinit var objectTypeSpinner: Spinner
    private lateinit var objectRecyclerView : RecyclerView

    private var objectTypeIcon : String? = null
    /**
     * Zero means no type is chosen yet, and validateAndFetchObjects will not search until it is
     * positive.
     */
    private var selectedObjectTypeId : Int = 0

    private var objectDbSearchResultsAdapter: ObjectDbSearchResultsAdapter? = null

    /**
     * Holds the full, unfiltered results for the current type, so the search filter always starts
     * from this list and a shorter query can bring rows back.
     */
    private var objectListResult : List<ObjectDbItem>? = null

    private lateinit var listLayout: LinearLayout



    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_object_db)

        // finish() does not stop onCreate by itself, so the return is needed to keep the setup
        // below from running without a database.
        if(!ObjectDatabase.isOdbExist(this)){
            Toast.makeText(this,
                getString(R.string.could_not_find_odb), Toast.LENGTH_LONG).show()
            finish()
            return

        } else{
            db = DatabaseHelper.getInstance(this).getMyWritableDatabase()
        }

        // Launching without extras throws here, because every later step needs dfId and the
        // collection id.
        intentExtras = intent.extras!!

        dfId = intentExtras.getInt("dfId")
        objectCollectionId = intentExtras.getInt("objectDbId")
        var isDependantObject : Boolean = intentExtras.getBoolean("dependent_object", false)
        var parentObjectValue : String = intentExtras.getString("parent_value", "")!!
        // onItemClick builds this value, so index 2 is the parent's object type id and index 3 is
        // its item id. For example, the fields 5, 7, 3, 42 give parent type 3 and parent item 42.
        var parentValues = parentObjectValue.split(Config.VALUE_SEPARATOR)


        networkManager = NetworkManager(this)
        objectDatabaseDao = ObjectDatabaseDao(this)

        objectDatabaseId = objectDatabaseDao.objectDatabaseId ?: 0
        auth = Auth(this)

        listLayout = findViewById(R.id.object_list_layout)

        //setup RecyclerView for object list
        objectRecyclerView = findViewById(R.id.object_list)
        objectRecyclerView.setHasFixedSize(true)

        // use a linear layout manager
        val mLayoutManager = LinearLayoutManager(this)
        objectRecyclerView.setLayoutManager(mLayoutManager)

        objectRecyclerView.addItemDecoration(
            DividerItemDecoration(
                objectRecyclerView.getContext(),
                mLayoutManager.getOrientation()
            )
        )

        val objectTypeTextView = findViewById<TextView>(R.id.textViewObjectType)
        objectTypeTextView.text = CustomText(this).getText("Odb_Select_Object_Type")

        objectTypeSpinner = findViewById(R.id.object_type)

        val searchView: SearchView = findViewById(R.id.object_result_search_view)

        // A tap anywhere on the collapsed search view opens it for typing, not only a tap on its
        // icon.
        searchView.setOnClickListener(View.OnClickListener { searchView.setIconified(false) })

        // Submitting and typing share one filter, so the list updates on every keystroke.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                updateSearchResultWithFilter(query)
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                updateSearchResultWithFilter(newText)
                return true
            }
        })

        setHeaderText()

        // This check comes after the header is set but before any type lookup. The lookup reads
        // indexes 2 and 3 of the parent value, and an empty parent has no such fields.
        if(isDependantObject && parentObjectValue.isEmpty()){
            Toast.makeText(this,
                R.string.parent_not_selected, Toast.LENGTH_LONG).show()
            finish()
            return
        }


        try {
            setUiForObjectType(isDependantObject, parentValues)
        } catch (e: JSONException) {
            LogUtility.e(TAG, e)
        }
    }

    private fun validateAndFetchObjects(
        isDependantObject: Boolean,
        parentValueList: List<String>
    ) {
        if (objectCollectionId > 0 && selectedObjectTypeId > 0) {

            // Read access at collection level or at object-type level is enough, and only when
            // both are missing does the search stop.
            if (!ObjectPermissionDao.hasCollectionReadPermission(
                    objectCollectionId, db, TAG) &&
                !ObjectPermissionDao.objectTypeHasReadPermission(
                    objectCollectionId, selectedObjectTypeId, db, TAG))
            {
                Toast.makeText(this, getString(R.string.no_results_found), Toast.LENGTH_LONG).show()
                return
            }

            // The coroutine is tied to the activity's lifecycle, so a search still running is
            // cancelled when the activity is destroyed.
            lifecycleScope.launch {
                if (isDependantObject) {
                    // Expects the parent value to have at least four fields, with the third and
                    // fourth numeric.
                    searchForDependantObjects(objectCollectionId,parentValueList[2].toInt(),
                        parentValueList[3].toInt(),db)
                }   else {
                    searchForObjects(objectCollectionId)
                }
            }
        } else {
            Toast.makeText(this, R.string.select_all_fields, Toast.LENGTH_LONG).show()
        }
    }

    private fun updateSearchResultWithFilter(newText: String?) {
        // A null query changes nothing. The match ignores case, so "oak" matches "Red Oak", and an
        // empty query restores the whole list. When no search has run yet, the adapter is null and
        // the filter is skipped.
        if (newText != null) {
            objectDbSearchResultsAdapter?.setItems(objectListResult!!.filter { item -> item.name.contains(newText, true) }
                .toMutableList())
        }
    }

    private fun setHeaderText() {
        // Only the Name column of the first row is used, and the cursor is closed whether or not a
        // row was found.
        val categoryInfoCursor = objectDatabaseDao.getCategoryInformation(objectCollectionId)
        if (categoryInfoCursor!= null && categoryInfoCursor.moveToFirst()) {
            val categoryName = categoryInfoCursor.getString(categoryInfoCursor.getColumnIndexOrThrow("Name"))
            val categoryNameTextView = findViewById<TextView>(R.id.dataBaseName)
            categoryNameTextView.text = categoryName
        }

        categoryInfoCursor?.close()
    }

    private fun setUiForObjectType(
        isDependantObject : Boolean,
        parentValueList : List<String>
    ) {

        val objectTypeList = getObjectTypeList(isDependantObject, parentValueList)
        // With no readable or matching types there is nothing to choose, so the activity ends
        // instead of showing an empty spinner.
        if (objectTypeList.isEmpty()) {
            LogUtility.e(TAG, "Couldn't retrieve any object types")
            Toast.makeText(
                this, getString(R.string.no_object_types), Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // The spinner shows each item through ObjectDbItem.toString, which is its name.
        val spinnerAdapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, objectTypeList)
        objectTypeSpinner.setAdapter(spinnerAdapter)

        //set listener for spinner
        objectTypeSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>,
                view: View?,
                i: Int,
                l: Long
            ) {
                val selectedObjectType = adapterView.getItemAtPosition(i) as ObjectDbItem
                selectedObjectTypeId = selectedObjectType._id
                objectTypeIcon = selectedObjectType.icon
                validateAndFetchObjects(
                    isDependantObject, parentValueList
                )
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        })

        // With one type there is no real choice, so its id and icon are stored right away.
        if (spinnerAdapter.count == 1) {
            val type = spinnerAdapter.getItem(0)
            selectedObjectTypeId = type!!._id
            objectTypeIcon = type.icon
        }
    }

    private fun getObjectTypeList(
        isDependantObject: Boolean,
        parentValueList: List<String>
    ): MutableList<ObjectDbItem> {
        val objectTypeList =
            mutableListOf<ObjectDbItem>()
        val objTypeCursor = objectDatabaseDao.getObjectTypeList(objectCollectionId)

        if (objTypeCursor!= null && objTypeCursor.moveToFirst()) {
            // Both permission lookups run once, before the loop, and not once for each cursor row.
            val hasCollectionReadPermission =
                ObjectPermissionDao.hasCollectionReadPermission(objectCollectionId, db, TAG)

            val objectTypesHasPermissions = ObjectPermissionDao
                .objectTypesWithReadPermissions(objectCollectionId, db, TAG)

            do {
                val objTypeId =
                    objTypeCursor.getInt(objTypeCursor.getColumnIndexOrThrow("_id"))

                // skip object types the user doesn't have read permissions for
                if (!hasCollectionReadPermission && !objectTypesHasPermissions.contains(objTypeId))
                    // In a do-while, continue jumps to the loop condition, so moveToNext still
                    // runs and the skipped row does not loop forever.
                    continue

                if (isDependantObject) {
                    //Keep only object types with items referencing the selected parent object item.
                    val parentObjectTypeId = parentValueList[2].toInt()
                    val parentObjectItemId = parentValueList[3].toInt()
                    val objectTypeHasParentobject =
                        objectDatabaseDao.objectTypeHasItemWithReferenceToParentObject(
                            objectCollectionId, objTypeId, parentObjectTypeId, parentObjectItemId,
                            dfId, db)
                    if (!objectTypeHasParentobject) continue
                }
                val objectTypeName =
                    objTypeCursor.getString(objTypeCursor.getColumnIndexOrThrow("Name"))
                // Type entries carry only an id and a name; icon, type id and location data are
                // left empty because they matter only for result rows.
                objectTypeList.add(ObjectDbItem(objTypeId, objectTypeName, null, 0, null))
            } while (objTypeCursor.moveToNext())
        }
        objTypeCursor?.close()
        return objectTypeList
    }



    private suspend fun searchForObjects(objectCollectionId: Int) {

        // The query runs on the IO dispatcher and only the UI update switches back to Main, so the
        // database work stays off the main thread.
        withContext(Dispatchers.IO) {
            val objArrayList =  objectDatabaseDao.getAllObjectsForCategoryAndTypeFilteredByPermissionsAndRestrictions(
                    objectCollectionId, selectedObjectTypeId, dfId,
                    db, false, null
                )

            withContext(Dispatchers.Main) {
                // Update the UI with the objArrayList
                setUIForObjects(objArrayList)
            }
        }
    }


    private suspend fun searchForDependantObjects(objectCollectionId : Int, parentObjectTypeId: Int,
                                                  parentObjectItemId: Int, fzappDb: SQLiteDatabase) {
        // Works like searchForObjects, but asks only for items of the selected type that reference
        // the given parent item.
        withContext(Dispatchers.IO) {
            val objArrayList : List<ObjectItem> = objectDatabaseDao.getDependantObjectsForSelectedParent(
                objectCollectionId, selectedObjectTypeId, parentObjectTypeId, parentObjectItemId,
                dfId, fzappDb)
            withContext(Dispatchers.Main) {
                setUIForObjects(objArrayList)
            }
        }
    }


    private fun setUIForObjects(objArrayList: List<ObjectItem>) {
        try {
            // An empty result shows a toast and returns, leaving any list from an earlier type on
            // screen.
            if (objArrayList.isEmpty()) {
                Toast.makeText(this, getString(R.string.no_results_found), Toast.LENGTH_LONG).show()
                return
            }
            val objectList = mutableListOf<ObjectDbItem>()
            for (obj in objArrayList) {
                // Items without text still get a visible label rather than a null name.
                val objName = obj.text ?: "Description not available"
                objectList.add(
                    ObjectDbItem(obj.id, objName, obj.icon, obj.objectTypeId, ObjectDatabaseDao.retrieveFactoryLocationData(obj))
                )
            }
            // A separate read-only copy is taken before the list goes to the adapter, so filtering
            // always has the full set to work from.
            objectListResult = objectList.toList()
            // The heading is built from the first item only, which relies on all results sharing
            // one object type.
            val headerText = objectDatabaseDao.buildHeaderForObjectTypeResults(objArrayList[0])
            findViewById<TextView>(R.id.object_type_heading).text = headerText

            // Each search makes a new adapter, and the search box then filters this adapter
            // through setItems.
            objectDbSearchResultsAdapter = ObjectDbSearchResultsAdapter(
                this, objectList
            )
            objectRecyclerView.adapter = objectDbSearchResultsAdapter

            listLayout.visibility = View.VISIBLE

        } catch (e: JSONException) {
            LogUtility.e(TAG, e)
        }
    }

    // Item clicked in list results
    override fun onItemClick(objectItem: ObjectDbItem) {
        val returnIntent = Intent()
        val bundle = Bundle()
        // Field order: database id, collection id, object type id, item id, icon, name, location
        // JSON. A null icon or location array is written as the text "null" by string
        // concatenation.
        val select =
            objectDatabaseId.toString() + Config.VALUE_SEPARATOR + objectCollectionId + Config.VALUE_SEPARATOR + objectItem.objectTypeId +
            Config.VALUE_SEPARATOR + objectItem._id + Config.VALUE_SEPARATOR + objectItem.icon +
            Config.VALUE_SEPARATOR + objectItem.name + Config.VALUE_SEPARATOR + objectItem.locationDataJsonArray


        bundle.putString("select", select)
        // Reads the same extra that the dfId field holds, so the caller gets back the data field
        // it asked about.
        bundle.putInt("dfId", intentExtras.getInt("dfId")) // record key of data field
        bundle.putInt("type", 21) //odb key
        returnIntent.putExtras(bundle)
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    /**
     * One type serves both spinner entries (object types) and result rows (object items), and each
     * use fills in only the fields it needs.
     */
    class ObjectDbItem(
        var _id: Int,
        var name: String,
        var icon: String?,
        var objectTypeId: Int,
        var locationDataJsonArray: JSONArray?
    ) {
        /**
         * ArrayAdapter renders each spinner row with toString, so this decides the text the user
         * sees.
         */
        override fun toString(): String {
            return name
        }
    }

    companion object {

        /**
         * Used for logging and also passed to the permission DAO calls.
         */
        private const val TAG = "ObjectDbSelectorActivity"
    }
}
