/*
 * Lists the categories for the funcType in the launching intent and forwards to
 * SearchFunctionsTypeNameActivity, adding the chosen catId to the same extras bundle. With no
 * categories it forwards at once with catId 0 and closes itself. In the list path the adapter owns
 * the cursor and onDestroy closes it. onResume closes the screen when the user is no longer logged
 * in.
 */
package no.qualebex.collectorpro.ui.map.lookups

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.utilities.CustomText

// Lists all categories for a specified collector function type (funcType).
class SearchCategoryListActivity : AppCompatActivity() {
    private lateinit var auth: Auth
    private lateinit var bundle: Bundle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_list)
        auth = Auth(this)
        val intent = intent
        // Throws if the activity is started without extras; the bundle is kept because it is
        // forwarded to the next screen.
        bundle = intent.extras!!
        // Missing funcType reads as -1 and is passed to the category query unchanged.
        val funcType = bundle.getInt("funcType", -1)
        val logTag = "SearchCategoryListActivity"
        val heading = findViewById<TextView>(R.id.common_list_heading)
        heading.text = CustomText(this).getText("Cat_list_heading")
        val db = DatabaseHelper.getInstance(this)
        val cursor = FunctionDao.getCategories(funcType, db, logTag)
        // moveToFirst is false on an empty cursor, so only a non-null cursor with rows reaches the
        // list branch.
        if (cursor != null && cursor.moveToFirst() && cursor.count != 0) {
            val lv = findViewById<ListView>(R.id.common_listview)
            lv.adapter = SimpleCursorAdapter(
                this, R.layout.cview_list_item, cursor,
                arrayOf("Name"),
                intArrayOf(R.id.cview_list_item_name), CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
            )
            lv.onItemClickListener =
                AdapterView.OnItemClickListener { parent: AdapterView<*>, view: View, position: Int, id: Long ->
                    val myIntent = Intent(this@SearchCategoryListActivity, SearchFunctionsTypeNameActivity::class.java)
                    // SimpleCursorAdapter reports the row's _id column as id, narrowed here from
                    // Long to Int.
                    bundle.putInt("catId", id.toInt())
                    myIntent.putExtras(bundle)
                    startActivity(myIntent)
                    // Finishing removes this list from the back stack, so going back skips it.
                    finish()
                }
        } else {
            val myIntent = Intent(this, SearchFunctionsTypeNameActivity::class.java)
            bundle.putInt("catId", 0)
            myIntent.putExtras(bundle)
            startActivity(myIntent)
            finish()
            // No adapter owns the cursor in this branch, so it is closed here.
            cursor?.close()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!auth.isLoggedIn()) finish()
    }

    override fun onDestroy() {
        (findViewById<ListView>(R.id.common_listview)?.adapter as? CursorAdapter)?.cursor?.close()
        super.onDestroy()
    }
}
