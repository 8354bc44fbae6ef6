/*
 * Lets the user pick one object near a stored GPS position and returns it to the caller as a JSON
 * string. onCreate reads the coordinates and the radius spinner, then fetches object types into
 * the type spinner. Selecting a type fetches that type's objects from the type's URL into the
 * RecyclerView. A click on an object packs the object and the chosen type into the result and
 * finishes. Changing the radius clears both lists and starts again from the type search. typeId,
 * typeName and the single progress dialog are shared across these steps.
 */
package no.qualebex.collectorpro.ui.datafields.subactivities.nvdb

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import dagger.hilt.android.AndroidEntryPoint

import java.util.ArrayList

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.nvdb.NvdbObjectDataDto
import no.qualebex.collectorpro.domain.network.retrofit.nvdb.NvdbObjectTypeDataDto
import no.qualebex.collectorpro.domain.network.retrofit.nvdb.NvdbService
import no.qualebex.collectorpro.domain.network.urlconnection.NetworkManager
import no.qualebex.collectorpro.domain.utilities.CustomText

import org.json.JSONException
import org.json.JSONObject

/**
 * The Hilt-generated base class injects nvdbService during super.onCreate, so nvdbService must not
 * be used before that call.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class NvdbObjectSelectorActivity : Hilt_NvdbObjectSelectorActivity(), NvdbObjectSearchResultsAdapter.OnItemClickListener {

    private lateinit var objectTypeSpinner: Spinner
    private lateinit var radiusSpinner: Spinner
    private lateinit var objectRecyclerView: RecyclerView
    private lateinit var intentExtras: Bundle
    private lateinit var networkManager: NetworkManager
    /**
     * typeId and typeName are set by the type spinner listener and only read when an object is
     * clicked, so they always describe the type whose objects are listed.
     */
    private var typeId: Int = 0
    private var objectId : Int  = 0
    private var typeName : String = ""
    private  var objectUrl : String? = ""
    /**
     * Taken from the radius spinner at the start of each type search and sent with the
     * coordinates.
     */
    internal var radius: String? = null
    /**
     * One dialog field is shared by both searches. Each search replaces it with a new dialog, and
     * onDestroy dismisses whichever one is current.
     */
    private var dialog: ProgressDialog? = null

    @Inject
    lateinit var nvdbService: NvdbService

    /**
     * Supplies the session key for every request and is passed to response validation.
     */
    internal  lateinit var auth: Auth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nvdb_object_search)
        // The activity must be started with extras. dataFieldTitle sets the heading and dfId is
        // echoed back in the result.
        intentExtras = intent.extras!!

        networkManager = NetworkManager(this@NvdbObjectSelectorActivity)
        auth = Auth(this@NvdbObjectSelectorActivity)

        objectRecyclerView = findViewById<RecyclerView>(R.id.object_list)
        objectRecyclerView.setHasFixedSize(true)

        // use a linear layout manager
        val layoutManager = LinearLayoutManager(this)
        objectRecyclerView.layoutManager = layoutManager
        val dividerItemDecoration = DividerItemDecoration(objectRecyclerView.context, layoutManager.orientation)
        objectRecyclerView.addItemDecoration(dividerItemDecoration)

        val header = findViewById<TextView>(R.id.nvdb_heading)
        header.text = intentExtras.getString("dataFieldTitle", "")
        findViewById<TextView>(R.id.textViewObjectType).text = CustomText(this).getText("Odb_Select_Object_Type")

        radiusSpinner = findViewById(R.id.radius)
        // The initial position is set before the listener below is attached.
        radiusSpinner.setSelection(0,false)
        radiusSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                LogUtility.i(TAG, "onItemSelected is called")
                reLoadData()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        objectTypeSpinner = findViewById(R.id.nvdb_object_type)
        // lifecycleScope cancels the search if the activity is destroyed.
        lifecycleScope.launch{
            searchForObjectTypeData()
        }

    }

    /**
     * Dismissing here stops a dialog that is still showing from outliving its window.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (dialog != null) {
            if (dialog!!.isShowing) {
                dialog!!.dismiss()
            }
            dialog = null
        }
    }

    /**
     * Clears both lists so results for the old radius disappear. The type listener then loads
     * objects for whichever new type gets selected.
     */
    private fun reLoadData() {
        objectRecyclerView.adapter = null
        objectTypeSpinner.adapter = null
        lifecycleScope.launch{
            searchForObjectTypeData()
        }
    }

    /**
     * Each inner list is one object, and its fields go into one ObjectHolder. For example, fields
     * Id "42", Url "u" and Length "12" give id 42, url "u" and the two lines "ID:42" and
     * "Length:12".
     */
    private fun setUiForObjects(jsonArray: List<List<NvdbObjectDataDto>>) {
        try {
            val holderArr: MutableList<ObjectHolder> = ArrayList(jsonArray.size)
            for (x in jsonArray) {
                val holder = ObjectHolder()
                for (objectData in x) {
                    LogUtility.i(TAG, "setUiForObjects >> $objectData")
                    holder.addObjectData(ObjectDataHolder(objectData.identifier, objectData.name, objectData.value))
                }
                holderArr.add(holder)
            }
            objectRecyclerView.adapter = NvdbObjectSearchResultsAdapter(this, holderArr)

        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
    }

    /**
     * The ArrayAdapter shows each entry through ObjectTypeHolder.toString, which is the type name.
     */
    private fun setUiForObjectTypeList(jsonArray: List<NvdbObjectTypeDataDto>) {
        try {
            val typeHolderArr: MutableList<ObjectTypeHolder> = java.util.ArrayList(jsonArray.size)
            for (x in jsonArray) {
                typeHolderArr.add(ObjectTypeHolder(x.id, x.name, x.url))
            }
            objectTypeSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, typeHolderArr)
            // Replaced on every reload. Each selection records the type and fetches objects from
            // that type's own URL.
            objectTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    val type = parent.getItemAtPosition(position) as ObjectTypeHolder
                    typeId = type.id
                    typeName = type.name
                    lifecycleScope.launch {
                        searchForObjectList(type.url)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
    }


    /**
     * Runs on the main thread because it touches the dialog, the spinners and Toasts. The
     * coordinates come from runtime config; if either is empty, a Toast is shown and no request or
     * dialog is made.
     */
    private suspend fun searchForObjectTypeData() = withContext(Dispatchers.Main) {
        val config: RunTimeConfig = RunTimeConfig(this@NvdbObjectSelectorActivity, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        val lat = config.getString("GpsFiledLat", "")
        val lng = config.getString("GpsFiledLng", "")
        if (lat == "" || lng == "") {
            Toast.makeText(this@NvdbObjectSelectorActivity, getString(R.string.lat_long_not_set), Toast.LENGTH_LONG).show()
        }
        else {
            dialog = ProgressDialog(this@NvdbObjectSelectorActivity)
            radius = radiusSpinner.selectedItem.toString()
            dialog?.setMessage(getString(R.string.searching_nvdb_object_types))
            dialog?.show()

            val connectivity = Connectivity(this@NvdbObjectSelectorActivity)
            // The block yields the data list only when the body is present and validateResponse
            // accepts the status code and responseStatus; otherwise it yields null.
            val data = RetrofitNetworkManager.performRequest("NvdbObjectSelectorActivity", connectivity, true) {
                var retValue: List<NvdbObjectTypeDataDto>?
                val response = nvdbService.getNvdbObjectTypes(auth.sesKey, lat!!, lng!!, radius!!)
                retValue = null
                val resp = response.body()
                if (resp != null) {
                    if (RetrofitNetworkManager.validateResponse(auth, "NvdbObjectSelectorActivity", response.code(), resp.responseStatus, response.raw())) {
                        retValue = resp.data
                    }
                }
                retValue
            }
            // An empty list shows "no results", and null is treated as a failed search with a log
            // entry and a Toast. In both cases the dialog is dismissed afterwards.
            if (data != null) {
                if (data.isNotEmpty())
                    setUiForObjectTypeList(data)
                else
                    Toast.makeText(this@NvdbObjectSelectorActivity, getString(R.string.no_results_found), Toast.LENGTH_LONG).show()
            }
            else {
                // searchForObjectTypeData failed
                LogUtility.e(TAG, "GetObjectTypeData >> Get Failed.")
                Toast.makeText(this@NvdbObjectSelectorActivity, R.string.nvdb_search_failed, Toast.LENGTH_LONG).show()
            }
            if (dialog != null && dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        }

    }

    /**
     * Follows the same request pattern as the type search, but a null result is only logged, with
     * no Toast.
     */
    internal suspend fun searchForObjectList(requestUrl: String) = withContext(Dispatchers.Main) {
        dialog = ProgressDialog(this@NvdbObjectSelectorActivity)
        dialog?.setMessage(getString(R.string.searching))
        dialog?.show()

        val connectivity = Connectivity(this@NvdbObjectSelectorActivity)
        val data = RetrofitNetworkManager.performRequest("NvdbObjectSelectorActivity", connectivity, true) {
            var retValue: List<List<NvdbObjectDataDto>>?
            val response = nvdbService.getNvdbObjects(auth.sesKey, requestUrl)
            retValue = null
            val resp = response.body()
            if (resp != null) {
                if (RetrofitNetworkManager.validateResponse(auth, "NvdbObjectSelectorActivity", response.code(), resp.responseStatus, response.raw())) {
                    retValue = resp.data
                }
            }
            retValue
        }
        if (data != null) {
            if (data.isNotEmpty())
                setUiForObjects(data)
            else
                Toast.makeText(this@NvdbObjectSelectorActivity, getString(R.string.no_results_found), Toast.LENGTH_LONG).show()
        }
        else {
            // searchForObjectList failed
            LogUtility.e(TAG, "GetObjectList >> Get Failed.")
        }
        if (dialog != null) {
            if (dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        }
    }


    /**
     * Builds the result as JSON with Id, Url, TypeId and TypeName, returns it as the "value" extra
     * next to the caller's dfId, and closes the activity.
     */
    override fun onItemClick(nvdbItem: ObjectHolder) {
        objectId = nvdbItem.id
        objectUrl = nvdbItem.url
        var selectedObjectData: JSONObject? = null

        try {
            selectedObjectData = JSONObject()
                .put("Id", objectId)
                .put("Url", "$objectUrl")
                .put("TypeId", typeId)
                .put("TypeName", typeName)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        LogUtility.i(TAG, "Selected nvdb object: $selectedObjectData")

        val resultIntent = Intent()
        val bundle = Bundle()

        bundle.putInt("dfId", intentExtras.getInt("dfId"))
        bundle.putInt("type", 33)
        bundle.putString("value", selectedObjectData.toString())
        resultIntent.putExtras(bundle)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    /**
     * One field of an object: identifier selects how ObjectHolder handles it, name is the display
     * label, and value is the raw text.
     */
    class ObjectDataHolder(val identifier: String, var name: String, var value: String?) {
        override fun toString(): String {
            return "identifier:$identifier name:$name value:$value"
        }
    }

    /**
     * Holds one type entry; url is the endpoint used to list that type's objects.
     */
    internal class ObjectTypeHolder(val id: Int, val name: String, val url: String) {
        override fun toString(): String {
            return name
        }
    }

    /**
     * Collects one object's fields. Id is parsed into id and also shown, Url is stored but hidden,
     * TypeId and TypeName are dropped, and any other identifier is appended as a "name:value"
     * line.
     */
    class ObjectHolder {
        var id: Int = 0
        var url: String? = null
        private val stringBuilder = StringBuilder()

        fun addObjectData( objectDataHolder: ObjectDataHolder) {
            LogUtility.i(TAG, "addObjectData >> $objectDataHolder")
            when (objectDataHolder.identifier) {
                "Id" -> {id = objectDataHolder.value!!.toInt()
                    stringBuilder.append(objectDataHolder.name).append(":").append(objectDataHolder.value)
                    stringBuilder.append(System.getProperty("line.separator"))
                }
                "Url" -> url = objectDataHolder.value
                "TypeId" -> {}
                "TypeName" -> {}
                else -> {stringBuilder.append(objectDataHolder.name).append(":").append(objectDataHolder.value)
                    stringBuilder.append(System.getProperty("line.separator"))}
            }
        }

        /**
         * Returns the accumulated display lines, each ending in the platform line separator.
         */
        public override fun toString(): String {
            return stringBuilder.toString()
        }
    }

    companion object {
        /**
         * Also used by the nested ObjectHolder for its logging.
         */
        private const val TAG = "NvdbObjectSelectorActivity"
    }


}
