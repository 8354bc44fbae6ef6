/*
 * Exercises the helper screens started by form 100's fields and by form 400's work order, with
 * Robolectric playing the system's part. Each test opens the form through FormSession, taps a
 * field's button, builds the helper screen from the recorded intent with open, and feeds its
 * result back with back. It then saves through save and checks the saved field values and the
 * uploads MobileApiStub records. fix sends timed GPS fixes, picked serves a file through the app's
 * FileProvider, and a Proxy around MapStandIn's map catches the marker-drag listener.
 * FileProvider's static root cache is cleared around every test.
 */
package no.qualebex.collectorpro.ui.registration

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Camera
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.google.android.gms.internal.maps.zzx
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.zzav
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.TestSession
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.map.MapStandIn
import no.qualebex.collectorpro.ui.datafields.fields.DistanceLocationService
import no.qualebex.collectorpro.ui.datafields.subactivities.attachment.AttachmentGalleryActivity
import no.qualebex.collectorpro.ui.datafields.subactivities.camera.CameraActivity
import no.qualebex.collectorpro.ui.datafields.subactivities.gallery.PhotoFullScreenActivity
import no.qualebex.collectorpro.ui.datafields.subactivities.gallery.PhotoGalleryActivity
import no.qualebex.collectorpro.ui.datafields.subactivities.signature.SignatureActivity
import no.qualebex.collectorpro.ui.dialogs.MapDialogFragment
import no.qualebex.collectorpro.ui.datafields.subactivities.report.ViewReportActivity
import no.qualebex.collectorpro.ui.workorder.WorkOrderActivity
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import org.json.JSONArray
import org.json.JSONObject
import no.qualebex.collectorpro.ui.registration.FormSession.valueOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The helper screens of form 100's fields (map, camera and galleries, signature pad, attachments,
 * distance service) and of a work order's price, repeated sub-form and report, each started from its
 * field as the app does, with the system's part simulated (GPS fixes, the camera, the Google map, the
 * document picker), and its result saved and uploaded.
 */
@RunWith(RobolectricTestRunner::class)
class FieldHelperScreensTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Grows by 5 s on each fix, so no two fixes in a test carry the same time.
     */
    private var fixTime = 0L

    @Before
    fun setUp() {
        // Cleared before FormSession.start as well as after each test, so FileProvider builds its
        // roots from this test's directories.
        forgetFileProviderRoots()
        FormSession.start(ctx)
    }

    /** FileProvider keeps its roots in a static cache, which would point into an earlier test's files directory. */
    @After
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** The device's GPS delivers a fix at [lat], [lon], a few seconds after the last one. */
    private fun fix(lat: Double, lon: Double = 10.75) {
        // Permission, provider and fix are applied again on every call, so fix works whatever a
        // test granted before.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = shadowOf(ctx.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Both timestamps advance by fixTime: wall-clock milliseconds for time, and
        // elapsed-realtime milliseconds × 1_000_000 for the nanosecond field.
        fixTime += 5_000
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis() + fixTime
            elapsedRealtimeNanos = (SystemClock.elapsedRealtime() + fixTime) * 1_000_000
        })
        // Idling the main looper delivers the fix to listeners before fix returns.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Avviksregistrering (function 1, form 100) as FunctionsTypeNameActivity opens it, with its required text filled in. */
    private fun form(): RegistrationActivity = Robolectric.buildActivity(RegistrationActivity::class.java,
        Intent(ctx, RegistrationActivity::class.java).putExtra("formId", 100).putExtra("funcNameId", 1)
            .putExtra("functionName", "Avviksregistrering").putExtra("funcType", 0)).setup().get()
        .also { it.findViewById<EditText>(1001).setText("Skilt skadet") }

    /** The view of the form's field titled [title]. */
    private fun field(form: Activity, title: String): View = form.findViewById<LinearLayout>(R.id.formListLayout).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.df_title)?.text?.startsWith(title) == true }
    }

    /** Taps [button] on [from] and builds the helper screen of class [type] it started for a result. */
    private fun <T : Activity> open(from: Activity, button: View, type: Class<T>): Pair<Intent, T> {
        button.performClick()
        val started = shadowOf(from).nextStartedActivityForResult
        // The started component must be [type]; the screen is then built from that same intent, so
        // it sees the extras the field put in.
        assertEquals(type.name, started.intent.component!!.className)
        return started.intent to Robolectric.buildActivity(type, started.intent).setup().get()
    }

    /** The finished helper [screen], started by [intent], hands its result back to [to]. */
    private fun back(to: Activity, intent: Intent, screen: Activity) {
        assertTrue(screen.isFinishing)
        // The screen's result code and data reach [to] as the result for the original intent.
        shadowOf(to).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /** The system's document picker hands back [name] with [content]; a content URI the app's FileProvider serves. */
    private fun picked(name: String, content: ByteArray) = Intent().setData(FileProvider.getUriForFile(ctx, "no.qualebex.collectorpro.provider",
        File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Attachments/picked/$name").apply { parentFile!!.mkdirs(); writeBytes(content) }))

    /**
     * A 16×16 bitmap compressed to JPEG at quality 90, giving real image bytes for the camera
     * callback and the picker.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    /** Submits the form (a GPS fix first, so no GPS question) and returns the saved row's guid and Data. */
    private fun save(form: RegistrationActivity): Pair<String, JSONArray> {
        // With a fix already taken, the form has a position and asks no GPS question.
        fix(59.91)
        // The second child of the button row submits; the form must then finish.
        FormSession.buttons(form).getChildAt(1).performClick()
        assertTrue(form.isFinishing)
        return FormSession.lastSaved()
    }

    /** Waits until the stand-in server has received a file of [kind] named [fileName] for [guid]; returns its record. */
    private fun uploaded(kind: String, guid: String, fileName: String): JSONObject {
        var found: JSONObject? = null
        // Polls the stub's upload records until one matches kind, guid and file name; the record
        // is returned for checks such as its size.
        TestSession.awaitUntil {
            val all = JSONArray(TestSession.stub.query("uploads"))
            found = (0 until all.length()).map { all.getJSONObject(it) }
                .firstOrNull { it.getString("Kind") == kind && it.getString("Guid") == guid && it.getString("FileName") == fileName }
            found != null
        }
        return found!!
    }

    @Test
    fun gpsFieldsTakeTheFixAndTheMapDialogMovesTheRoadPosition() {
        val form = form()
        // The fix comes before the map opens, so the field's marker starts at 59.91, 10.75.
        fix(59.91)
        field(form, "Vegposisjon").findViewById<Button>(R.id.gps_map).performClick()
        // Idling commits the fragment transaction, so the dialog can be found by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = form.supportFragmentManager.findFragmentByTag("Map Dialog Fragment") as MapDialogFragment
        // The Google map: the stand-in, whose marker-drag listener the user's drag reaches.
        val standIn = GoogleMap::class.java.getDeclaredField("zza").apply { isAccessible = true }.get(MapStandIn.create()) as IGoogleMapDelegate
        var drag: zzav? = null
        val markers = mutableListOf<zzx>()
        // The proxy forwards every delegate call, keeps the listener passed to
        // setOnMarkerDragListener and records every marker object a call returns.
        dialog.onMapReady(GoogleMap(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IGoogleMapDelegate::class.java)) { _, method, args ->
            if (method.name == "setOnMarkerDragListener") drag = args!![0] as zzav
            method.invoke(standIn, *(args ?: arrayOf())).also { if (it is zzx) markers += it }
        } as IGoogleMapDelegate))
        // The arrow at the device and the field's yellow marker at its fix; the user drags the yellow one.
        assertEquals(LatLng(59.91, 10.75), Marker(markers.last()).position)
        // Moves the last-added marker, the field's one, before the captured listener's callbacks
        // are called.
        Marker(markers.last()).position = LatLng(59.95, 10.8)
        // Calls the listener's three callbacks on the moved marker, so the dialog receives it as
        // dragged.
        drag!!.run { zzb(markers.last()); zzc(markers.last()); zzd(markers.last()) }
        dialog.requireView().findViewById<Button>(R.id.set_location).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Set location has closed the dialog once the main looper has run.
        assertTrue(!dialog.isAdded)
        val (_, values) = save(form)
        // The road position keeps the dragged point (the field is locked); the plain one took the live fix.
        assertTrue(values.valueOf(1009), values.valueOf(1009).startsWith("59.95,10.8,0.0,0.0,"))
        assertTrue(values.valueOf(1008), values.valueOf(1008).startsWith("59.91,10.75,"))
    }

    @Test
    fun photoFieldTakesAPictureAndItsGalleryDeletesAndImports() {
        val form = form()
        val photoField = field(form, "Bilder")
        val (cameraIntent, camera) = open(form, photoField.findViewById(R.id.photo_take), CameraActivity::class.java)
        // The camera hardware delivers a JPEG to the activity's picture callback.
        (CameraActivity::class.java.getDeclaredField("mPicture").apply { isAccessible = true }.get(camera) as Camera.PictureCallback).onPictureTaken(jpeg(), null)
        // The camera finishes only after handling the picture, hence the wait.
        TestSession.awaitUntil { camera.isFinishing }
        back(form, cameraIntent, camera)
        val taken = shadowOf(camera).resultIntent.getStringExtra("photoFileName")!!
        // After the photo is taken, the gallery button shows a count of 1.
        assertEquals("1", photoField.findViewById<Button>(R.id.photo_gallery).text.toString())

        val (galleryIntent, gallery) = open(form, photoField.findViewById(R.id.photo_gallery), PhotoGalleryActivity::class.java)
        // Photos live in a folder named after the registrationId extra the field passes to the
        // gallery.
        val folder = File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), galleryIntent.getStringExtra("registrationId")!!)
        val grid = gallery.findViewById<ViewGroup>(R.id.thumbnail_container_scroll_view).getChildAt(0) as GridLayout
        // The thumbnail opens the photo full screen, where the user deletes it.
        val (fullIntent, full) = open(gallery, grid.getChildAt(0), PhotoFullScreenActivity::class.java)
        full.findViewById<Button>(R.id.photofulls_btn_del).performClick()
        // Confirms the delete question.
        confirm()
        back(gallery, fullIntent, full)
        assertTrue(!File(folder, taken).exists())
        // Deleting removes both the file and its thumbnail.
        assertEquals(0, grid.childCount)
        // Importing a picture from the system's picker copies it into the registration's folder.
        gallery.findViewById<Button>(R.id.photogall_btn_import).performClick()
        // The picker's result is delivered for the intent the import button started.
        shadowOf(gallery).receiveResult(shadowOf(gallery).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked("skilt.jpg", jpeg()))
        assertEquals(1, grid.childCount)
        gallery.findViewById<Button>(R.id.photogall_btn_done).performClick()
        back(form, galleryIntent, gallery)

        val (guid, values) = save(form)
        val imported = values.valueOf(1013)
        // The imported photo is renamed to the saved guid, an underscore, digits and .jpg.
        assertTrue(imported, imported.matches(Regex("${Regex.escape(guid)}_\\d+\\.jpg")))
        assertTrue(File(folder, imported).length() > 0)
        uploaded("image", guid, imported)
    }

    /** Answers yes in the dialog the screen just showed. */
    private fun confirm() {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Dialog buttons may post work to the main looper; idling runs it before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Draws a stroke on the signature pad of [screen] and saves it. */
    private fun sign(screen: SignatureActivity) {
        val pad = screen.findViewById<View>(R.id.signature_pad)
        // Save and Clear wait for the first stroke.
        assertFalse(listOf(R.id.save_button, R.id.clear_button).any { screen.findViewById<Button>(it).isEnabled })
        val t = SystemClock.uptimeMillis()
        // Five events 20 ms apart form one stroke, down, three moves and up, with x from 10 to 160
        // and y = 10 + x / 2.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to 80f, MotionEvent.ACTION_MOVE to 120f,
            MotionEvent.ACTION_UP to 160f).forEachIndexed { i, (action, x) -> pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, x, 10f + x / 2, 0)) }
        screen.findViewById<Button>(R.id.save_button).also { assertTrue(it.isEnabled) }.performClick()
    }

    @Test
    fun signatureFieldsSaveThePadsDrawingAndTheConfirmedSigner() {
        val form = form()
        val old = field(form, "Signatur")
        // The older signature field takes typed initials and a pad drawing and saves them as
        // initials#%#file.
        old.findViewById<EditText>(R.id.df_editText).setText("OH")
        val (oldIntent, oldPad) = open(form, old.findViewById(R.id.signature_image), SignatureActivity::class.java)
        sign(oldPad)
        back(form, oldIntent, oldPad)

        val v2 = field(form, "Kvittering")
        val (v2Intent, v2Pad) = open(form, v2.findViewById(R.id.signature_image), SignatureActivity::class.java)
        sign(v2Pad)
        back(form, v2Intent, v2Pad)
        // The newer field signs with the logged-in name: checkbox, sign, then confirmation, after
        // which the signed summary shows.
        v2.findViewById<CheckBox>(R.id.use_login_name_checkbox).performClick()
        v2.findViewById<Button>(R.id.sign_order_button).performClick()
        confirm()
        assertTrue(v2.findViewById<View>(R.id.signed_summary_view).isShown)

        val (guid, values) = save(form)
        val (initials, oldFile) = values.valueOf(1015).split("#%#")
        assertEquals("OH", initials)
        val signed = JSONObject(values.valueOf(1016))
        assertTrue(signed.getBoolean("HasSigned"))
        // The signed name must be the user's full name from Auth.
        assertEquals(Auth(ctx).fullName, signed.getString("SignedName"))
        val folder = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Signatures/$guid")
        // Both drawings must be non-empty files in the registration's Signatures folder and arrive
        // as signature uploads.
        for (file in listOf(oldFile, signed.getString("FileName"))) {
            assertTrue(file, File(folder, file).length() > 0)
            uploaded("signature", guid, file)
        }
    }

    @Test
    fun attachmentFieldImportsAPickedDocumentAndOpensIt() {
        val form = form()
        val (galleryIntent, gallery) = open(form, field(form, "Vedlegg").findViewById(R.id.df_button), AttachmentGalleryActivity::class.java)
        gallery.findViewById<Button>(R.id.attachment_btn_import).performClick()
        val chooser = shadowOf(gallery).nextStartedActivityForResult.intent
        // The import button starts a chooser that wraps an ACTION_GET_CONTENT intent.
        assertEquals(Intent.ACTION_GET_CONTENT, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        shadowOf(gallery).receiveResult(chooser, Activity.RESULT_OK, picked("Kontrollrapport.pdf", "%PDF-1.4 rapport".toByteArray()))
        val guid = galleryIntent.getStringExtra("registrationId")!!
        // The import renames the picked file to its base name, "_-_", the registration guid and
        // the original extension.
        val name = "Kontrollrapport_-_$guid.pdf"
        // Tapping the imported row opens the local copy through the FileProvider.
        val list = gallery.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.attachment_list)
        FormSession.rows(list)[0].findViewById<View>(R.id.file_attachment_item_layout).performClick()
        // The viewer may be started after the click returns, hence the wait before the content URI
        // is read.
        TestSession.awaitUntil { shadowOf(gallery).peekNextStartedActivity() != null }
        assertEquals("content://no.qualebex.collectorpro.provider/attachments/$guid/$name", shadowOf(gallery).nextStartedActivity.data.toString())
        gallery.findViewById<Button>(R.id.attachment_btn_done).performClick()
        back(form, galleryIntent, gallery)

        val (savedGuid, values) = save(form)
        assertEquals(guid, savedGuid)
        // The field lists file names, each followed by a comma.
        assertEquals("$name,", values.valueOf(1014))
        // 16 is the byte length of the picked content.
        assertEquals(16, uploaded("attachment", guid, name).getInt("Size"))
    }

    @Test
    fun distanceFieldMeasuresFromTheServicesFixesAndUploadsItsTrail() {
        val form = form()
        // The system binds the field to the app's DistanceLocationService.
        val service = Robolectric.buildService(DistanceLocationService::class.java).create().get()
        fix(59.9095)
        // Any bind to DistanceLocationService gets this instance's binder from onBind.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(ctx, DistanceLocationService::class.java), service.onBind(null))
        val distance = field(form, "Lengde")
        distance.findViewById<Button>(R.id.df_start).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Start runs the service in the foreground with a notification.
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        // Two fixes fill the moving average; from then on each fix moves it about 55 m north.
        for (lat in listOf(59.9100, 59.9105, 59.9110, 59.9115)) fix(lat)
        distance.findViewById<Button>(R.id.df_stop).performClick()
        // The guid is read from a private field because the trail folder is named after it.
        val guid = RegistrationActivity::class.java.getDeclaredField("registrationId").apply { isAccessible = true }.get(form) as String
        val trail = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "gpstrail/$guid/trail.upload")
        // The trail file is written asynchronously; the wait ends when it holds two lines.
        TestSession.awaitUntil { trail.readLines().size == 2 }
        assertTrue(trail.readLines()[0], trail.readLines()[0].startsWith("59.9107"))

        val (savedGuid, values) = save(form)
        assertEquals(guid, savedGuid)
        val parts = values.valueOf(1019).split("#%#")
        // The saved value is length#%#point#%#point. The two points are 0.0005° of latitude apart,
        // and at about 111.2 km per degree that is 55.6 m.
        assertEquals(55.6, parts[0].toDouble(), 0.5)
        assertEquals(listOf("59.910750,10.750000", "59.911250,10.750000"), parts.subList(1, 3))
        // Stopping uploads the trail as trail.stopped, tagged with the distance field's id.
        assertEquals(1019, uploaded("gpstrail", guid, "trail.stopped").getJSONObject("Data").getInt("DataFieldId"))
    }

    /** On a new work order of Asfaltarbeid (form 400): the price from the server, a repeated sub-form row, and the report of both. */
    @Test
    fun workOrderPriceSubFormRepeatAndReport() {
        val extras = android.os.Bundle().apply {
            putInt("formId", 400); putInt("funcNameId", 4); putString("functionName", "Asfaltarbeid")
            putInt("ShowStatusOnMainForm", 1); putInt("DayStartStatus", 65); putInt("DayEndStatus", 100)
        }
        // The controller is kept so the order can be paused and resumed after the sub-form row
        // returns.
        val controller = Robolectric.buildActivity(WorkOrderActivity::class.java, Intent(ctx, WorkOrderActivity::class.java).putExtras(extras)).setup()
        val order = controller.get()
        order.findViewById<EditText>(R.id.workorder_new_title).setText("Asfalt Storgata")
        // Amount 2 in field 4007 gives a price of 500 + 1250 × 2 = 3000.0 in field 4008.
        order.findViewById<EditText>(4007).setText("2")
        field(order, "Pris").findViewById<Button>(R.id.btn_price_sync).performClick()
        // 500 base + 1250 per tonne, for the nominated amount field.
        TestSession.awaitUntil { order.findViewById<TextView>(4008).text.toString() == "3000.0" }

        // Button 4016 opens the repeat dialog, whose add button starts another WorkOrderActivity
        // for a result.
        order.findViewById<Button>(4016).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val repeat = order.supportFragmentManager.findFragmentByTag("Work Order Repeat Dialog Fragment") as DialogFragment
        repeat.requireView().findViewById<Button>(R.id.btnAddNew).performClick()
        val rowIntent = shadowOf(order).nextStartedActivityForResult.intent
        val row = Robolectric.buildActivity(WorkOrderActivity::class.java, rowIntent).setup().get()
        row.findViewById<EditText>(4203).setText("AB 12345")
        (row.findViewById<LinearLayout>(R.id.submitButtonHolder).getChildAt(0) as LinearLayout).let { it.getChildAt(it.childCount - 1).performClick() }
        // The row's last submit button saves the row; idling lets it finish.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        back(order, rowIntent, row)
        // The row count on the repeat button is checked only after a pause and resume of the
        // order.
        controller.pause().resume()
        assertTrue(order.findViewById<Button>(4016).text.toString(), order.findViewById<Button>(4016).text.endsWith("[ 1 ]"))

        // Button 4009 starts the report; its first text view must include the sub-form row's car.
        order.findViewById<Button>(4009).performClick()
        val report = Robolectric.buildActivity(ViewReportActivity::class.java, shadowOf(order).nextStartedActivity).setup().get()
        val text = (report.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as TextView
        assertTrue(text.text.toString(), "Bil: AB 12345" in text.text)

        // Fills every enabled, empty text field with "1" before submitting.
        views(order.findViewById(R.id.formListLayout)).filterIsInstance<EditText>().filter { it.isEnabled && it.text.isEmpty() }.forEach { it.setText("1") }
        (order.findViewById<LinearLayout>(R.id.submitButtonHolder).getChildAt(0) as LinearLayout).let { it.getChildAt(it.childCount - 1).performClick() }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick() // no GPS position
        // The GPS question was answered no, and the order must then finish.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(order.isFinishing)
        val saved = DatabaseHelper.getInstance(ctx).myWritableDatabase.rawQuery("SELECT Data FROM FunctionData WHERE Guid = ? AND Formid = 400", arrayOf(order.guid))
            .use { assertTrue(it.moveToFirst()); JSONArray(it.getString(0)) }
        // The saved row for this guid and form 400 keeps the price fetched from the server.
        assertEquals("3000.0", saved.valueOf(4008))
    }

    /**
     * Lists the root first, then each child's subtree in order.
     */
    private fun views(root: View): List<View> = listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()
}
