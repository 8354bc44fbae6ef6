/*
 * Runs a full-screen still camera on the legacy android.hardware.Camera API, with zooming,
 * tap-to-focus, and flash and white-balance choices, and hands one JPEG file name back to the
 * calling activity. The camera is opened in onResume or surfaceCreated, configured once in
 * surfaceChanged (preview and picture size, flash, white balance, display rotation) and released
 * in onPause or surfaceDestroyed. The flags cameraConfigured and safeTakePicture gate preview and
 * capture across these callbacks. A capture goes from the shutter button, the volume-up key or
 * autofocus completion through takePicture to mPicture, which sets the result and calls savePhoto.
 * savePhoto rewrites the image with selected camera EXIF tags plus position, road text,
 * orientation, device and compass heading, then finishes the activity, while flash and white
 * balance choices persist in default shared preferences.
 */
package no.qualebex.collectorpro.ui.datafields.subactivities.camera;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.qualebex.collectorpro.R;
import no.qualebex.collectorpro.domain.logging.LogUtility;
import no.qualebex.collectorpro.domain.model.roaddb.SqliteRoadDatabase;
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth;
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig;
import no.qualebex.collectorpro.domain.roadlocation.FetchRoadLocation;
import no.qualebex.collectorpro.domain.utilities.FileUtility;
import no.qualebex.collectorpro.ui.dialogs.CameraOptionsDialogFragment;
import no.qualebex.collectorpro.domain.datasync.nvdb.RoadDbDownloaderService;

/**
 * Reports back through setResult in one of three ways: RESULT_OK with type 6, dfId and
 * photoFileName after a capture; RESULT_FIRST_USER with registrationId on back; or RESULT_CANCELED
 * when saving leaves the final file missing or empty.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback, CameraOptionsDialogFragment.OnCameraOptionsDialogFragmentInteractionListener, SensorEventListener {


    private static final String TAG = "CameraActivity";
    /**
     * The SELECTED_* keys store the view id chosen in the options dialog. The other two keys store
     * the Camera.Parameters string that surfaceChanged applies and showSettingsIcons draws.
     */
    private static final String SELECTED_FLASH_PREFERENCE_KEY = "selected_flash";
    private static final String SELECTED_WHITEBALANCE_PREFERENCE_KEY = "selected_whitebalance";
    private static final String FLASH_PARAMETER_PREFERENCE_KEY = "flash";
    private static final String WHITEBALANCE_PARAMETER_PREFERENCE_KEY = "whitebalance";
    private String registrationId;
    private int dfId;
    /**
     * Sensor orientation of the last back-facing camera seen by printCameraInfo. It stays 0 if
     * none is found, and 0 triggers the extra 90 degree shift in setCameraOrientation.
     */
    private int cameraMount;
    /**
     * Cleared on each onResume so the next surfaceChanged chooses sizes and applies flash and
     * white balance again. It also gates startPreview and stopPreview.
     */
    private boolean cameraConfigured;
    /**
     * Rotation passed to setDisplayOrientation, always 0, 90, 180 or 270. savePhoto maps the same
     * value to the EXIF orientation tag.
     */
    private int degrees;
    private Camera cam;
    private SurfaceView surfView;
    private Button takePic_btn;
    private boolean isInPreviewMode;
    private String photoFileName;
    private String photoFileNameTemp;
    private MyLocationProvider locationProvider;
    private int pref_picSize;
    private ProgressDialog progressDialog;
    private boolean isZoomSupport;
    private int currentZoomLevel;
    /**
     * Number of steps the zoom buttons move through. intZoomArray lowers it to maxZoomIndex when
     * the camera offers fewer zoom indices.
     */
    private int maxZoomLevel = 5;
    private int maxZoomIndex;
    /**
     * Camera zoom index for each button step, running from 0 at step 0 to maxZoomIndex at step
     * maxZoomLevel.
     */
    private int zoomLevels[];
    private boolean isSmoothZoomSupport;
    private SharedPreferences settings;
    /**
     * These are static, so every instance shares them and each new configuration overwrites them.
     */
    private static Camera.Size bestPictureSize;
    private static Camera.Size bestPreviewSize;
    /**
     * True only while a capture may start. It is set once the preview runs in surfaceChanged and
     * after each picture callback, and cleared by takePicture so a repeated press cannot start a
     * second capture.
     */
    private boolean safeTakePicture = false;
    private Auth auth;
    private FetchRoadLocation roadLocation;
    private String camType;
    private boolean independentGps = false;
    private ImageButton cameraFlash_btn;
    private ImageButton cameraWb_btn;
    private ImageButton zoomIn_btn;
    private ImageButton zoomOut_btn;
    /**
     * Set while a tap-to-focus request runs, so further taps are ignored until myAutoFocusHandler
     * clears it.
     */
    private boolean isFocusing = false;
    /**
     * Finger spacing in pixels at the previous pinch event, which handleZoom compares with the
     * next one.
     */
    private float mDist;
    private SensorManager sensorManager;
    /**
     * Latest sensor values copied in onSensorChanged. The two flags below tell savePhoto whether
     * both arrays hold real readings before a heading is computed.
     */
    private final float[] accelerometerReading = new float[3];
    private final float[] magnetometerReading = new float[3];
    private final float[] rotationMatrix = new float[9];
    private final float[] orientationAngles = new float[3];
    private boolean hasReceivedAccelerometerReading = false;
    private boolean hasReceivedMagnetometerReading = false;
    /**
     * View id of the last chosen dialog item, passed back to the dialog as the preselected entry.
     */
    private int selectedFlash = 0;
    private int selectedWhitebalance = 0;
    private NvdbDownloadStatusChangedReceiver nvdbDownloadStatusChangedReceiver = null;

    /**
     * Shared autofocus callback that only logs and clears isFocusing. Tap-to-focus uses it
     * directly; the shutter path wraps it and then captures.
     */
    private Camera.AutoFocusCallback myAutoFocusHandler = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            LogUtility.i(TAG, "onAutoFocus() >> Got the autofocus lock, success: " + success);
            isFocusing = false;
        }

    };

    /**
     * Moves the camera to an absolute zoom index, smoothly when supported and otherwise through
     * Camera.Parameters. An index the camera rejects with IllegalArgumentException is only logged.
     */
    private void setZoomLevel(int newZoomIndex) {
        try {
            LogUtility.i(TAG, "set zoom level: " + currentZoomLevel + ", newZoomIndex: " + newZoomIndex);
            if (isSmoothZoomSupport) {
                cam.startSmoothZoom(newZoomIndex);
            } else {
                setZoomLevelPara(newZoomIndex);
            }
        } catch (IllegalArgumentException ex) {
            LogUtility.e(TAG, "specified an invalid zoom index: " + newZoomIndex + ", maxZoomIndex: " + maxZoomIndex);
        }
    }

    /**
     * Steps currentZoomLevel by one, clamped to 0..maxZoomLevel, and maps the step through
     * zoomLevels to a camera index. Example: at step 5 of 5 a zoom-in stays at step 5, finds the
     * index unchanged and only re-enables the buttons.
     */
    private void doZooming(boolean isZoomIn) {
        if (supportsZooming()) {
            LogUtility.i(TAG, "currentZoomLevel: " + currentZoomLevel + ", isZoomIn: " + isZoomIn);
            if (isZoomIn) {
                if (currentZoomLevel < maxZoomLevel) {
                    currentZoomLevel++;
                }
            } else {
                if (currentZoomLevel > 0) {
                    currentZoomLevel--;
                }
            }

            // Example with zoomLevels {0, 20, 40, 60, 80, 99}: moving from step 2 to step 3
            // requests camera index 60.
            int zoomIndex = zoomLevels[currentZoomLevel];
            if (zoomIndex != cam.getParameters().getZoom()) {
                setZoomLevel(zoomIndex);
            } else if (isSmoothZoomSupport) {
                // With smooth zoom the tapped button's listener was removed before this call. An
                // unchanged index produces no zoom-change event to restore it, so both listeners
                // are restored here.
                zoomIn_btn.setOnClickListener(zoomInListener);
                zoomOut_btn.setOnClickListener(zoomOutListener);
            }

        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.zooming_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * During a smooth zoom the listener is removed so new taps are blocked until onZoomChange
     * reports that the zoom has stopped.
     */
    private OnClickListener zoomOutListener = new OnClickListener() {
        public void onClick(View v) {

            if (isSmoothZoomSupport) {
                zoomOut_btn.setOnClickListener(null);
            }
            doZooming(false);
        }
    };

    private OnClickListener zoomInListener = new OnClickListener() {
        public void onClick(View v) {
            if (isSmoothZoomSupport) {
                zoomIn_btn.setOnClickListener(null);
            }
            doZooming(true);
        }
    };


    /**
     * Receives the JPEG bytes requested by takePicture. Quick registration gets a centred
     * confirmation toast, because savePhoto shows no progress dialog in that mode.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            LogUtility.i(TAG, "picture captured, callback to onPictureTaken()");

            if (camType.contains("quickRegistration")) {
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.toast_layout, findViewById(R.id.toast_layout_root));
                TextView text = layout.findViewById(R.id.text);
                text.setText(R.string.registration_saved);
                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();
            }

            // The result is set before saving starts and is replaced if saving fails. savePhoto
            // finishes the activity whether or not the file was written.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("type", 6);
            bundle.putInt("dfId", dfId);
            bundle.putString("photoFileName", photoFileName);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            savePhoto(data);
            safeTakePicture = true;
        }
    };

    /**
     * Builds the UI and reads the launch extras. The camera itself is opened later, in onResume or
     * surfaceCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cameralayout);

        LogUtility.i(TAG, "onCreate()");

        auth = new Auth(this);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // Keeps the screen on while the viewfinder is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        surfView = findViewById(R.id.surfaceView1);
        SurfaceHolder surfHolder = surfView.getHolder();
        surfHolder.addCallback(this);
        // SURFACE_TYPE_PUSH_BUFFERS is the legacy surface type camera preview needs on old
        // platform versions; newer versions ignore it.
        surfHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The control overlay is added on top of the preview layout, and both fill the window.
        addContentView(LayoutInflater.from(getBaseContext()).inflate(R.layout.cameracontrollersoverlay, null), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));


        takePic_btn = findViewById(R.id.camera_takepic);

        takePic_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // In the autofocus branch the picture is taken once autofocus completes. Quick
                // registration always captures directly.
                if (supportsAutoFocus() && myAutoFocusHandler != null && !camType.contains("quickRegistration")) {
                    // The focus result is not checked: the picture is taken whether or not
                    // focusing succeeded.
                    cam.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            myAutoFocusHandler.onAutoFocus(success, camera);
                            takePicture();
                        }
                    });
                } else {
                    takePicture();
                }
            }
        });

        ImageButton backButton = findViewById(R.id.camera_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        zoomOut_btn = findViewById(R.id.zoom_out);
        zoomIn_btn = findViewById(R.id.zoom_in);

        zoomOut_btn.setOnClickListener(zoomOutListener);
        zoomIn_btn.setOnClickListener(zoomInListener);

        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Restores the last dialog selections; 0 means nothing has been chosen yet.
        selectedFlash = settings.getInt(SELECTED_FLASH_PREFERENCE_KEY, 0);
        selectedWhitebalance = settings.getInt(SELECTED_WHITEBALANCE_PREFERENCE_KEY, 0);


        cameraFlash_btn = findViewById(R.id.camera_flash);
        cameraFlash_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putSerializable("ARGUMENT_CAMERA_OPTIONS_TYPE", CameraOptionTypeEnum.FLASH);
                args.putInt("ARGUMENT_SELECTED_ITEM", selectedFlash);
                CameraOptionsDialogFragment cameraOptionsDialogFragment = new CameraOptionsDialogFragment();
                cameraOptionsDialogFragment.setArguments(args);
                cameraOptionsDialogFragment.show(getSupportFragmentManager(), "Camera Flash Dialog Fragment");
            }
        });

        cameraWb_btn = findViewById(R.id.camera_whitebalance);
        cameraWb_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putSerializable("ARGUMENT_CAMERA_OPTIONS_TYPE", CameraOptionTypeEnum.WHITEBALANCE);
                args.putInt("ARGUMENT_SELECTED_ITEM", selectedWhitebalance);
                CameraOptionsDialogFragment cameraOptionsDialogFragment = new CameraOptionsDialogFragment();
                cameraOptionsDialogFragment.setArguments(args);
                cameraOptionsDialogFragment.show(getSupportFragmentManager(), "Camera Whitebalance Dialog Fragment");
            }
        });

        // registrationId names the photo folder and files, and dfId is echoed back in the result.
        // A camType containing quickRegistration changes toast, focus and progress behaviour, and
        // isIndependentGps makes savePhoto warn when no location is known.
        Bundle bundle = getIntent().getExtras();
        registrationId = bundle.getString("registrationId");
        dfId = bundle.getInt("dfId");
        camType = bundle.getString("camType");
        independentGps = bundle.getBoolean("isIndependentGps");

        // Created here and stopped only in onDestroy, so it runs for the whole life of the
        // activity, unlike road location and sensors.
        locationProvider = new MyLocationProvider(this);

        // Both names use the same Date, so the temporary and final files share one timestamp:
        // <registrationId>_<yyyyMMddHHmmss>.jpg and the same stem ending in -temp.jpg.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        photoFileName = registrationId + "_" + sdf.format(date) + ".jpg";
        photoFileNameTemp = registrationId + "_" + sdf.format(date) + "-temp.jpg";

        // The resolution preference is stored as a string. Values 1, 2 and 3 select the largest,
        // middle and smallest size in getBestSavingPictureSize, default 2; a non-numeric value
        // makes parseInt throw NumberFormatException.
        pref_picSize = Integer.parseInt(settings.getString("pref_camera_resolution", "2"));
        LogUtility.i(TAG, "Reg id: " + registrationId + " ,Cam type: " + camType + ", image resolution: " + pref_picSize);

        showSettingsIcons();
    }

    /**
     * Creates a FetchRoadLocation only when Auth reports the road map enabled, and binds it to the
     * road_details view when it can fetch. Otherwise roadLocation keeps its current value, which
     * is null after unregisterRoadLocation.
     */
    private void registerRoadLocation() {

        if (auth.isRoadMapEnable()) {
            roadLocation = new FetchRoadLocation(this);
            if (roadLocation.canFetchRoadLocation()) {
                TextView tvRoadLocation = findViewById(R.id.road_details);
                roadLocation.showInTextBox(tvRoadLocation, true);
            }
        }
    }

    /**
     * Stops updates and drops the instance, so the download receiver sees road location as
     * inactive.
     */
    private void unregisterRoadLocation() {
        if (roadLocation != null) {
            roadLocation.unRegisterLocationUpdate();
            roadLocation = null;
        }
    }

    /**
     * Volume up calls takePicture directly, so it never runs the autofocus step the shutter button
     * may use.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume up acts as a shutter. Other keys go to the default handling.
        if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            takePicture();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Two or more fingers pinch-zoom, and a single finger lifting starts tap-to-focus. Returns
     * false before the camera is open or after it is released.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (cam == null) {
            return false;
        }

        Camera.Parameters param = cam.getParameters();

        if (event.getPointerCount() > 1) {
            // Multi touch
            if (event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
                // Records the starting spacing when another finger lands, so the first move has a
                // reference to compare against.
                mDist = getFingerSpacing(event);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE && param.isZoomSupported()) {
                handleZoom(event, param);
            }
        } else {
            // Single touch
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (!isFocusing) {
                    handleFocus(event);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Changes the zoom by exactly one index per move event, in the direction the spacing changed,
     * clamped to 0..getMaxZoom; it bypasses the button steps and currentZoomLevel. Example:
     * spacing grows from 200 to 215 px at zoom 10 of 30, so zoom becomes 11 and 215 becomes the
     * new reference.
     */
    private void handleZoom(MotionEvent event, Camera.Parameters param) {
        int maxZoom = param.getMaxZoom();
        int currentZoom = param.getZoom();
        float newDist = getFingerSpacing(event);
        if (newDist > mDist) {
            //zoom in
            if (currentZoom < maxZoom)
                currentZoom++;
        } else if (newDist < mDist) {
            //zoom out
            if (currentZoom > 0)
                currentZoom--;
        }
        mDist = newDist;
        param.setZoom(currentZoom);
        cam.setParameters(param);
    }

    /**
     * Builds a rectangle the size of the touch contact, centred on the touch point, in view
     * pixels. Example: a tap at (540, 960) with major 40 and minor 30 gives (520, 945, 560, 975).
     */
    private void handleFocus(MotionEvent event) {
        isFocusing = true;

        float x = event.getX();
        float y = event.getY();
        float touchMajor = event.getTouchMajor();
        float touchMinor = event.getTouchMinor();

        Rect touchRect = new Rect(
                (int) (x - touchMajor / 2),
                (int) (y - touchMinor / 2),
                (int) (x + touchMajor / 2),
                (int) (y + touchMinor / 2));

        TouchFocusAreaRect(touchRect);
    }


    /**
     * Converts a view-pixel rectangle to the camera's focus coordinates, where -1000..1000 spans
     * the whole preview on each axis, then starts autofocus on that area.
     */
    private void TouchFocusAreaRect(final Rect touchFocusRect) {
        Camera.Parameters param = cam.getParameters();

        if (param.getMaxNumFocusAreas() == 0) {
            return;
        }
        Rect targetFocusRect = new Rect();
        // Integer arithmetic on a 1080 x 1920 view: left 520 maps to 520*2000/1080 - 1000 = -38,
        // and top 945 maps to 945*2000/1920 - 1000 = -16.
        targetFocusRect.set((touchFocusRect.left * 2000 / surfView.getWidth()) - 1000, (touchFocusRect.top * 2000 / surfView.getHeight()) - 1000,
                (touchFocusRect.right * 2000 / surfView.getWidth()) - 1000, (touchFocusRect.bottom * 2000 / surfView.getHeight()) - 1000);
        // Clips the area to the valid range, so a tap near an edge cannot produce coordinates
        // beyond plus or minus 1000.
        targetFocusRect.intersect(-1000, -1000, 1000, 1000);

        List<Camera.Area> focusList = new ArrayList<Camera.Area>();
        // 1000 is the highest weight a focus area may have.
        Camera.Area focusArea = new Camera.Area(targetFocusRect, 1000);
        focusList.add(focusArea);

        param.setFocusAreas(focusList);

        // A parameter set the camera rejects is only logged, and autofocus still runs.
        try {
            cam.setParameters(param);
        } catch (Exception e) {
            LogUtility.e(TAG, e);
        }

        cam.autoFocus(myAutoFocusHandler);
    }

    /**
     * Euclidean distance between the first two pointers.
     */
    private float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Returns RESULT_FIRST_USER carrying the registration id rather than a file name, which lets
     * the caller tell a cancelled capture from a saved one.
     */
    @Override
    public void onBackPressed() {
        LogUtility.i(TAG, "back pressed");

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 6);
        bundle.putString("registrationId", registrationId);
        intent.putExtras(bundle);
        setResult(RESULT_FIRST_USER, intent);

        finish();
    }

    /**
     * Draws the flash and white-balance buttons from the stored parameter strings, default auto.
     * An unrecognised string leaves the icon as it is and resets the matching selection to 0.
     */
    private void showSettingsIcons() {
        String flashParameter = settings.getString(FLASH_PARAMETER_PREFERENCE_KEY, "auto");
        String whitebalanceParameter = settings.getString(WHITEBALANCE_PARAMETER_PREFERENCE_KEY, "auto");

        if ("auto".equals(flashParameter)) {
            cameraFlash_btn.setImageResource(R.drawable.flash_auto);
        } else if ("on".equals(flashParameter)) {
            cameraFlash_btn.setImageResource(R.drawable.flash_on);
        } else if ("off".equals(flashParameter)) {
            cameraFlash_btn.setImageResource(R.drawable.flash_off);
        } else {
            selectedFlash = 0;
        }

        if ("auto".equals(whitebalanceParameter)) {
            cameraWb_btn.setImageResource(R.drawable.whitebalance_auto);
        } else if ("daylight".equals(whitebalanceParameter)) {
            cameraWb_btn.setImageResource(R.drawable.whitebalance_daylight);
        } else if ("fluorescent".equals(whitebalanceParameter)) {
            cameraWb_btn.setImageResource(R.drawable.whitebalance_fluorescent);
        } else if ("incandescent".equals(whitebalanceParameter)) {
            cameraWb_btn.setImageResource(R.drawable.whitebalance_incandescent);
        } else {
            selectedWhitebalance = 0;
        }

    }

    /**
     * Besides logging the camera count, this stores the sensor orientation of the back camera into
     * cameraMount; with several back cameras the last one wins.
     */
    private void printCameraInfo() {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        LogUtility.i(TAG, "printCameraInfo() >> Number of cameras available: " + numberOfCameras);

        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraMount = cameraInfo.orientation;
            }
        }
    }

    /**
     * The camera is opened and its zoom support read before the smooth-zoom listener is set.
     * Clearing cameraConfigured makes the startPreview call below a no-op until surfaceChanged has
     * configured the camera. Any exception in that block shows a hardware error and finishes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerRoadLocation();

        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // A heading needs both sensors; without either one, savePhoto skips the image direction
        // tags.
        if (accelerometer != null && magnetometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
        } else {
            LogUtility.w(TAG, "Magnetometer or accelerometer not available");
        }

        try {
            if (cam == null) {
                cam = Camera.open();
                LogUtility.i(TAG, "onResume() >> photo_camera: opened");
            }
            cameraConfigured = false;
            setZoomingSupport();
            if (isSmoothZoomSupport) {
                // Re-enables the zoom buttons once a smooth zoom reaches its target, since the
                // tapped button's listener was removed when the zoom started.
                cam.setZoomChangeListener(new Camera.OnZoomChangeListener() {

                    @Override
                    public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
                        LogUtility.i(TAG, "Zooming stopped: " + stopped);
                        if (stopped) {
                            zoomIn_btn.setOnClickListener(zoomInListener);
                            zoomOut_btn.setOnClickListener(zoomOutListener);
                        }
                    }
                });
            }
            printCameraInfo();
            startPreview();
        } catch (Exception e) {
            LogUtility.e(TAG, "photo_camera: opening failed");
            Toast.makeText(this, getString(R.string.hardware_error), Toast.LENGTH_LONG).show();
            finish();
        }

        // Registered on every resume and unregistered in onPause, so download status broadcasts
        // are handled only while the screen is in front.
        nvdbDownloadStatusChangedReceiver = new NvdbDownloadStatusChangedReceiver();
        IntentFilter filter = new IntentFilter(RoadDbDownloaderService.ACTION_NVDB_DOWNLOAD_STATUS_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(nvdbDownloadStatusChangedReceiver, filter);
    }

    /**
     * Handles road database download status broadcasts by tearing down and recreating
     * roadLocation. The database file check and the roadMapDbV2Ready value are read only for
     * logging.
     */
    class NvdbDownloadStatusChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(RoadDbDownloaderService.ACTION_NVDB_DOWNLOAD_STATUS_CHANGED)) {
                File dbFile = new File(SqliteRoadDatabase.getDbFileName(context));
                int dbDownloadStatus = new RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_PERSIST).getInt("roadMapDbV2Ready", 0);

                // Null means road location was not enabled in registerRoadLocation, so nothing is
                // re-registered.
                if (roadLocation == null) {
                    LogUtility.i(TAG, "Received method called for NvdbDownloadStatusChangedReceiver but road location is null. DB exists?: " + dbFile.exists() + ", road db download status: " + dbDownloadStatus);
                } else {
                    LogUtility.i(TAG, "Received method called for NvdbDownloadStatusChangedReceiver, re-registering road location. DB exists?: " + dbFile.exists() + ", road db download status: " + dbDownloadStatus);
                    unregisterRoadLocation();
                    registerRoadLocation();
                }
            }
        }
    }

    /**
     * Reads zoom capabilities from the open camera, building zoomLevels only when supportsZooming
     * holds. doZooming checks the same condition before using the array.
     */
    private void setZoomingSupport() {
        Camera.Parameters params = cam.getParameters();
        isZoomSupport = params.isZoomSupported();
        isSmoothZoomSupport = params.isSmoothZoomSupported();
        maxZoomIndex = params.getMaxZoom();
        LogUtility.i(TAG, "set zoom supports: " + isZoomSupport + ", smooth zoom supports: " + isSmoothZoomSupport + ", max zoom level: " + maxZoomIndex);
        if (supportsZooming()) {
            intZoomArray();
        }
    }

    /**
     * Spreads maxZoomLevel button steps over camera indices 0..maxZoomIndex, giving the first
     * remainder steps one extra index so the last step lands exactly on maxZoomIndex. Example:
     * maxZoomIndex 99 with 5 steps gives interval 19 and remainder 4, so the levels are {0, 20,
     * 40, 60, 80, 99}.
     */
    private void intZoomArray() {
        if (maxZoomIndex > maxZoomLevel) {
            zoomLevels = new int[maxZoomLevel + 1];
            int intvl = maxZoomIndex / maxZoomLevel;
            int remainder = maxZoomIndex % maxZoomLevel;
            for (int i = 1; i <= maxZoomLevel; i++) {
                if (remainder > 0) {
                    zoomLevels[i] = zoomLevels[i - 1] + intvl + 1;
                    remainder--;
                } else {
                    zoomLevels[i] = zoomLevels[i - 1] + intvl;
                }
            }
        } else {
            // With few indices each button step is one camera index, e.g. maxZoomIndex 3 gives {0,
            // 1, 2, 3}. maxZoomLevel is lowered to match and is never raised again during this
            // activity.
            maxZoomLevel = maxZoomIndex;
            zoomLevels = new int[maxZoomIndex + 1];
            for (int i = 1; i <= maxZoomIndex; i++) {
                zoomLevels[i] = i;
            }
        }
    }

    /**
     * Starts the preview only after surfaceChanged has configured the camera. isInPreviewMode
     * tells later callbacks that stopPreview is needed.
     */
    private void startPreview() {
        LogUtility.i(TAG, "startPreview()");
        if (cameraConfigured && cam != null) {
            LogUtility.i(TAG, "start HARDWARE");
            Camera.Parameters params = cam.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            cam.startPreview();
            isInPreviewMode = true;
        }
    }

    /**
     * Opens the camera if onResume has not already done so. A failure shows the hardware error
     * toast and finishes.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        try {
            if (cam == null) {
                cam = Camera.open();
                LogUtility.i(TAG, "surfaceCreated() >> photo_camera: opened");
            }
        } catch (Exception e) {
            LogUtility.e(TAG, "surfaceCreated() >> photo_camera: opening failed");
            Toast.makeText(this, getString(R.string.hardware_error), Toast.LENGTH_LONG).show();
            finish();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Width over height as a double, or 0 when the height is 0, which callers treat as no usable
     * ratio. Example: 1920 x 1080 gives 1.777...
     */
    private double getRatio(int width, int height) {
        if (height != 0) {
            return ((double) width) / ((double) height);
        } else {
            return 0;
        }
    }

    /**
     * Runs after each surface size or format change. The preview is stopped first because the
     * camera API does not allow changing the preview size while it runs. Configuration happens
     * only while cameraConfigured is false; then the preview is attached to this surface,
     * restarted, and capture is enabled.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtility.i(TAG, "surfaceChanged()");

        if (cam != null) {
            if (isInPreviewMode) {
                stopPreview();
            }
            try {
                if (!cameraConfigured) {
                    storeBestSize();

                    // If either size could not be chosen, the camera keeps its defaults and
                    // cameraConfigured stays false. startPreview then does nothing, and the next
                    // surfaceChanged tries again.
                    if (bestPreviewSize != null && bestPictureSize != null) {
                        Camera.Parameters params = cam.getParameters();
                        params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
                        params.setPictureSize(bestPictureSize.width, bestPictureSize.height);
                        params.setPictureFormat(ImageFormat.JPEG);

                        // The stored flash string is applied only on devices that report a camera
                        // flash.
                        if (isFlashAvailable()) {
                            String flashParameter = settings.getString(FLASH_PARAMETER_PREFERENCE_KEY, "auto");
                            params.setFlashMode(flashParameter);
                        }

                        cam.setParameters(params);

                        // White balance is applied in a second setParameters call inside its own
                        // try. A value the camera rejects is only logged, and the sizes and flash
                        // already applied stay in effect.
                        try {
                            String whitebalanceParameter = settings.getString(WHITEBALANCE_PARAMETER_PREFERENCE_KEY, "auto");
                            params.setWhiteBalance(whitebalanceParameter);
                            cam.setParameters(params);
                        } catch (Exception ex) {
                            LogUtility.e(TAG, ex);
                        }

                        cameraConfigured = true;
                    }
                    setCameraOrientation();
                    setCalculatedScreenSize();
                }

                cam.setPreviewDisplay(holder);
                startPreview();
                // Capture becomes possible only from here, once the preview is running on the
                // surface.
                safeTakePicture = true;
            } catch (IOException e) {
                LogUtility.e(TAG, "Error Occured  : " + e.getMessage());
            }
        }
    }

    /**
     * Asks the package manager for the feature name given here. When it returns false, the shutter
     * button calls takePicture without autofocus.
     */
    private boolean supportsAutoFocus() {
        boolean supports = getPackageManager().hasSystemFeature("android.hardware.photo_camera.autofocus");
        LogUtility.i(TAG, "supportsAutoFocus() >> supports AUTO-FOCUS: " + supports);
        return supports;
    }

    /**
     * Maps display rotation to a preview rotation that assumes a sensor mounted at 90 degrees,
     * then shifts by -90 when cameraMount is 0. Example with cameraMount 0: ROTATION_90 gives 0,
     * then (0 - 90) % 360 is -90 in Java, which becomes 270.
     */
    private void setCameraOrientation() {
        int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 90;
                break;
            case Surface.ROTATION_90:
                degrees = 0;
                break;
            case Surface.ROTATION_180:
                degrees = 270;
                break;
            default:
                degrees = 180;
                break;
        }

        if (cameraMount == 0) {
            // back camera mounted without rotation
            int result = (degrees - 90) % 360;
            degrees = (result >= 0) ? result : 270; //remove negative values, ex: -90 degree --> 270 degrees
        }
        cam.setDisplayOrientation(degrees);
    }

    /**
     * Enlarges one side of the screen size so it matches the preview aspect ratio, working in
     * landscape terms. Example: a 1080 x 2340 portrait screen becomes 2340 x 1080. With a 1920 x
     * 1080 preview the height-based width is 1920, below 2340, so the height becomes 2340 /
     * 1.777... = 1316, and swapping back gives 1316 x 2340.
     */
    private void setCalculatedScreenSize() {
        LogUtility.i(TAG, "setCalculatedScreenSize()");
        int curWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        int curHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        LogUtility.i(TAG, "screen, curWidth: " + curWidth + " : curHeight : " + curHeight);

        boolean isPortrait = curWidth < curHeight;

        //keep width always larger than height
        if (isPortrait) {
            int tmp = curWidth;
            curWidth = curHeight;
            curHeight = tmp;
        }

        double ratio = getRatio(bestPreviewSize.width, bestPreviewSize.height);

        // A ratio of 0, from a zero preview height, leaves the screen size unchanged.
        if (ratio > 0) {
            int tmpCurWidth = (int) (curHeight * ratio);
            int tmpCurHeight = (int) (curWidth / ratio);

            if (tmpCurWidth >= curWidth) {
                curWidth = tmpCurWidth;
            } else {
                curHeight = tmpCurHeight;
            }
        }

        //return the value as original
        if (isPortrait) {
            int tmp = curWidth;
            curWidth = curHeight;
            curHeight = tmp;
        }

        surfView.getHolder().getSurfaceFrame().set(new Rect(0, 0, curWidth, curHeight));
    }

    /**
     * Mirrors startPreview: it does nothing before configuration or after release.
     */
    private void stopPreview() {
        LogUtility.i(TAG, "stopPreview()");
        if (cameraConfigured && cam != null) {
            cam.stopPreview();
            isInPreviewMode = false;
        }
    }

    /**
     * Releases everything acquired in onResume. cam is nulled in the finally block even if release
     * throws, so the next onResume or surfaceCreated opens a fresh camera.
     */
    @Override
    protected void onPause() {

        LogUtility.i(TAG, "onPause()");
        unregisterRoadLocation();
        sensorManager.unregisterListener(this);

        // Dismissed here so a dialog left over from saving does not outlive the window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (isInPreviewMode) {
            stopPreview();
        }

        try {
            cam.release();
            LogUtility.i(TAG, "photo_camera: released");
        } catch (Exception e) {
            LogUtility.e(TAG, "photo_camera: releasing failed");
        } finally {
            cam = null;
            super.onPause();
        }

        if (nvdbDownloadStatusChangedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(nvdbDownloadStatusChangedReceiver);
            nvdbDownloadStatusChangedReceiver = null;
        }
    }

    /**
     * Stops the location provider created in onCreate and drops the reference.
     */
    @Override
    protected void onDestroy() {
        if (locationProvider != null) {
            locationProvider.stop();
            locationProvider = null;
        }
        super.onDestroy();
    }

    /**
     * Releases the camera when the surface goes away. If onPause has already released it, cam is
     * null and nothing happens.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtility.i(TAG, "surfaceDestroyed()");
        if (cam != null) {
            stopPreview();
            try {
                cam.release();
                LogUtility.i(TAG, "photo_camera: released");
            } catch (Exception e) {
                LogUtility.e(TAG, "photo_camera: releasing failed");
            } finally {
                cam = null;
                super.onPause();
            }
        }
    }

    /**
     * The preview size must be chosen first, because the picture size is matched to its aspect
     * ratio.
     */
    private void storeBestSize() {
        bestPreviewSize = getBestSupportPreviewSize();
        bestPictureSize = getBestSavingPictureSize();
    }

    /**
     * Picks the widest supported preview size; on equal widths the first listed wins, and an empty
     * list gives null.
     */
    private Camera.Size getBestSupportPreviewSize() {
        List<Camera.Size> sizes = cam.getParameters().getSupportedPreviewSizes();

        Camera.Size best = null;
        for (Camera.Size currentSize : sizes) {
            if (best == null) {
                best = currentSize;
            }
            if (best.width < currentSize.width) {
                best = currentSize;
            }
        }
        return best;
    }

    /**
     * Keeps picture sizes with exactly the preview's aspect ratio and a width of at most 2048,
     * then picks one by pref_picSize. Comparing first and last widths handles lists sorted either
     * way. Example with candidate widths 2048, 1600, 1280: 1 picks 2048, 2 picks index 1 (1600), 3
     * picks 1280; any other value returns null.
     */
    private Camera.Size getBestSavingPictureSize() {
        List<Camera.Size> sizes = cam.getParameters().getSupportedPictureSizes();
        List<Camera.Size> candidateSizes = new ArrayList<Camera.Size>();
        double previewRatio = getRatio(bestPreviewSize.width, bestPreviewSize.height);

        //find all the pictures that has same picture ratio as preview ratio
        for (Camera.Size currentSize : sizes) {
            // Ratios are compared as exact doubles. 1920x1080 and 1280x720 both divide to the same
            // correctly rounded 16/9 value and match, but sizes that are only close do not.
            if (previewRatio == getRatio(currentSize.width, currentSize.height)) {
                //limit the maximum width to 2048
                if (currentSize.width <= 2048) {
                    candidateSizes.add(currentSize);
                }
            }
        }

        Camera.Size ret = null;
        if (candidateSizes.size() != 0) {
            switch (pref_picSize) {
                case 1:
                    if (candidateSizes.get(0).width > candidateSizes.get(candidateSizes.size() - 1).width) {
                        ret = candidateSizes.get(0);
                    } else {
                        //get the largest picture size
                        ret = candidateSizes.get(candidateSizes.size() - 1);
                    }
                    break;
                case 2:
                    ret = candidateSizes.get(candidateSizes.size() / 2);
                    break;
                case 3:
                    if (candidateSizes.get(0).width > candidateSizes.get(candidateSizes.size() - 1).width) {
                        ret = candidateSizes.get(candidateSizes.size() - 1);
                    } else {
                        //get the smallest picture size
                        ret = candidateSizes.get(0);
                    }
                    break;
            }
        } else {
            //if there are no candidate sizes, choose among all supported picture sizes
            int totalSize = sizes.size();
            // In this fallback the 2048 width limit does not apply, so option 1 can pick the
            // largest size the camera lists.
            switch (pref_picSize) {
                case 1:
                    if (sizes.get(0).width > sizes.get(totalSize - 1).width) {
                        ret = sizes.get(0);
                    } else {
                        //get the largest picture size
                        ret = sizes.get(totalSize - 1);
                    }
                    break;
                case 2:
                    ret = sizes.get(totalSize / 2);
                    break;
                case 3:
                    if (sizes.get(0).width > sizes.get(totalSize - 1).width) {
                        ret = sizes.get(totalSize - 1);
                    } else {
                        //get the smallest picture size
                        ret = sizes.get(0);
                    }
                    break;
            }
        }

        return ret;
    }

    private Boolean isFlashAvailable() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Runs only while safeTakePicture is set. The flag and the shutter listener are cleared before
     * the capture completes, so another press cannot start a second capture.
     */
    private void takePicture() {
        LogUtility.i(TAG, "takePicture() called.");
        if (safeTakePicture) {
            LogUtility.i(TAG, "taking the picture.");
            takePic_btn.setOnClickListener(null);
            cam.takePicture(null, null, mPicture);
            safeTakePicture = false;

        }
    }

    /**
     * Zooming needs either zoom mode and at least one index above 0.
     */
    private boolean supportsZooming() {
        return (isZoomSupport || isSmoothZoomSupport) && maxZoomIndex > 0;
    }

    /**
     * Zoom path for cameras without smooth zoom; the new index applies at once.
     */
    private void setZoomLevelPara(int level) {
        LogUtility.i(TAG, "setZoomLevelPara() level: " + level);
        Camera.Parameters param = cam.getParameters();
        param.setZoom(level);
        cam.setParameters(param);
    }

    /**
     * Writes the final JPEG into a subfolder named by registrationId under the app's external
     * Pictures folder, then always dismisses the progress dialog and finishes the activity.
     * Returns true when every step succeeded and false when any step threw. On failure, the
     * RESULT_OK set by mPicture is replaced by RESULT_CANCELED only if the final file is missing
     * or empty.
     */
    private boolean savePhoto(byte[] data) {

        // Quick registration skips the blocking progress dialog; mPicture shows its own toast
        // instead.
        if (!camType.contains("quickRegistration")) {
            progressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.saving_image));
        }

        File bfile = new File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/"
                + registrationId + "/");
        if (!bfile.exists()) {
            bfile.mkdirs();
        }

        String bpath = bfile.getPath() + File.separator + photoFileName;
        String bpathTemp = bfile.getPath() + File.separator + photoFileNameTemp;
        LogUtility.i(TAG, "savePhoto >> saving file: " + bpath);
        File bitFileTemp = new File(bpathTemp);

        try {
            Exception imageSavingError = null;
            try {
                // The unchanged camera bytes go to a temporary file first, so ExifInterface can
                // read the camera's own tags, which the Bitmap decoded below does not carry.
                saveUncompressedPicture(bitFileTemp, data);

                ExifInterface uncompressedImageExif = new ExifInterface(bitFileTemp.getAbsolutePath());
                String focalLength = uncompressedImageExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
                String focalLengthIn35mmFilm = uncompressedImageExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM);
                String apertureValue = uncompressedImageExif.getAttribute(ExifInterface.TAG_APERTURE_VALUE);
                String maxApertureValue = uncompressedImageExif.getAttribute(ExifInterface.TAG_MAX_APERTURE_VALUE);
                String shutterSpeedValue = uncompressedImageExif.getAttribute(ExifInterface.TAG_SHUTTER_SPEED_VALUE);
                String photographicSensitivity = uncompressedImageExif.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY);
                String sensitivityType = uncompressedImageExif.getAttribute(ExifInterface.TAG_SENSITIVITY_TYPE);
                // The temporary copy is no longer needed once its tag values are held in local
                // strings.
                bitFileTemp.delete();

                File bitFile = new File(bpath);
                // The decoded bitmap and the final file go to FileUtility.compressPicture, and the
                // camera tags read above are then written onto the resulting file.
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                FileUtility.compressPicture(bitFile, bmp);

                ExifInterface exif = new ExifInterface(bitFile.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, focalLength);
                exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, focalLengthIn35mmFilm);
                exif.setAttribute(ExifInterface.TAG_APERTURE_VALUE, apertureValue);
                exif.setAttribute(ExifInterface.TAG_MAX_APERTURE_VALUE, maxApertureValue);
                exif.setAttribute(ExifInterface.TAG_SHUTTER_SPEED_VALUE, shutterSpeedValue);
                exif.setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, photographicSensitivity);
                exif.setAttribute(ExifInterface.TAG_SENSITIVITY_TYPE, sensitivityType);

                // GPS tags are written only when the location provider already has a position;
                // latitude and longitude pass from it straight to the GPS helpers.
                if (locationProvider != null && locationProvider.hasLocation()) {
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, GPS.convert(locationProvider.getLatitude()));
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, GPS.latitudeRef(locationProvider.getLatitude()));
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GPS.convert(locationProvider.getLongitude()));
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, GPS.longitudeRef(locationProvider.getLongitude()));

                    // Road text goes into the GPS area tag. When the road map is disabled or
                    // cannot fetch, a fixed marker text is stored instead.
                    if (auth.isRoadMapEnable() && roadLocation.canFetchRoadLocation()) {
                        exif.setAttribute(ExifInterface.TAG_GPS_AREA_INFORMATION, roadLocation.getStringValue());
                        LogUtility.i(TAG, "savePhoto >> GPS area information added");
                    } else {
                        exif.setAttribute(ExifInterface.TAG_GPS_AREA_INFORMATION, "HP NOT ENABLED");
                        LogUtility.i(TAG, "savePhoto >> GPS area information added, exif header: HP NOT ENABLED");
                    }
                    LogUtility.i(TAG, "savePhoto >> GPS added, exif header");
                } else if (independentGps) {
                    // With independent GPS a missing position is reported to the user, but the
                    // photo is still saved without coordinates.
                    Toast.makeText(this, getResources().getText(R.string.gps_fix_not_available2), Toast.LENGTH_LONG).show();
                }

                // degrees is always one of these four values, so exactly one case writes the
                // matching EXIF rotation.
                switch (degrees) {
                    case 0:
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                        break;
                    case 90:
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
                        break;
                    case 180:
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
                        break;
                    case 270:
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
                        break;
                }

                // The digitized time uses EXIF's colon-separated date format, and it records the
                // time of saving rather than of capture.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                Date date = new Date();
                exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, dateFormat.format(date));

                exif.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER);
                exif.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);

                // Heading comes from the latest sensor readings at save time and is stored as an
                // EXIF rational in hundredths of a degree, referenced to magnetic north. Example:
                // an azimuth of -1.5708 rad is -90 degrees, shifted to 270, which gives 27000/100.
                if (hasReceivedAccelerometerReading && hasReceivedMagnetometerReading) {
                    updateOrientationAngles();
                    float deg = (float) Math.toDegrees(orientationAngles[0]);
                    if (deg < 0) {
                        deg = 360 + deg;
                    }
                    int numerator = Math.round(deg * 100);
                    exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION, String.valueOf(numerator) + "/100");
                    exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF, "M");
                } else {
                    LogUtility.w(TAG, "Accelerometer and magnetometer readings not received, not setting GPS image direction");
                }

                // None of the attributes set above reach the file until saveAttributes rewrites
                // it.
                exif.saveAttributes();

            } catch (Exception ex) {
                imageSavingError = ex;
            }

            // A file that exists with content keeps RESULT_OK even when a later step, such as the
            // EXIF write, threw.
            if (imageSavingError != null) {
                LogUtility.e(TAG, "File" + bpath + "not saved: " + imageSavingError.getMessage());
                File savedFile = new File(bpath);
                if (!savedFile.exists() || savedFile.length() == 0) {
                    setResult(RESULT_CANCELED);
                }
                return false;
            } else {
                return true;
            }
        } finally {
            // This finally block runs on both returns, so the activity closes after every picture,
            // saved or not.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            finish();
        }
    }

    /**
     * Writes the raw bytes to the given file. An IOException is only logged, and the caller
     * continues with whatever was written.
     */
    private void saveUncompressedPicture(File bfile, byte[] data) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(bfile);
            fos.write(data);
            fos.flush();
        } catch (IOException e) {
            LogUtility.e(TAG, e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogUtility.e(TAG, e);
                }
            }
        }
    }

    /**
     * Applies a choice from the options dialog. chosenValue is the view id of the chosen item: it
     * is saved as the selection, and the matching Camera.Parameters string is saved and applied.
     * The preview is stopped around the change and restarted at the end; an id outside the listed
     * cases saves the selection but changes no parameter.
     */
    @Override
    public void onCameraOptionsDialogFragmentInteraction(final CameraOptionTypeEnum cameraOptionTypeEnum, final int chosenValue) {

        if (isInPreviewMode) {
            stopPreview();
        }

        Camera.Parameters params = cam.getParameters();
        SharedPreferences.Editor editor = settings.edit();

        if (cameraOptionTypeEnum == CameraOptionTypeEnum.FLASH) {
            // Without a flash the choice is neither saved nor applied; only a toast is shown.
            if (isFlashAvailable()) {
                selectedFlash = chosenValue;
                editor.putInt(SELECTED_FLASH_PREFERENCE_KEY, chosenValue);
                switch (chosenValue) {
                    case R.id.flash_auto:
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        editor.putString(FLASH_PARAMETER_PREFERENCE_KEY, Camera.Parameters.FLASH_MODE_AUTO);
                        break;
                    case R.id.flash_always_on:
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        editor.putString(FLASH_PARAMETER_PREFERENCE_KEY, Camera.Parameters.FLASH_MODE_ON);
                        break;
                    case R.id.flash_always_off:
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        editor.putString(FLASH_PARAMETER_PREFERENCE_KEY, Camera.Parameters.FLASH_MODE_OFF);
                        break;
                }
            } else {
                Toast.makeText(this, R.string.flash_not_available, Toast.LENGTH_SHORT).show();
            }
        } else {
            selectedWhitebalance = chosenValue;
            editor.putInt(SELECTED_WHITEBALANCE_PREFERENCE_KEY, chosenValue);
            switch (chosenValue) {
                case R.id.whitebalance_auto:
                    params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                    editor.putString(WHITEBALANCE_PARAMETER_PREFERENCE_KEY, Camera.Parameters.WHITE_BALANCE_AUTO);
                    break;
                case R.id.whitebalance_daylight:
                    params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                    editor.putString(WHITEBALANCE_PARAMETER_PREFERENCE_KEY, Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                    break;
                case R.id.whitebalance_fluorescent:
                    params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                    editor.putString(WHITEBALANCE_PARAMETER_PREFERENCE_KEY, Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                    break;
                case R.id.whitebalance_incandescent:
                    params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
                    editor.putString(WHITEBALANCE_PARAMETER_PREFERENCE_KEY, Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
                    break;
            }
        }

        // Committed before showSettingsIcons, which reads the stored strings to choose the icons.
        editor.commit();
        showSettingsIcons();

        // A value the camera rejects is only logged. The preference already holds it, so
        // surfaceChanged tries it again at the next configuration.
        try {
            cam.setParameters(params);
        } catch (Exception ex) {
            LogUtility.e(TAG, ex);
        }
        startPreview();
    }

    /**
     * Accuracy changes are ignored; readings are used as they arrive.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Copies the first three values of each event into the matching array and marks that sensor as
     * seen. Events from any other sensor type are ignored.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, accelerometerReading, 0, accelerometerReading.length);
            hasReceivedAccelerometerReading = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnetometerReading, 0, magnetometerReading.length);
            hasReceivedMagnetometerReading = true;
        }
    }

    /**
     * Combines the latest accelerometer and magnetometer readings into a rotation matrix, remapped
     * with AXIS_X and AXIS_Z so the azimuth refers to where the back of an upright device points.
     * Stores azimuth, pitch and roll in radians in orientationAngles, with azimuth ranging from
     * -pi to pi.
     */
    public void updateOrientationAngles() {
        // Update rotation matrix, which is needed to update orientation angles.
        float[] rotationMatrixTmp = new float[9];
        SensorManager.getRotationMatrix(
                rotationMatrixTmp,
                null,
                accelerometerReading,
                magnetometerReading);
        SensorManager.remapCoordinateSystem(rotationMatrixTmp, SensorManager.AXIS_X, SensorManager.AXIS_Z, rotationMatrix);
        SensorManager.getOrientation(rotationMatrix, orientationAngles);
    }
}
