package no.qualebex.collectorpro.ui.datafields.subactivities.gallery

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.facebook.shimmer.Shimmer
import com.facebook.shimmer.ShimmerFrameLayout

import java.io.File

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.FileDownloader
import no.qualebex.collectorpro.domain.utilities.AndroidPermissionUtility

class ThumbnailFragment: Fragment() {
    private var receiver: ImageDownloadedBroadcastReceiver? = null
    private data class ImageData(val imageName: String, val frameLayoutId: Int, val shimmerFrameLayoutId: Int)

    /**
     * Keyed by the DownloadManager id returned for each started download, so the completion
     * broadcast can find the image name and its placeholder views. Entries are never removed, so
     * later broadcasts and the cancel loop still see every download started by this fragment.
     */
    private val imageDataMap = mutableMapOf<Long, ImageData>()
    private var fileDownloader: FileDownloader? = null
    private lateinit var qualebexFolder: File
    private lateinit var thumbnailGridLayout: GridLayout
    private var thumbnailWidthHeight: Int = 0
    private var numberOfColumns: Int = 0
    private var registrationId: String? = null
    private var readOnly: Boolean = true
    private var imagesString: String? = null

    companion object {
        private const val TAG = "ThumbnailFragment"

        const val ARGUMENT_NUMBER_OF_COLUMNS = "NUMBER_OF_COLUMNS"
        const val ARGUMENT_THUMBNAIL_WIDTH_HEIGHT = "THUMBNAIL_WIDTH_HEIGHT"
        const val ARGUMENT_REGISTRATION_ID = "REGISTRATION_ID"
        const val ARGUMENT_READ_ONLY = "READ_ONLY"
        const val ARGUMENT_IMAGES_STRING = "IMAGES_STRING"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_thumbnail, container, false)

        numberOfColumns = requireArguments().getInt(ARGUMENT_NUMBER_OF_COLUMNS)
        thumbnailWidthHeight = requireArguments().getInt(ARGUMENT_THUMBNAIL_WIDTH_HEIGHT)
        registrationId = requireArguments().getString(ARGUMENT_REGISTRATION_ID)
        readOnly = requireArguments().getBoolean(ARGUMENT_READ_ONLY)
        imagesString = requireArguments().getString(ARGUMENT_IMAGES_STRING)
        // Images are stored per registration id, and the same folder is used for the existence
        // check, the download target and the full-screen view.
        qualebexFolder = File("${requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/$registrationId/")
        qualebexFolder.mkdirs()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        thumbnailGridLayout = GridLayout(requireContext())
        thumbnailGridLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        thumbnailGridLayout.columnCount = numberOfColumns
        view.findViewById<ScrollView>(R.id.thumbnail_container_scroll_view).addView(thumbnailGridLayout)


        val imagesStringArray = mutableListOf<String>()
        // Splitting an empty string would yield one empty name, so only non-empty input is split,
        // and empty pieces are dropped. For example, "a.jpg,b.jpg," gives two names.
        if (imagesString != null && imagesString!!.isNotEmpty()) {
            imagesStringArray.addAll(imagesString!!.split(",").filter { it.isNotEmpty() })
        }
        loadThumbnails(imagesStringArray)

        if (receiver == null) {
            receiver = ImageDownloadedBroadcastReceiver()
        }

        // Registered on the activity rather than the fragment, so it must be unregistered in
        // onDestroyView; otherwise broadcasts would reach a fragment whose views are gone.
        ContextCompat.registerReceiver(requireActivity(), receiver!!, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // prevent further error handling in case the Fragment is destroyed
        requireActivity().unregisterReceiver(receiver)
        receiver = null

        // if the user quits the photo view and returns to the thumbnails before all images are
        // downloaded, it will cause additional issues. Make it stop.
        cancelOngoingDownloads()
    }

    /**
     * In case images are still downloading
     */
    private fun cancelOngoingDownloads() {
        for ((downloadId, _) in imageDataMap) {
            // fileDownloader is null only if loadThumbnails never ran, in which case there is
            // nothing to cancel. Finished downloads are left alone so their files stay in place.
            if (fileDownloader != null && fileDownloader!!.getStatus(downloadId) != DownloadManager.STATUS_SUCCESSFUL) {
                fileDownloader!!.cancelDownload(downloadId)
            }
        }
    }

    /**
     * This function iterates through all the image names in the given imageList, gets a
     * thumbnail image for each image name and adds it to the thumbnailGridLayout.
     */
    fun loadThumbnails(imageList: List<String>) {
        // Calling this again rebuilds the grid from scratch, but the download map keeps its
        // earlier entries.
        thumbnailGridLayout.removeAllViews()
        if (fileDownloader == null) fileDownloader = FileDownloader(requireContext())

        // Connectivity is checked at most once per call, at the first image missing from storage.
        // When offline, the toast appears once and every later missing image gets a static
        // placeholder instead of a download.
        var hasCheckedNetworkConnectivity = false
        var networkEnabledCorrectly = true

        for (imageName in imageList) {
            // first check if image exists in storage
            val imagePathName = "$qualebexFolder/$imageName"
            val imagePath: File = File(imagePathName)
            LogUtility.i(TAG, "Images save location exists check: $imagePath")
            // Images already on disk are shown at once without a network check or download.
            if (imagePath.exists()) {
                LogUtility.i(TAG, "Images save location does exist: $imagePath")
                getThumbnailAndAddToLayout(imageName)
            } else {
                // image does not exist in CollectorPro storage yet, download it and don't touch it
                // until the download is complete
                if (!hasCheckedNetworkConnectivity) {
                    val connectivity = Connectivity(requireContext())
                    if (!connectivity.isConnected()) {
                        Toast.makeText(requireActivity(), getString(R.string.no_internet_not_downloading_images), Toast.LENGTH_LONG).show()
                        hasCheckedNetworkConnectivity = true
                        networkEnabledCorrectly = false
                    } else {
                        hasCheckedNetworkConnectivity = true
                    }
                }
                // Fresh ids let the receiver find this image's frame and shimmer layout by id
                // after the download finishes.
                val frameLayoutId = View.generateViewId()
                val shimmerFrameLayoutId = View.generateViewId()
                val imageData = ImageData(imageName, frameLayoutId, shimmerFrameLayoutId)
                if (networkEnabledCorrectly) {
                    val url = "https://collector.example/MobileApi/AttachmentFile/downloadfile?guid=$registrationId&fileName=${Uri.encode(imageName)}&key=${Auth(requireContext()).sesKey}"

                    val newDownloadId = fileDownloader!!.getFile(url, Environment.DIRECTORY_PICTURES, "/$registrationId/", imageName)
                    // A download id of 0 together with missing storage permission means nothing
                    // was queued, so the image gets no placeholder at all.
                    if (newDownloadId == 0L && !AndroidPermissionUtility.hasStoragePermission(requireContext())) {
                        Toast.makeText(requireActivity(), getString(R.string.missing_storage_permission), Toast.LENGTH_LONG).show()
                        continue // skip this image
                    }
                    imageDataMap[newDownloadId] = imageData

                    // add disabled imageView that has the shimmering animation for downloading
                    addImagePlaceholderToLayout(imageData, true)
                } else { // no network, add a placeholder without shimmering
                    addImagePlaceholderToLayout(imageData)
                }
            }
        }
    }

    private fun addImagePlaceholderToLayout(imageData: ImageData, displayShimmering: Boolean = false) {

        // create the ShimmerFrameLayout and add it to the FrameLayout
        val shimmerFrameLayout = ShimmerFrameLayout(requireContext())
        shimmerFrameLayout.id = imageData.shimmerFrameLayoutId
        val shimmerLayoutParams = LinearLayout.LayoutParams(thumbnailWidthHeight, thumbnailWidthHeight)
        val imageMargin = resources.getDimension(R.dimen.small_spacing).toInt()
        shimmerLayoutParams.setMargins(imageMargin, imageMargin, imageMargin, imageMargin)

        shimmerFrameLayout.layoutParams = shimmerLayoutParams
        shimmerFrameLayout.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.shimmer_background))

        // Auto start is off so the shimmer only runs when a download is actually in progress;
        // offline placeholders stay still.
        val shimmerBuilder = Shimmer.AlphaHighlightBuilder().setDuration(1750L).setAutoStart(false)
        shimmerFrameLayout.setShimmer(shimmerBuilder.build())

        // create a FrameLayout so we can overlay the thumbnail ImageView when it downloads
        val frameLayout = FrameLayout(requireContext())
        frameLayout.id = imageData.frameLayoutId

        // add the ShimmerFrameLayout to the FrameLayout and the FrameLayout to the thumbnailContainer
        frameLayout.addView(shimmerFrameLayout)
        thumbnailGridLayout.addView(frameLayout)

        if (displayShimmering) {
            // start the shimmering animation
            shimmerFrameLayout.startShimmer()
        }
    }

    /**
     * Creates an [ImageView] for the locally stored image with the given name, adds it to the given (if any)
     * [FrameLayout] or otherwise to the [thumbnailGridLayout], and loads the image into it with [Glide].
     */
    private fun getThumbnailAndAddToLayout(imageName: String, frameLayout: FrameLayout? = null) {
        // init imageView
        val imageView = ImageView(requireContext())


        // set params
        val thumbnailLayoutParams = LinearLayout.LayoutParams(
            thumbnailWidthHeight, thumbnailWidthHeight
        )
        val imageMargin = resources.getDimension(R.dimen.small_spacing).toInt()
        thumbnailLayoutParams.setMargins(imageMargin, imageMargin, imageMargin, imageMargin)
        imageView.layoutParams = thumbnailLayoutParams

        imageView.scaleType = ImageView.ScaleType.CENTER_CROP

        // add ImageView to the layout
        if (frameLayout != null) {
            // if a frameLayout is given. This indicates that it is used to show a shimmering
            // placeholder while an image is downloading. Add the ImageView to the FrameLayout
            frameLayout.addView(imageView)
        } else {
            thumbnailGridLayout.addView(imageView)
        }

        val imageLocation = Uri.parse("${qualebexFolder.absolutePath}/$imageName")

        // load the picture into the thumbnail image
        Glide.with(this)
            .asBitmap()
            .load(File(imageLocation.toString()))
            .fitCenter()
            .apply(RequestOptions())
            .into(imageView)


        // set onclick listener to open big image in a new activity
        imageView.setOnClickListener {
            // create activity to view photo
            val i = Intent(requireActivity(), PhotoFullScreenActivity::class.java)

            // add the image path and name to the new activity
            val bundle = Bundle()
            bundle.putString("imageName", imageName)
            bundle.putString("imagePath", qualebexFolder.absolutePath)
            bundle.putBoolean("readOnly", readOnly)
            i.putExtras(bundle)

            // show the photo in full screen
            requireActivity().startActivityForResult(i, 1)
        }
    }

    /**
     * Broadcast receiver, receives status of downloaded images and either shows the image in a
     * thumbnail if it successfully downloaded, or displays a toast informing the download failed
     */
    private inner class ImageDownloadedBroadcastReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val downloadId = intent!!.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)

            // The broadcast covers every DownloadManager download in the app, so ids this fragment
            // did not start have no entry and are ignored.
            val imageData = imageDataMap[downloadId]

            if (imageData == null) {
                LogUtility.w(TAG, "ImageDownloadedBroadcastReceiver >> Image name not found for download id: $downloadId")
                return
            }

            // The receiver is only registered between onViewCreated and onDestroyView, so the
            // fragment's view is present whenever this runs.
            val shimmerFrameLayout = view!!.findViewById<ShimmerFrameLayout>(imageData.shimmerFrameLayoutId)
            shimmerFrameLayout.stopShimmer()

            // ACTION_DOWNLOAD_COMPLETE is also sent for failed or cancelled downloads, so the
            // status decides between showing the image and the failure toast.
            if (fileDownloader != null && fileDownloader!!.getStatus(downloadId) == DownloadManager.STATUS_SUCCESSFUL) {
                // If the image was downloaded correctly hide the shimmering, and display the image.
                // Set the ShimmerFrameLayout to gone
                shimmerFrameLayout.visibility = View.GONE

                // add new image with the number on the shimmerFrameLayout
                val frameLayout = view!!.findViewById<FrameLayout>(imageData.frameLayoutId)

                // The ImageView is added inside the existing frame, so the thumbnail keeps the
                // grid position its placeholder held.
                getThumbnailAndAddToLayout(imageData.imageName, frameLayout)
            } else { // image download was not successful
                Toast.makeText(requireActivity(), R.string.downloading_image_failed, Toast.LENGTH_LONG).show()
            }
        }
    }
}
