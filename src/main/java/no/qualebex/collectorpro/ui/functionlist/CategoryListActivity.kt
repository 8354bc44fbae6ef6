package no.qualebex.collectorpro.ui.functionlist

import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.utilities.CustomText

class CategoryListActivity : AppCompatActivity() {
    private lateinit var auth : Auth

    private var bundle : Bundle? = null
    private var funcType : Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.common_list)
        auth = Auth(this@CategoryListActivity)

        val recView = findViewById<ListView>(R.id.common_listview)

        // Get the extras from the calling intent
        bundle = intent.extras
        bundle?.let {
            // funcType becomes -1 when extras exist but lack "funcType", and stays 0 when there
            // are no extras.
            funcType = it.getInt("funcType", -1)
        }

        // #################### Header init #############################################
        val heading_view = findViewById<TextView>(R.id.common_list_heading)
        heading_view.text = CustomText(this@CategoryListActivity).getText("Cat_list_heading")

        // Find if categories exists for this firm
        val cur  = FunctionDao.getCategories(funcType,
                DatabaseHelper.getInstance(this@CategoryListActivity),"CategoryListActivity")

        // Check if categories are defined for this firm
        if (cur == null || !cur.moveToFirst() || cur.count == 0) {

            // No category for this ==> GoTo FunctionsTypeNameActivity
            // with catId 0
            val functionsTypeNameActivity = Intent(this@CategoryListActivity, FunctionsTypeNameActivity::class.java)
            // catId 0 tells the next screen there is no category; the caller's extras are passed
            // on with it.
            bundle!!.putInt("catId",0)
            functionsTypeNameActivity.putExtras(bundle!!)
            startActivity(functionsTypeNameActivity)
            // Finishing keeps Back from returning to an empty category list.
            finish()

            if (cur != null)
                cur.close()

        } else {
            val fromColumns = arrayOf("Name")
            val toViews = intArrayOf(R.id.cview_list_item_name)

            // Flag 2 is FLAG_REGISTER_CONTENT_OBSERVER. The cursor stays open for the adapter and
            // must have an "_id" column.
            recView.adapter = SimpleCursorAdapter(this@CategoryListActivity, R.layout.cview_list_item,
                    cur, fromColumns, toViews, 2)

            // id is the "_id" of the clicked row, used as catId after narrowing to Int.
            recView.setOnItemClickListener { _, _, _, id ->
                // Create an intent to display the function list
                val functionsTypeNameActivity = Intent(this@CategoryListActivity, FunctionsTypeNameActivity::class.java)

                // Put the Category-ID into a bundle and add it to the intent
                bundle!!.putInt("catId",id.toInt())
                functionsTypeNameActivity.putExtras(bundle!!)
                // GoTo next Activity
                startActivity(functionsTypeNameActivity)
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        //Check 'Auth' if user has been logged out (implicitLogOut) ==> finish current activity if loggedOut
        if (!auth.isLoggedIn) finish()
    }

    override fun onDestroy() {
        (findViewById<ListView>(R.id.common_listview).adapter as? SimpleCursorAdapter)?.cursor?.close()
        super.onDestroy()
    }
    companion object {
        private val TAG = "CategoryListActivity"
    }
}
