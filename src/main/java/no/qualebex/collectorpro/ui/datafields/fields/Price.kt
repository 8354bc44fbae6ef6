/*
 * Shows a price fetched from a server for the current form and keeps it as this field's value. The
 * constructor inflates the layout, reads the field's attribute rows to learn which text box to
 * read, then wires the sync button. A click launches a coroutine in the activity's lifecycleScope.
 * It builds a request from the current value, the nominated text box's text and the form id, and
 * getPrice shows a spinner, runs the request and writes any returned price through
 * setValueForField. The finally block around the call dismisses and clears the dialog even when
 * the request throws.
 */
package no.qualebex.collectorpro.ui.datafields.fields

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldAttributeDao
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.price.PriceRequestBodyDto
import no.qualebex.collectorpro.domain.network.retrofit.price.PriceService
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings

class Price(ctx: Context, fieldSettings: FieldSettings, ignoreAttributes: IntArray?, priceService: PriceService) :
  Field(ctx, fieldSettings) {

  /**
   * Zero means no text box is nominated. It changes only when an attribute row with key 39 carries
   * a nonzero value.
   */
  private var nominatedTextBoxId: Int = 0
  private val textBoxLabel: TextView
  private val priceTextView: TextView
  private val syncPriceBtn: Button
  private val priceService: PriceService
  private val auth: Auth
  private val formId: Int
  private val title: String
  /**
   * getPrice creates this dialog and the click handler's finally block clears it once the
   * coroutine ends.
   */
  internal var progressDialog: ProgressDialog? = null

  init {
    this.priceService = priceService
    auth = Auth(context)
    this.formId = fieldSettings.formId
    // This must be set before configureDataFieldBasedOnAttributes runs, because the attribute
    // query below filters on fieldId.
    fieldId = fieldSettings.id
    dfTypeId = 1 //for price DF type is 1
    val linearLayout = View.inflate(getContext(), R.layout.datafield_price, null) as LinearLayout
    textBoxLabel = linearLayout.findViewById(R.id.df_title)
    view = linearLayout
    title = fieldSettings.title!!
    priceTextView = linearLayout.findViewById<TextView>(R.id.df_price)
    // Giving the price view the field id lets setValueForField find it later through the activity
    // with findViewById(fieldId).
    priceTextView.id = fieldSettings.id
    //region price datafield attributes
    setAvailableDataFieldAttributes()
    configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, "Price")
    // This runs after view is assigned, because setMandatoryForField looks up the title through
    // super.getView().
    setMandatoryForField(isMandatory)
    //endregion
    syncPriceBtn = linearLayout.findViewById(R.id.btn_price_sync) as Button
    //region btn sync price listener
    syncPriceBtn.setOnClickListener {
      (context as AppCompatActivity).lifecycleScope.launch {
        try {
          // The request is built at click time, so it carries the nominated box's text as it
          // stands when the button is pressed.
          val price = PriceRequestBodyDto(this@Price.value, valueNominatedTextBoxId, this@Price.formId, this@Price.value)
          getPrice(price)
        } finally {
          // getPrice already dismisses the dialog on a normal finish, so here isShowing is false
          // and the reference is only cleared. After an exception the dialog is still showing and
          // is closed here.
          this@Price.progressDialog?.let {
            if (it.isShowing) {
              it.dismiss()
            }
            this@Price.progressDialog = null
          }
        }
      }
    }
    //endregion
    configureReadOnlyView()
    overrideUiWhenSet(fieldSettings, textBoxLabel)
  }
//region DF override attributes
  private fun setAvailableDataFieldAttributes() {
     hasIsReq = true
     hasDataPreview = true
     hasOverrideUi = true
     hasFontSize = true
     hasFontColor = true
     hasTitleBackColor = true
     hasRememberLastValue = true
     hasReadOnly = true
  }

  override fun configureDataFieldBasedOnAttributes(ignoreAttributes: IntArray?, fieldSettings: FieldSettings, tag: String) {
    super.configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, tag)
    // The cursor holds the attribute rows for this fieldId. The non-null assertion throws if the
    // DAO returns null.
    val dfaCursor = DataFieldAttributeDao.getAttributes(ignoreAttributes, fieldId, DatabaseHelper.getInstance(context).myWritableDatabase, "Price")!!
    if (dfaCursor.moveToFirst()) {
      do {
        when(dfaCursor.getInt(dfaCursor.getColumnIndexOrThrow("DataFieldAttributeKey"))) {
          // attribute holding the id of the text box whose value is sent with the price request
          39 -> {
            // Only a nonzero value replaces the id. If several key-39 rows are nonzero, the last
            // one read wins.
            if (getValueColumnValueAsInt(dfaCursor) != 0) {
              nominatedTextBoxId = getValueColumnValueAsInt(dfaCursor)
            }
          }
        }
      } while (dfaCursor.moveToNext())
    }
    dfaCursor.close()
  }//endregion

  override fun getValueForField(): String {
    return value
  }

  override fun getPreview(): String {
    // For example, with the title "Price" and the value "149.0" the preview is "Price: 149.0".
    // When the field is not previewable it is an empty string.
    return if (isPreviewable()) "$title: ${getValueForField()}" else ""
  }

  override fun validate() {
    if (isMandatoryAndVisible) {
      // Before any successful sync the value is "", so a mandatory, visible field stays invalid
      // until a price arrives.
      isValid = value.isNotEmpty()
    } else {
      isValid = true
    }
  }

  /**
   * Both the stored value and the visible text are updated. The cast assumes the context is an
   * Activity that holds the view with this id.
   */
  override fun setValueForField(value: String) {
    this.value = value
    (context as Activity).findViewById<TextView>(fieldId).text = value
  }

  override fun setMandatoryForField(isMandatory: Boolean) {
    super.setMandatoryForField(isMandatory)
    val titleLabel = super.getView().findViewById<TextView>(R.id.df_title)
    setRequiredTitle(titleLabel, isMandatory)
  }

  /**
   * Does nothing, so the fetched price and its text survive a reset.
   */
  override fun reSet(newRegId: String) {
  }

  override fun configureReadOnlyView() {
    // In read-only mode the sync button is disabled and the colours are greyed. Otherwise the
    // button is enabled and the white and purple styling is applied.
    if (isReadOnly) {
      syncPriceBtn.isEnabled = false
      syncPriceBtn.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.field_disabled))
      textBoxLabel.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
      priceTextView.background = ResourcesCompat.getDrawable(context.resources, R.drawable.shape_rounded_corners_grey, null)
    } else {
      syncPriceBtn.isEnabled = true
      syncPriceBtn.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, android.R.color.white))
      textBoxLabel.setTextColor(ContextCompat.getColor(context, android.R.color.white))
      priceTextView.background = ResourcesCompat.getDrawable(context.resources, R.drawable.shape_rounded_corners_purple, null)
    }

  }

  private val valueNominatedTextBoxId: String
    get() {
      // With no nominated box the request gets the literal "0". Otherwise it gets the current text
      // of that view in the activity.
      return if (nominatedTextBoxId != 0) {
        (context as Activity).findViewById<TextView>(nominatedTextBoxId).text.toString()
      } else {
        "0"
      }
    }

  /**
   * The dialog is cancelable, so the user can close the spinner before the request completes.
   */
  private suspend fun getPrice(priceData: PriceRequestBodyDto) = withContext(Dispatchers.Main) {
    progressDialog = ProgressDialog(context)
    progressDialog!!.apply {
      setTitle(this@Price.context.getString(R.string.fetching_price))
      setCancelable(true)
      setProgressStyle(ProgressDialog.STYLE_SPINNER)
      show()
    }
    // The block's last expression, priceResult, stays null when the body is missing or
    // validateResponse rejects the response. Only a non-null result reaches setValueForField, so a
    // failed fetch keeps the old price. A response whose data is 149.0 makes the value "149.0".
    RetrofitNetworkManager.performRequest(TAG, Connectivity(context), false) {
      var priceResult: Double? = null
      val networkResponse = priceService.getPriceForConfiguration(priceData, auth.sesKey)
      val networkResponseBody = networkResponse.body()
      networkResponseBody?.let {
        if (RetrofitNetworkManager.validateResponse(auth, TAG, networkResponse.code(), it.responseStatus, networkResponse.raw())) {
          priceResult = it.data
        }
      }
      priceResult
    }?.let {priceResponse ->
      setValueForField(priceResponse.toString())
    }
    progressDialog?.dismiss()
  }

  companion object {
    /**
     * Passed to performRequest and validateResponse.
     */
    private const val TAG = "Price"
  }
}
