/*
 * Lists the names returned by a function query for the catId and funcType in the intent extras,
 * and routes a tapped entry onward to a search screen. When the user has a role and funcType is
 * not 2, the query that checks write permission is used instead. A tap reads the row's _id and
 * counts its lookup fields. It then opens SearchDatafieldActivity when there are fields, or goes
 * straight to SearchCriteriaActivity with an empty field array when there are none. In both cases
 * this screen then finishes. The cursor stays open for the adapter and is closed in onDestroy.
 */
package no.qualebex.collectorpro.ui.map.lookups

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.utilities.CustomText

import org.json.JSONArray

class SearchFunctionsTypeNameActivity : AppCompatActivity() {

    private var funcType:Int = 0
    private lateinit var bundle: Bundle
    private lateinit var auth: Auth
    /**
     * Stays open for the whole lifetime of the activity because the adapter reads from it. It is
     * closed only in onDestroy.
     */
    private var cursor: Cursor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_list)
        val ctx = this
        auth = Auth(ctx)
        bundle= intent.extras!!
        val catId = bundle.getInt("catId", 0)
        funcType = bundle.getInt("funcType",0)

        val heading = findViewById<TextView>(R.id.common_list_heading)
        heading.text = CustomText(ctx).getText("Regtype_List_Heading")

        val databaseHelper = DatabaseHelper.getInstance(ctx)
        val columns = arrayOf("Name")
        val fieldIds = intArrayOf(R.id.cview_list_item_name)

        cursor = if(auth.hasUserRole() && funcType != 2) {
            FunctionDao.getRegTypeWithWritePermission(databaseHelper!!, catId, funcType, TAG);
        }else{
            FunctionDao.getRegType(databaseHelper!!, catId, funcType, TAG);
        }

        val listView: ListView = findViewById(R.id.common_listview)

        // The adapter maps the Name column onto the item's name view. SimpleCursorAdapter requires
        // the cursor to include an _id column.
        val adapter = SimpleCursorAdapter(this, R.layout.cview_list_item, cursor, columns, fieldIds, 2);

        listView.adapter = adapter

        listView.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, position, l ->
            cursor!!.moveToPosition(position)
            goToFunctionActivity(cursor!!.getInt(cursor!!.getColumnIndexOrThrow("_id")))
        }
    }

    override fun onResume() {
        super.onResume()

        // Closes the list whenever the user is no longer logged in, including on returning to it.
        if (!auth.isLoggedIn()) {
            finish()
            return
        }
    }

    override fun onDestroy() {
        if (cursor != null) {
            cursor!!.close()
        }
        super.onDestroy()
    }

    private fun goToFunctionActivity(funcNameId: Int) {
        val ctx = this

        val db= DatabaseHelper.getInstance(ctx).myWritableDatabase
        val cursor = DataFieldDao.getFormFieldsForLookup(funcNameId, db, TAG)!!
        // Opens a cursor only to count the lookup fields, then closes it at once.
        val hasLookupFields = cursor.count>0
        cursor.close()
        if(hasLookupFields) {
            val intent = Intent(ctx, SearchDatafieldActivity::class.java)
            val bundle = Bundle()
            bundle.putInt("funcNameId", funcNameId)
            bundle.putInt("funcType", funcType)
            intent.putExtras(bundle)
            startActivity(intent)
        } else {
            val intent = Intent(ctx, SearchCriteriaActivity::class.java)
            val bundle = Bundle()
            bundle.putInt("funcNameId",funcNameId)
            bundle.putInt("funcType",funcType)
            // Supplies an empty JSON array, so the criteria screen receives the same "dataFields"
            // key it would get from a form with no values entered.
            bundle.putString("dataFields",JSONArray().toString())
            intent.putExtras(bundle)
            startActivity(intent)
        }


        // Finishes after either route, so going back from the next screen skips this list.
        finish()
    }

    companion object {
        private const val TAG = "SearchFunctionsTypeNameActivity"
    }
}
