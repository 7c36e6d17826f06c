/*
 * Shows a shuttle route map: the user picks a route, its path is fetched over HTTP and drawn with
 * stops from the saved routes list, and live bus positions arrive as MQTT messages that move bus
 * markers and feed per-stop arrival estimates. A route choice runs RouteChangeTask (which leaves
 * the old topic), then fetchRouteMap, RoutePointsTask and onRouteLoaded. onRouteLoaded draws the
 * path, loads stops, splits the route at the user point and posts message 102 so SubscribeTask
 * subscribes to the new route's topic. onMessageReceived keeps busInfoMap and busMarkers in step,
 * and picking a stop runs computeEtas, whose lines MarkerInfoAdapter shows. A separate tracking
 * mode publishes the user's own fixes and alarm events through MqttService, with timers that keep
 * asking whether tracking should continue.
 */
package com.evvilix.shuttle;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evvilix.shuttle.geofence.GeofenceTransitionReceiver;
import com.evvilix.shuttle.servicedelegate.MqttServiceDelegate;
import com.evvilix.shuttle.util.MapWrapperLayout;
import com.evvilix.shuttle.util.MqttService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.BusInfo;
import unnamed.BusStop;
import unnamed.CameraUpdates;
import unnamed.ContactUtils;
import unnamed.EmergencyContact;
import unnamed.EmergencyContactList;
import android.support.v4.app.FragmentManager;
import unnamed.GeofenceEntry;
import unnamed.HeaderRequestTask;
import unnamed.InfoWindowButtonListener;
import com.google.gson.Gson;
import unnamed.LatLngInterpolator;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.LocationApis;
import unnamed.MapController;
import unnamed.MapMarker;
import unnamed.MapUtils;
import unnamed.MarkerIcons;
import unnamed.NetworkUtils;
import android.app.Notification;
import unnamed.PackageUtils;
import unnamed.PlayServicesUtil;
import unnamed.PreferenceUtils;
import unnamed.ProfileUpdateTask;
import unnamed.ResponseListener;
import unnamed.ResultListener;
import unnamed.RoutePointsParser;
import unnamed.SoundPlayer;
import unnamed.ValidationUtils;

/**
 * The activity is its own MQTT message listener, Play-services connection listener and geofence
 * result listener; its onClick from OnClickListener has an empty body, and the buttons below use
 * anonymous listeners instead.
 */
@SuppressLint("NewApi")
public class VTShuttleHomeActivity extends FragmentActivity implements OnClickListener,
        MqttServiceDelegate.MessageListener, ApiClient.ConnectionCallbacks, ApiClient.OnConnectionFailedListener,
        ResultListener<com.google.android.gms.common.api.Status> {
    /**
     * Milliseconds to wait before handling message 102 when the application reports MQTT as not
     * connected; with a live connection onRouteLoaded sends the message with no delay.
     */
    public static int routeRefreshDelay = 2000;
    public static int maxAttempts = 10;
    /**
     * Static map controller, so every instance of this activity shares it; it stays null if the
     * map fragment returns no map, which is why several map calls check it first.
     */
    public static MapController googleMap;
    ArrayAdapter<String> busStopAdapter;
    ArrayAdapter<String> feedbackAdapter;
    ProgressDialog progressDialog;
    String destinationName;
    TextView nextStopText;
    VTShuttleApplication app;
    public Dialog alarmDialog;
    Button policeButton;
    Button hospitalButton;
    Button cancelButton;
    AlertDialog alertDialog;
    Menu optionsMenu;
    Dialog profileDialog;
    /**
     * Position of the route detail typed UPOINT, or null when the route has none; when set,
     * splitWayPoints divides the route there and the ETA and arrival checks switch to
     * direction-aware mode.
     */
    LatLng userPoint;
    public List<LatLng> forwardWayPoints;
    public List<LatLng> backwardWayPoints;
    /**
     * Index in routePoints nearest to userPoint, set by splitWayPoints; forwardWayPoints covers
     * indices 0 to splitIndex - 1 and backwardWayPoints covers splitIndex to the end.
     */
    int splitIndex;
    /**
     * Either "F" or "R", naming the half of the route that holds the stop being checked;
     * checkApproachingWayPoints and checkWayPointArrival compare a bus's direction against it, so
     * it is set just before they run.
     */
    String currentDirection;
    Spinner routeSpinner;
    ArrayAdapter<String> routeAdapter;
    BusStop currentBusStop;
    String locationStartTimer;
    String busStopTrackZone;
    String destinationTrackZone;
    String locationUpdateInterval;
    String notifyTimerSetting;
    String accuracySetting;
    String breakfastTime;
    String lunchTime;
    String snackTime;
    /**
     * Largest accepted fix error in metres, parsed from user_accuracy in loadSettings; tracking
     * fixes above it are not published.
     */
    float accuracyLimit;
    String busNumber;
    TextView noBusesText;
    ImageButton routeButton;
    ImageButton reminderButton;
    ImageView adImageView;
    /**
     * One-shot timer that opens the first tracking prompt after tracking starts; armed by
     * startTrackingTimer and cancelled when tracking stops.
     */
    CountDownTimer trackingTimer;
    AlertDialog trackingOnDialog;
    LatLng busLocation;
    String busMsisdn;
    String onPathLocation;
    String alertType;
    /**
     * busDirection, distanceToOpposite and onPathLocation hold the values from the latest position
     * message of any bus and are copied into that bus's BusInfo; a message missing a key leaves
     * the older value in place.
     */
    String busDirection;
    String distanceToOpposite;
    /**
     * Values from the latest break message; both are set back to null after a break of type "8" or
     * "9".
     */
    String breakClientTime;
    String breakType;
    /**
     * Third topic segment of the latest MQTT message, used as the key into busInfoMap and
     * busMarkers.
     */
    String busId;
    /**
     * Latest state of each running bus on the selected route, keyed by bus id; created lazily by
     * ensureBusInfoMap, cleared on each route load and shrunk when a bus stops or its trip ends.
     */
    HashMap<String, BusInfo> busInfoMap;
    float bearing;
    private SupportMapFragment mapFragment;
    private FragmentManager fragmentManager;
    private ApiClient apiClient;
    private PendingIntent geofencePendingIntent;
    /**
     * Stop-to-marker map; loadBusStops and resetBusStops replace it with a new map rather than
     * clearing it.
     */
    private HashMap<BusStop, MapMarker> busStopMarkers;
    /**
     * Bus markers keyed by the same bus id as busInfoMap; findBusMarker and removeBusMarker depend
     * on the two maps sharing keys.
     */
    private HashMap<String, MapMarker> busMarkers;
    private FrameLayout adLayout;
    TextView markerInfoText;
    TextView busStopNameText;
    MapWrapperLayout mapWrapper;
    EditText alertNumber1;
    EditText alertNumber2;
    EditText alertNumber3;
    EditText helpDeskNumber;
    EditText companyDeskNumber;
    TextView contactName2Text;
    TextView contactName3Text;
    ImageButton callContact2Button;
    ImageButton callContact3Button;
    /**
     * Valid contacts from the last saveEmergencyContacts call; saveContacts reads its size right
     * after that call to choose its message.
     */
    ArrayList<EmergencyContact> emergencyContacts;
    EditText profileNameInput;
    private MqttServiceDelegate.MessageReceiver messageReceiver;
    private Iterator<Map.Entry<String, MapMarker>> busMarkerIterator;
    private ViewGroup markerInfoView;
    private InfoWindowButtonListener reminderTouchListener;
    private AdView adView;
    LocationManager locationManager;
    LocationListener locationListener;
    LocationListener trackingLocationListener;
    Location currentLocation;
    Dialog feedbackDialog;
    Button uploadPictureButton;
    Dialog imageSourceDialog;
    Uri cameraImageUri;
    Bitmap galleryBitmap;
    Bitmap cropBitmap;
    Bitmap profileBitmap;
    Spinner busStopSpinner;
    Spinner feedbackSpinner;
    final Context context = this;
    /**
     * Path of the profile picture the user chose, sent by updateProfile and persisted only after a
     * successful update; an empty string means none is set.
     */
    private String picturePath = "";
    ArrayList<String> feedbackCategories = new ArrayList<>();
    /**
     * busStopNames holds the placeholder at index 0 and then one name per stop, so spinner
     * position p stands for busStops.get(p - 1) and busStopMarkerList.get(p - 1); loadBusStops
     * adds to the three lists together and resetBusStops clears them together, which keeps this
     * alignment.
     */
    ArrayList<String> busStopNames = new ArrayList<>();
    ArrayList<MapMarker> busStopMarkerList = new ArrayList<>();
    ArrayList<String> routeNames = new ArrayList<>();
    ArrayList<BusStop> busStops = new ArrayList<>();
    /**
     * Parsed routes array from the stored routesArray value, filled in initMap before loadRoutes
     * runs.
     */
    JSONArray routesJson = null;
    private List<GeofenceEntry> geofenceList = new ArrayList<>();
    String routeName = null;
    String messageRoute = "";
    String routeMessage = "";
    String messageType = "";
    /**
     * Full route path in travel order; setRoutePoints refills this same list in place, and
     * splitWayPoints can make forwardWayPoints and backwardWayPoints subList views over it rather
     * than copies.
     */
    public List<LatLng> routePoints = new ArrayList<>();
    /**
     * Countdown behind the alarm dialog; kept in a field so each new dialog and every dialog
     * button can cancel the running one.
     */
    CountDownTimer alarmTimer = null;
    /**
     * Repeating reminder created by showTrackingOnDialog; cancelled by the Stop button,
     * onTrackingStopped and onDestroy.
     */
    CountDownTimer stopNotifyTimer = null;
    /**
     * Set true only after the server confirms tracking; gates the alert menu item and the final
     * publish in onDestroy, while isTrackingStarted below drives the icon blinking and the closing
     * notification.
     */
    boolean isTracking = false;
    LatLng destinationLatLng = null;
    String lastStopName = "";
    String etaText = "";
    String selectedStopName = "";
    boolean routeLoaded = false;
    /**
     * Vehicle number for each bus phone number, loaded once from the stored vehiclesArray and used
     * to label ETA lines; a bus with no entry is labelled with the text null.
     */
    HashMap<String, String> vehicleNumbers = new HashMap<>();
    /**
     * Built-in ad images shown while no network ad is loaded; must stay as long as adUrls, because
     * adRotateRunnable uses one index for both arrays.
     */
    int[] adImages = {R.drawable.reachsafe_ad_one, R.drawable.reachsafe_ad_two,
            R.drawable.rsshool_ad_one, R.drawable.rsshool_ad_two,
            R.drawable.rsshuttle_ad_one, R.drawable.rsshuttle_ad_two};
    String[] adUrls = {"http://www.provider.example/", "http://www.provider.example/",
            "http://provider.example/schools/", "http://provider.example/schools/",
            "http://provider.example/shuttle/", "http://provider.example/shuttle/"};
    /**
     * Image-to-URL pairs built in initMap from the two arrays, stopping at the shorter one.
     */
    HashMap<Integer, String> adImageUrls = new HashMap<>();
    int adIndex = 0;
    /**
     * Handles only what == 102, posted by onRouteLoaded: it subscribes to the topic of routeName
     * on a background task, so the subscription uses whatever route is current when the message is
     * handled.
     */
    @SuppressLint("HandlerLeak")
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 102:
                    try {
                        new SubscribeTask().execute(routeName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }
    };
    boolean isTrackingStarted = false;
    public boolean trackIconVisible = true;
    // Blinks the track-me icon while tracking is running
    Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 300 ms only while isTrackingStarted is true, so clearing
            // the flag in onTrackingStopped ends the loop on the next run; onDestroy also removes
            // any pending post.
            if (isTrackingStarted) {
                if (optionsMenu != null) {

                    // Alternates between the two icons on each run, so the icon flips about three
                    // times a second; with no menu created yet the run only reschedules.
                    if (trackIconVisible) {
                        optionsMenu.findItem(R.id.trackMe).setIcon(R.drawable.trackmezoomno);
                        trackIconVisible = false;
                    } else {
                        optionsMenu.findItem(R.id.trackMe).setIcon(R.drawable.trackmeno);
                        trackIconVisible = true;
                    }

                }

                blinkHandler.postDelayed(this, 300);
            }
        }
    };
    /**
     * Declared after blinkRunnable, but the runnable reads it only when it runs, by which time
     * every field is initialised.
     */
    Handler blinkHandler = new Handler();
    int etaMinutes = 0;
    float breakDuration = 0.0F;
    String breakTimeText = "";
    String pendingRouteName = "";
    /**
     * Set once the reminder alarm fires so later messages for the same stop do not fire it again;
     * clearReminder resets it.
     */
    boolean hasArrived = false;
    int stopDelay = 0;
    /**
     * Written by computeEtas and checkApproachingWayPoints and read by addEtaForStop for one bus,
     * which sets it back to false after a matching speed bracket.
     */
    boolean isNearStop = false;
    /**
     * Lines of the form vehicle number, two tabs, time, one per bus with an estimate for the stop
     * last passed to computeEtas; replaced by a new list on each call.
     */
    ArrayList<String> etaList = null;
    /**
     * Route id to name for routes known to have active buses; filled by loadRoutes and busstatus
     * messages and searched by getRouteIdByName.
     */
    HashMap<String, String> routeIdToName = new HashMap<>();
    /**
     * Stop positions before and after the user point, filled by splitWayPoints; checkArrival and
     * computeEtas call contains on them to decide which half a stop is on.
     */
    ArrayList<LatLng> forwardStops = new ArrayList<>();
    ArrayList<LatLng> backwardStops = new ArrayList<>();
    ArrayList<LatLng> stopLatLngs = new ArrayList<>();
    boolean isRouteSelectedFromSpinner = false;
    /**
     * Spinner position of the last route chosen while online; when a choice is made offline the
     * spinner is set back to it.
     */
    int pendingRouteIndex = 0;
    Handler adHandler = new Handler();
    /**
     * True while the built-in images should rotate; the AdListener clears it when a network ad
     * loads and sets it again if loading fails.
     */
    boolean showDefaultAd = true;
    String adUrl = "http://www.provider.example/";
    // Rotates the built-in ad images every 10 seconds while no ad is loaded
    Runnable adRotateRunnable = new Runnable() {
        @Override
        public void run() {

            // adIndex is advanced before use, so with six images the shown index runs 0 to 5:
            // after index 5 is shown adIndex is 6, which resets it to 0 for the next run.
            if (showDefaultAd) {
                adIndex++;
                adImageView.setImageResource(adImages[adIndex - 1]);
                adUrl = adUrls[adIndex - 1];

                if (adIndex >= adImages.length) {
                    adIndex = 0;
                }
            }

            // Reposts every 10 seconds even while a network ad is showing; only the image swap
            // depends on showDefaultAd, and onDestroy removes the pending post.
            adHandler.postDelayed(this, 10000);
        }
    };
    /**
     * The reminder fields are set together by setReminder and cleared together by clearReminder;
     * arrival checks run only while reminderLocation and reminderRoute are non-null and
     * reminderRoute equals the message's route.
     */
    MapMarker reminderMarker = null;
    boolean isReminderSet = false;
    Location reminderLocation = null;
    String reminderRoute = null;
    ArrayList<Float> distanceList = new ArrayList<>();
    CountDownTimer locationTimer = null;
    String isTripStarted = "";
    ArrayList<String> notifiedStops = new ArrayList<>();
    /**
     * True between onPause and onResume; the tracking prompt and the arrival alert also post a
     * system notification while it is true.
     */
    boolean isPaused = false;

    /**
     * Registers geofenceList with the cached PendingIntent once the client connects; the
     * registration result goes to onResult, which has an empty body, and any exception is only
     * logged.
     */
    @Override
    public void onConnected(Bundle bundle) {
        try {
            geofencePendingIntent = getGeofenceIntent();
            LocationApis.geofencingApi.addGeofences(apiClient, geofenceList, geofencePendingIntent).setResultListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Order matters here: app must be set before loadVehicleNumbers reads it, and initMap must run
     * before the provider loop because initMap assigns locationManager; StartupTask moves the
     * receiver registration and the MQTT service start off the main thread.
     */
    @SuppressLint({"NewApi", "MissingPermission"})
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.shuttle_home_layout);

        new StartupTask().execute();
        app = (VTShuttleApplication) getApplicationContext();
        loadVehicleNumbers();
        boolean hasActionBar = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;

        try {
            if (hasActionBar) {

                ActionBar ab = getActionBar();

                if (ab != null) {
                    ab.setHomeButtonEnabled(true);
                    ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_gradient));
                }
            }
            // Non-cancellable progress shown during startup; onMapLoaded dismisses it once the map
            // has finished loading.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading please wait");
            progressDialog.setCancelable(false);
            if (!isFinishing() && !progressDialog.isShowing()) {
                progressDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Placeholder entries at index 0 of both spinners; position 0 in either spinner listener
        // means nothing is chosen.
        routeNames.add("Select a Route");
        busStopNames.add("Select a Bus Stop");
        isRouteSelectedFromSpinner = false;

        initMap();

        // Used only to centre the map on the user before a route is drawn; onRouteLoaded removes
        // it once it has route points to draw.
        locationListener = new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }

            @Override
            public void onLocationChanged(Location location) {
                try {
                    currentLocation = location;

                    // routeLoaded stays false until onRouteLoaded draws a route, so after that
                    // these fixes only update currentLocation and no longer move the camera.
                    if (!routeLoaded) {
                        if (MapUtils.getInstance().isValidLocation(currentLocation)) {
                            if (googleMap != null) {
                                googleMap.animateCamera(CameraUpdates.newCameraPosition(
                                        new CameraPosition(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 17, 0, 0)));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        try {
            // Registers the same listener with each enabled provider with a minimum time and
            // distance of 0, so each provider reports as often as it can; an empty list registers
            // nothing and a missing location permission ends the loop in the catch.
            List<String> providers = locationManager.getProviders(true);

            for (String provider : providers) {
                Log.i("VTShuttleRouteSelection", "Requesting location updates from provider" + provider);
                locationManager.requestLocationUpdates(provider, 0, 0, locationListener);

            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registered with GPS only, by startLocationUpdates once tracking starts; each usable fix
        // is published with alert type "0", the device clock time in milliseconds and the stored
        // TrackId.
        trackingLocationListener = new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }

            @Override
            public void onLocationChanged(Location location) {
                Log.d("VShuttleHomeActivity", "Loction call back");
                currentLocation = location;

                try {
                    if (MapUtils.getInstance().isValidLocation(currentLocation)) {
                        if (NetworkUtils.getInstance().isConnected(VTShuttleHomeActivity.this)) {

                            try {
                                // Fixes less precise than accuracyLimit metres are skipped; e.g.
                                // with user_accuracy "50" a fix of 62.4 m is dropped and one of
                                // 12.7 m is sent with accuracy "12" after the int cast.
                                if (location.getAccuracy() <= accuracyLimit) {
                                    publishLocation(currentLocation.getLatitude(), currentLocation.getLongitude(),
                                            String.valueOf((int) currentLocation.getAccuracy()), "0",
                                            String.valueOf(new Date().getTime()), app.getValue("TrackId"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

    }

    /**
     * Keeps the menu in optionsMenu because tracking code later changes the trackMe title and icon
     * and the alert item's visibility; until this runs optionsMenu is null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        optionsMenu = menu;
        return true;
    }

    /**
     * Releases listeners, timers, handlers, the ad view and the MQTT service; while tracking, a
     * last fix is published with alert type "4" before stopService, because publishing itself goes
     * through MqttService.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        try {
            // Throws if the receiver was never registered, for instance when StartupTask has not
            // yet run; the catch lets the rest of the teardown go on.
            unregisterReceiver(messageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (alarmDialog != null && alarmDialog.isShowing()) {
            alarmDialog.dismiss();
        }

        try {
            if (locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopLocationUpdates();
        adHandler.removeCallbacks(adRotateRunnable);
        blinkHandler.removeCallbacks(blinkRunnable);
        if (trackingTimer != null) {
            trackingTimer.cancel();
        }
        if (stopNotifyTimer != null) {
            stopNotifyTimer.cancel();
        }

        try {
            // Posts a system notification when tracking was running as the activity closes.
            if (isTrackingStarted) {
                showNotification("Closing your applciation will stop tracking");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isTracking) {
            try {
                if (MapUtils.getInstance().isValidLocation(currentLocation)) {
                    if (NetworkUtils.getInstance().isConnected(this)) {
                        publishLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), String.valueOf((int) currentLocation.getAccuracy())
                                , "4", String.valueOf(new Date().getTime()), app.getValue("TrackId"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            stopService(new Intent(this, MqttService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (adView != null) {
                adView.destroy();
            }
            if (profileDialog != null && profileDialog.isShowing()) {
                profileDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each branch falls through to super so the framework still sees the selection; network checks
     * come first because each tracking and alert action needs a server call or a publish.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {

        switch (menu.getItemId()) {

            case R.id.sendToWhatApp:
                sendWhatsAppMessage(app.getValue("whatsAppNumber"), "");
                break;

            case R.id.about:
                showAboutDialog();
                break;

            case R.id.feedback:
                showFeedbackDialog();
                break;

            case R.id.call:
                showCallDialog();

                break;

            case R.id.profile:
                showProfileDialog();
                break;

            case R.id.shuttle_timings:
                openTimetable();
                break;

            case R.id.trackMe:

                // The item title doubles as the tracking state: onTrackingStarted sets it to Stop
                // Tracking and onTrackingStopped back to Start Tracking, so these literals must be
                // changed together.
                String trackTitle = optionsMenu.findItem(R.id.trackMe).getTitle().toString();

                if (trackTitle.equalsIgnoreCase("Start Tracking")) {

                    if (NetworkUtils.getInstance().isConnected(this)) {

                        // GPS must be on because startLocationUpdates listens to the GPS provider
                        // only; otherwise the user is offered the location settings screen.
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                            showStartTrackingDialog();
                        } else {

                            Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            showGpsWarningDialog("Please enable GPS in your location settings", gpsIntent);
                        }
                    } else {
                        app.showToast("No internet connection", Toast.LENGTH_SHORT);
                    }
                } else if (trackTitle.equalsIgnoreCase("Stop Tracking")) {
                    if (NetworkUtils.getInstance().isConnected(this)) {
                        showStopTrackingDialog();
                    } else {
                        app.showToast("No internet connection", Toast.LENGTH_SHORT);
                    }
                }

                break;
            case R.id.alert:

                if (NetworkUtils.getInstance().isConnected(this)) {
                    // The alarm dialog publishes with the TrackId from tracking, so it is only
                    // offered while isTracking is true.
                    if (isTracking) {
                        showAlarmDialog();
                    } else {
                        showErrorDialog("She Shuttle", "Please enable Track Me to use this service.");
                    }
                } else {
                    app.showToast("No internet connection", Toast.LENGTH_SHORT);
                }
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(menu);
    }

    /**
     * isPaused lets dialogs that open while the screen is in the background also raise a
     * notification.
     */
    @Override
    protected void onPause() {

        super.onPause();
        isPaused = true;

        try {
            if (adView != null) {
                adView.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears isPaused and resumes the ad view paused in onPause.
     */
    @Override
    protected void onResume() {

        super.onResume();
        if (isPaused) {
            isPaused = false;
        }

        try {
            if (adView != null) {
                adView.resume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only from onMapLoaded, after the null check on googleMap there.
     */
    private void configureMapSettings() {
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setPadding(0, 100, 0, 100);
        googleMap.setMapType(1);
    }

    /**
     * Confirmation for removing the current reminder; Yes hides the marker's info window before
     * clearReminder drops the reference to that marker.
     */
    private void showRemoveReminderDialog() {
        try {
            final Dialog removeReminderDialog = new Dialog(this);
            removeReminderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            removeReminderDialog.setContentView(R.layout.remove_marker_alarm);

            Button yesButton = (Button) removeReminderDialog.findViewById(R.id.dialog_ok);
            Button noButton = (Button) removeReminderDialog.findViewById(R.id.dialog_cancel);
            TextView message = (TextView) removeReminderDialog.findViewById(R.id.dialog_message);
            message.setText("Would you like to remove the Bus Stop reminder?");

            yesButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    removeReminderDialog.dismiss();
                    if (reminderMarker != null) {
                        reminderMarker.hideInfoWindow();
                    }
                    clearReminder();
                }
            });

            noButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    removeReminderDialog.dismiss();
                }
            });

            removeReminderDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets hasArrived too, so a later reminder can fire its alarm again; marker icons are left
     * as they are.
     */
    private void clearReminder() {
        isReminderSet = false;
        hasArrived = false;
        reminderLocation = null;
        reminderMarker = null;
        reminderRoute = null;
    }

    /**
     * Shows the application message together with the selected route in the ticker.
     */
    private void showRouteTicker() {

        String routeMessage = app.getValue("app_message");
        String selectedRoute = app.getValue("routeName");

        nextStopText.setText(routeMessage);
        nextStopText.setSelected(true);
        // The length check measures the app message alone; e.g. a 12-character message is under
        // 30, so the route name is followed by trailing spaces, while a 40-character one gets the
        // route appended with no padding.
        if (nextStopText.getText().toString().length() < 30) {
            StringBuffer emptySpace = new StringBuffer();
            emptySpace.append(routeMessage + " Selected Route: " + selectedRoute + "           ");
            nextStopText.setText(emptySpace);

        } else {
            nextStopText.setText(routeMessage + "  Selected Route: " + selectedRoute);
        }

    }

    /**
     * Shown before a route is loaded; the message is padded with spaces and tabs at the end, and
     * showRouteTicker replaces it once a route loads.
     */
    private void showAppMessageTicker() {

        String routeMessage = app.getValue("app_message");

        nextStopText.setText(routeMessage);
        nextStopText.setSelected(true);
        nextStopText.setText(routeMessage + "     \t\t\t\t\t\t\t\t\t");

    }

    /**
     * Builds the three feedback categories fresh on each call so repeated openings do not pile up
     * items; the first category falls back to a fixed literal if the string resource lookup
     * throws.
     */
    @SuppressLint("InflateParams")
    private void showFeedbackDialog() {
        try {
            feedbackDialog = new Dialog(this);
            feedbackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View view = getLayoutInflater().inflate(R.layout.shuttle_feedback_dialog, null);

            feedbackSpinner = (Spinner) view.findViewById(R.id.feeb_back_selector);
            feedbackCategories.clear();

            try {
                feedbackCategories.add(getResources().getString(R.string.dialog_title));
            } catch (Exception e) {
                feedbackCategories.add("SHE-Shuttle");
                e.printStackTrace();
            }

            feedbackCategories.add("Driver/Attendant");
            feedbackCategories.add("PROVIDER");

            feedbackAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, feedbackCategories);
            feedbackAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            feedbackSpinner.setAdapter(feedbackAdapter);

            final EditText feedBackEditText = (EditText) view.findViewById(R.id.pt_text_input);
            Button saveButton = (Button) view.findViewById(R.id.pt_input_ok);
            Button cancelButton = (Button) view.findViewById(R.id.pt_input_cancel);

            saveButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The dialog closes before validation, so blank text or no network closes it
                    // and only shows a toast; the category is sent as the spinner item's text,
                    // trimmed.
                    feedbackDialog.dismiss();
                    if (NetworkUtils.getInstance().isConnected(VTShuttleHomeActivity.this)) {
                        if (ValidationUtils.getInstance().isNotEmpty(feedBackEditText.getText().toString().trim())) {
                            String selectedFeedback = feedbackSpinner.getSelectedItem().toString().trim();
                            String feedback = feedBackEditText.getText().toString();
                            sendFeedback(selectedFeedback, feedback);
                        } else {
                            app.showToast("Cannot send empty feedback.", Toast.LENGTH_SHORT);
                        }
                    } else {
                        app.showToast("No internet connection", Toast.LENGTH_SHORT);
                    }

                }
            });

            cancelButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    feedbackDialog.dismiss();

                }
            });

            feedbackDialog.setContentView(view);
            feedbackDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            feedbackDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            feedbackDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * About dialog whose buttons open fixed profile pages through openUrl, which refuses when
     * offline.
     */
    private void showAboutDialog() {
        try {
            final Dialog aboutDialog = new Dialog(context);
            aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            aboutDialog.setContentView(R.layout.about_dialog);

            TextView versionNumber = (TextView) aboutDialog.findViewById(R.id.app_version);
            ImageButton facebookButton = (ImageButton) aboutDialog.findViewById(R.id.facebook);

            ImageButton googlePlusButton = (ImageButton) aboutDialog.findViewById(R.id.googleplus);

            ImageButton twitterButton = (ImageButton) aboutDialog.findViewById(R.id.twitter);

            ImageButton youtubeButton = (ImageButton) aboutDialog.findViewById(R.id.youtube);

            ImageButton linkedinButton = (ImageButton) aboutDialog.findViewById(R.id.linkedin);

            facebookButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    openUrl("https://www.facebook.com/pages/Provider/1000000000000000");
                }
            });

            googlePlusButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    openUrl("https://plus.google.com/100000000000000000000/about");
                }
            });

            twitterButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    openUrl("https://twitter.com/provider");
                }
            });

            youtubeButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    openUrl("https://www.youtube.com/channel/UC0000000000000000000000");
                }
            });

            linkedinButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    openUrl("https://www.linkedin.com/company/provider");
                }
            });

            versionNumber.setText("Version: 3.0.6");
            aboutDialog.show();

            aboutDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Back never closes the screen directly; only OK in the exit dialog unsubscribes the route
     * topic and finishes.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Tracking starts only after the user confirms here and the server answers with status 200 in
     * requestStartTracking.
     */
    private void showStartTrackingDialog() {

        try {
            final Dialog startTrackingDialog = new Dialog(context);
            startTrackingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            startTrackingDialog.setContentView(R.layout.tracking_alert_dialog_layout);

            Button trackingOk = (Button) startTrackingDialog.findViewById(R.id.dialog_ok);
            Button cancel = (Button) startTrackingDialog.findViewById(R.id.dialog_cancel);
            TextView message = (TextView) startTrackingDialog.findViewById(R.id.dialog_message);
            message.setText("Would you like to be tracked for your safety?");

            trackingOk.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    startTrackingDialog.dismiss();

                    requestStartTracking();
                }
            });

            cancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    startTrackingDialog.dismiss();

                }
            });

            startTrackingDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Confirmation before asking the server to stop tracking.
     */
    private void showStopTrackingDialog() {

        try {
            final Dialog stopTrackingDialog = new Dialog(context);
            stopTrackingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            stopTrackingDialog.setContentView(R.layout.tracking_alert_dialog_layout);

            Button trackingOk = (Button) stopTrackingDialog.findViewById(R.id.dialog_ok);
            Button cancel = (Button) stopTrackingDialog.findViewById(R.id.dialog_cancel);
            TextView message = (TextView) stopTrackingDialog.findViewById(R.id.dialog_message);
            message.setText("Would you like to stop your location tracking?");

            trackingOk.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    stopTrackingDialog.dismiss();

                    requestStopTracking();
                }
            });

            cancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    stopTrackingDialog.dismiss();

                }
            });

            stopTrackingDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Contact sheet with one emergency number, two user-chosen contacts, a help-desk number and an
     * optional company desk, each with a call button. Edits to the two user contacts are saved
     * only by the OK button through saveContacts.
     */
    private void showCallDialog() {
        try {

            final Dialog callDialog = new Dialog(context);
            callDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            callDialog.setContentView(R.layout.select_contacts);

            // These views are kept in activity fields because loadShareContacts, saveContacts,
            // addSecondContact, addThirdContact and onActivityResult read them after this method
            // returns, so they must be assigned before loadShareContacts runs below.
            alertNumber1 = (EditText) callDialog.findViewById(R.id.etAlertNo1);
            alertNumber2 = (EditText) callDialog.findViewById(R.id.etAlertNo2);
            alertNumber3 = (EditText) callDialog.findViewById(R.id.etAlertNo3);

            helpDeskNumber = (EditText) callDialog.findViewById(R.id.reachsafedesk);
            companyDeskNumber = (EditText) callDialog.findViewById(R.id.companydesk);

            contactName2Text = (TextView) callDialog.findViewById(R.id.textView3);
            contactName3Text = (TextView) callDialog.findViewById(R.id.textView4);

            alertNumber1.setText(app.getValue("emergencyNumber"));
            helpDeskNumber.setText(app.getValue("reachSafeDesk"));

            ImageButton callButton = (ImageButton) callDialog.findViewById(R.id.btncallhelp1);
            callContact2Button = (ImageButton) callDialog.findViewById(R.id.btncallcontact2);
            callContact3Button = (ImageButton) callDialog.findViewById(R.id.btncallcontact3);

            ImageButton policeButton = (ImageButton) callDialog.findViewById(R.id.policeCallButton);
            ImageButton ambulanceButton = (ImageButton) callDialog.findViewById(R.id.ambulanceCallButton);
            ImageButton helpDeskButton = (ImageButton) callDialog.findViewById(R.id.btnreachsafehelp1);
            ImageButton companyDeskButton = (ImageButton) callDialog.findViewById(R.id.btncompanyhelp1);

            // Without a stored company desk number both its field and its call button are hidden.
            String companyDesk = app.getValue("company_Desk");

            if (companyDesk != null && !companyDesk.isEmpty()) {
                companyDeskNumber.setText(companyDesk);
            } else {
                companyDeskNumber.setVisibility(View.GONE);
                companyDeskButton.setVisibility(View.GONE);
            }

            Button okButton = (Button) callDialog.findViewById(R.id.btnChangeAlerNos);
            Button cancelButton = (Button) callDialog.findViewById(R.id.cancel);

            // Fills the two user contacts from the saved JSON; it needs the fields assigned above.
            loadShareContacts();

            ImageButton alert2AddContact = (ImageButton) callDialog.findViewById(R.id.btnAlert2AddContact);
            ImageButton alert3AddContact = (ImageButton) callDialog.findViewById(R.id.btnAlert3AddContact);

            alert2AddContact.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    addSecondContact();
                }
            });

            alert3AddContact.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    addThirdContact();
                }
            });

            callButton.setOnClickListener(new OnClickListener() {
                @SuppressLint("MissingPermission")
                @Override
                public void onClick(View v) {

                    // ACTION_CALL places the call at once without a dialer confirmation and needs
                    // the CALL_PHONE permission; an empty field does nothing.
                    if (!alertNumber1.getText().toString().isEmpty()) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + alertNumber1.getText().toString()));
                        startActivity(callIntent);
                    }

                }
            });

            callContact2Button.setOnClickListener(new OnClickListener() {
                @SuppressLint("MissingPermission")
                @Override
                public void onClick(View v) {

                    if (!alertNumber2.getText().toString().isEmpty()) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + alertNumber2.getText().toString()));
                        startActivity(callIntent);
                    }

                }
            });

            callContact3Button.setOnClickListener(new OnClickListener() {
                @SuppressLint("MissingPermission")
                @Override
                public void onClick(View v) {

                    if (!alertNumber3.getText().toString().isEmpty()) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + alertNumber3.getText().toString()));
                        startActivity(callIntent);
                    }

                }
            });

            // The police and ambulance buttons dial fixed numbers rather than reading a field.
            policeButton.setOnClickListener(new OnClickListener() {
                @SuppressLint("MissingPermission")
                @Override
                public void onClick(View v) {

                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:100"));
                    startActivity(callIntent);

                }
            });

            ambulanceButton.setOnClickListener(new OnClickListener() {
                @SuppressLint("MissingPermission")
                @Override
                public void onClick(View v) {

                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:108"));
                    startActivity(callIntent);

                }
            });

            helpDeskButton.setOnClickListener(new OnClickListener() {
                @SuppressLint("MissingPermission")
                @Override
                public void onClick(View v) {

                    if (!helpDeskNumber.getText().toString().isEmpty()) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + helpDeskNumber.getText().toString()));
                        startActivity(callIntent);
                    }

                }
            });

            companyDeskButton.setOnClickListener(new OnClickListener() {
                @SuppressLint("MissingPermission")
                @Override
                public void onClick(View v) {

                    if (!companyDeskNumber.getText().toString().isEmpty()) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + companyDeskNumber.getText().toString()));
                        startActivity(callIntent);
                    }

                }
            });

            // OK saves with flag 0, so clearing both contacts shows the please-add message rather
            // than an update message.
            okButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (callDialog != null && callDialog.isShowing()) {
                        callDialog.dismiss();
                    }

                    saveContacts(0);
                }
            });

            cancelButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (callDialog != null && callDialog.isShowing()) {
                        callDialog.dismiss();
                    }

                }
            });

            callDialog.show();

            callDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the second and third number fields from the contacts saved as JSON under
     * shareContacts. With two contacts both numbers and names are filled; with one, the third
     * number and name are blanked; with none or more than two the fields keep whatever they hold.
     * An empty or missing value parses to null and changes nothing.
     */
    private void loadShareContacts() {
        String shareContactsJson = app.getValue("shareContacts");
        EmergencyContactList shareContactsInfo = new Gson().fromJson(shareContactsJson, EmergencyContactList.class);

        if (shareContactsInfo != null) {
            ArrayList<EmergencyContact> shareContacts = shareContactsInfo.contacts;

            int shareContactsSize = shareContacts.size();
            if (shareContactsSize == 2) {
                alertNumber2.setText(shareContacts.get(0).getNumber());
                alertNumber3.setText(shareContacts.get(1).getNumber());
                callContact2Button.setVisibility(View.VISIBLE);
                callContact3Button.setVisibility(View.VISIBLE);

                contactName2Text.setText(shareContacts.get(0).getName());
                contactName3Text.setText(shareContacts.get(1).getName());
            } else if (shareContactsSize == 1) {
                alertNumber2.setText(shareContacts.get(0).getNumber());
                alertNumber3.setText("");
                callContact2Button.setVisibility(View.VISIBLE);

                contactName2Text.setText(shareContacts.get(0).getName());
                contactName3Text.setText("");
            }

        }
    }

    /**
     * Rebuilds the profile dialog each time, dismissing any open one first; the name and picture
     * come from saved values, and the picture path is only persisted when updateProfile succeeds.
     */
    private void showProfileDialog() {

        try {
            if (profileDialog != null && profileDialog.isShowing()) {
                profileDialog.dismiss();
            }
            profileDialog = new Dialog(context);
            profileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            profileDialog.setContentView(R.layout.shuttle_profile_dilog);
            profileDialog.setCanceledOnTouchOutside(false);
            profileDialog.setCancelable(true);

            Button updateButton = (Button) profileDialog.findViewById(R.id.edit_profile_validatea_and_register);
            Button cancelButton = (Button) profileDialog.findViewById(R.id.edit_profile_cancel);
            uploadPictureButton = (Button) profileDialog.findViewById(R.id.edit_profile_upload_picture);
            TextView phoneNumberText = (TextView) profileDialog.findViewById(R.id.currentPhoneNumber);
            profileNameInput = (EditText) profileDialog.findViewById(R.id.edit_profile_personalize_act_user_name);
            profileNameInput.setText(app.getValue("employee_name"));
            final String msisdn = app.getValue("msisdn");
            phoneNumberText.setText(msisdn);

            // This local shadows the picturePath field; the field is set by setProfilePicture when
            // a path is saved and reset to empty otherwise.
            String picturePath = app.getValue("picturePath");

            if (picturePath != null && !picturePath.isEmpty()) {
                setProfilePicture(picturePath);
            } else {
                this.picturePath = "";
            }

            uploadPictureButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    int currentApiVersion = Build.VERSION.SDK_INT;

                    // From Android M on, both storage write and camera must be granted at runtime;
                    // if either is missing the user is sent to the app's settings page instead of
                    // the source picker.
                    if (currentApiVersion >= Build.VERSION_CODES.M) {
                        String writeExternalPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                        String cameraPermission = Manifest.permission.CAMERA;

                        if ((checkSelfPermission(writeExternalPermission) != PackageManager.PERMISSION_GRANTED)
                                || (checkSelfPermission(cameraPermission) != PackageManager.PERMISSION_GRANTED)) {
                            openAppSettings("Please,enable Storage and Camera from App Permissions. ");
                        } else {
                            showImageSourceDialog();
                        }
                    } else {
                        showImageSourceDialog();
                    }

                }
            });

            cancelButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    profileDialog.dismiss();

                }
            });

            updateButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // A blank name stops here; otherwise the update needs a connection, and the
                    // dialog stays open until the server answers 200.
                    if (!profileNameInput.getText().toString().trim().isEmpty()) {

                        if (NetworkUtils.getInstance().isConnected(VTShuttleHomeActivity.this)) {
                            updateProfile(
                                    profileNameInput.getText().toString().trim(),
                                    msisdn);
                        } else {
                            app.showToast("No internet connection", Toast.LENGTH_SHORT);
                        }

                    } else {
                        app.showToast("Display name cannot be empty", Toast.LENGTH_SHORT);
                        return;
                    }

                }
            });

            profileDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both paths return with request code 2017; from M on a chooser offers content-getting apps
     * with the gallery picker added as an extra choice.
     */
    private void pickImageFromGallery() {
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;

        try {

            if (currentApiVersion >= Build.VERSION_CODES.M) {
                Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                galleryIntent.setType("image/*");

                Intent pickIntent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickIntent.setType("image/*");

                Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Image");

                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

                startActivityForResult(chooserIntent, 2017);

            } else {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent, 2017);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Inserts an empty image row first so the camera has a content URI to write into;
     * cameraImageUri keeps that URI for the 2016 result, which sends it to cropImage.
     */
    private void captureImageFromCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "" + System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
        cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        startActivityForResult(cameraIntent, 2016);
    }

    /**
     * Full-screen countdown that publishes the user's fix unless cancelled. When the countdown
     * ends the fix goes out with alert type "1"; the hospital button sends "2" and the police
     * button "3" at once; cancel sends nothing. Each send needs a valid location, and offline only
     * a toast appears.
     */
    @SuppressLint("InflateParams")
    private void showAlarmDialog() {
        try {
            if (alarmDialog != null && alarmDialog.isShowing()) {
                alarmDialog.dismiss();
            }

            RelativeLayout alarmLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.lyt_alarm_dialog, null);
            alarmLayout.setBackgroundColor(Color.argb(150, 24, 24, 24));

            alarmDialog = new Dialog(this);
            alarmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alarmDialog.setContentView(alarmLayout);
            alarmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alarmDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            hospitalButton = (Button) alarmDialog.findViewById(R.id.alarmHospital);
            policeButton = (Button) alarmDialog.findViewById(R.id.alarmPolice);
            cancelButton = (Button) alarmDialog.findViewById(R.id.cancelBtn);
            final TextView countText = (TextView) alarmDialog.findViewById(R.id.countText);

            // Cancels any earlier countdown before replacing it, so an old timer cannot publish
            // once a new dialog opens.
            if (alarmTimer != null) {
                alarmTimer.cancel();
            }

            // Sends the alert automatically when the countdown runs out
            alarmTimer = new CountDownTimer(11000, 1000) {

                // With 11000 ms and 1000 ms ticks, the first tick arrives with a little under
                // 11000 ms left and shows 10; the count falls toward 1 before onFinish writes
                // Done.
                @Override
                public void onTick(long millisUntilFinished) {

                    countText.setText("" + (millisUntilFinished
                            / 1000));

                }

                @Override
                public void onFinish() {
                    countText.setText("Done");
                    if (alarmTimer != null) {
                        alarmTimer.cancel();
                    }

                    // Dismissing triggers the dismiss listener, which cancels the timer again;
                    // that second cancel has no further effect.
                    if (alarmDialog != null && !isFinishing()) {
                        alarmDialog.dismiss();
                    }

                    try {
                        if (MapUtils.getInstance().isValidLocation(currentLocation)) {
                            if (NetworkUtils.getInstance().isConnected(VTShuttleHomeActivity.this)) {
                                publishLocation(currentLocation.getLatitude(), currentLocation.getLongitude(),
                                        String.valueOf((int) currentLocation.getAccuracy()), "1",
                                        String.valueOf(new Date().getTime()), app.getValue("TrackId"));
                            } else {
                                app.showToast("No internet connection", Toast.LENGTH_SHORT);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            hospitalButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The countdown is cancelled before publishing so it cannot also send alert
                    // "1" for the same emergency; the police handler below follows the same order.
                    if (alarmTimer != null) {
                        alarmTimer.cancel();
                    }
                    if (alarmDialog != null && !isFinishing()) {
                        if (alarmDialog.isShowing()) {
                            alarmDialog.dismiss();
                        }
                    }

                    try {
                        if (MapUtils.getInstance().isValidLocation(currentLocation)) {
                            if (NetworkUtils.getInstance().isConnected(VTShuttleHomeActivity.this)) {
                                publishLocation(currentLocation.getLatitude(), currentLocation.getLongitude(),
                                        String.valueOf((int) currentLocation.getAccuracy()), "2",
                                        String.valueOf(new Date().getTime()), app.getValue("TrackId"));
                            } else {
                                app.showToast("No internet connection", Toast.LENGTH_SHORT);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            policeButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (alarmTimer != null) {
                        alarmTimer.cancel();
                    }

                    if (alarmDialog != null && !isFinishing()) {
                        if (alarmDialog.isShowing()) {
                            alarmDialog.dismiss();
                        }
                    }

                    try {
                        if (MapUtils.getInstance().isValidLocation(currentLocation)) {
                            if (NetworkUtils.getInstance().isConnected(VTShuttleHomeActivity.this)) {
                                publishLocation(currentLocation.getLatitude(), currentLocation.getLongitude(),
                                        String.valueOf((int) currentLocation.getAccuracy()), "3",
                                        String.valueOf(new Date().getTime()), app.getValue("TrackId"));
                            } else {
                                app.showToast("No internet connection", Toast.LENGTH_SHORT);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            cancelButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (alarmDialog != null && !isFinishing()) {
                        if (alarmDialog.isShowing()) {
                            alarmDialog.dismiss();
                        }
                    }

                    if (alarmTimer != null) {
                        alarmTimer.cancel();
                    }

                }
            });

            // The countdown starts only when the dialog is actually shown, so a dialog that never
            // shows never publishes.
            alarmDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    if (alarmTimer != null) {
                        alarmTimer.cancel();
                    }
                    alarmTimer.start();
                }
            });

            // Every way of closing the dialog, back included, cancels the countdown so nothing is
            // published after it is gone.
            alarmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {

                    try {
                        if (alarmTimer != null) {
                            alarmTimer.cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            if (!isFinishing()) {
                alarmDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks whether tracking should go on and re-arms stopNotifyTimer so the question repeats every
     * user_location_update_notify_timer seconds plus one; e.g. "300" gives 301000 ms. The chain
     * ends when Stop is pressed or onTrackingStopped cancels the timer. A missing or non-numeric
     * setting throws inside the try, so neither timer nor dialog is created.
     */
    private void showTrackingOnDialog() {
        try {
            // Closing an older prompt first keeps only one on screen when the timer fires again
            // before the user answered.
            if (trackingOnDialog != null && trackingOnDialog.isShowing()) {
                trackingOnDialog.dismiss();
            }

            final long actualLocationTimer = (Long.valueOf(app.getValue("user_location_update_notify_timer")) * 1000) + 1000;

            // Reminds the user again after the configured interval
            stopNotifyTimer = new CountDownTimer(actualLocationTimer, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {

                    showTrackingOnDialog();

                }
            };

            stopNotifyTimer.start();

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // Stop resets the menu locally before the server call; onTrackingStopped repeats the
            // same resets when the server confirms.
            alertDialogBuilder.setTitle("Stop Tracking").setMessage("Tracking is On")
                    .setPositiveButton("Stop", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            if (stopNotifyTimer != null) {
                                stopNotifyTimer.cancel();
                            }

                            if (trackingTimer != null) {
                                trackingTimer.cancel();
                            }
                            isTracking = false;
                            optionsMenu.findItem(R.id.trackMe).setTitle("Start Tracking");
                            optionsMenu.findItem(R.id.trackMe).setIcon(R.drawable.start_tracking_selector);
                            requestStopTracking();

                        }
                    }).setNegativeButton("Continue", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            trackingOnDialog = alertDialogBuilder.create();

            // The prompt cannot be dismissed by back or an outside tap, so the user has to choose
            // Stop or Continue.
            if (!isFinishing() && trackingOnDialog != null) {
                if (!trackingOnDialog.isShowing()) {
                    trackingOnDialog.setCancelable(false);
                    trackingOnDialog.show();

                    if (isPaused) {
                        showNotification("Tracking is On");
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lazily creates busInfoMap; message handling and route loading call it before touching the
     * map.
     */
    private void ensureBusInfoMap() {

        if (busInfoMap == null)
            busInfoMap = new HashMap<>();
    }

    private PendingIntent getGeofenceIntent() {
        return buildGeofenceIntent();

    }

    /**
     * Returns the cached intent once it exists, so repeated connections reuse one PendingIntent;
     * FLAG_UPDATE_CURRENT keeps a matching existing PendingIntent and only replaces its extras.
     */
    private PendingIntent buildGeofenceIntent() {
        if (geofencePendingIntent != null)
            return geofencePendingIntent;

        Intent intent = new Intent(this, GeofenceTransitionReceiver.class);
        intent.setAction("geofence_transition_action");
        return PendingIntent.getBroadcast(this, R.id.geofence_transition_intent, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void openTimetable() {
        startActivity(new Intent(this, TimetableActivity.class));
    }

    /**
     * Returns 0 for every stop, so the stopDelay * 20 term in addEtaForStop adds no seconds.
     */
    private int getStopDelay(int stopMinutes, BusStop busStop) {
        return 0;
    }

    /**
     * Adds 0.5 before the int cast to round to the nearest pixel; e.g. 59 dp at density 2.0 gives
     * 118.5 and so 118, and at density 1.5 gives 89.0 and so 89.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Formats the system clock at the moment of the call; the argument does not change the result.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatCurrentTime(long currentTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
        return format.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Reads the number column of the first row for the picked contact URI and removes all
     * whitespace, e.g. "012 345 678" becomes "012345678". On any failure it returns what was read
     * so far, which is empty when nothing was read; the cursor is closed in either case.
     */
    private String getPhoneFromContact(Intent data) {
        String number = "";
        Cursor cursor = null;
        try {
            Uri result = data.getData();
            String[] projectionArr = {ContactsContract.CommonDataKinds.Phone.NUMBER};
            cursor = getContentResolver().query(result, projectionArr, null, null, null);
            cursor.moveToFirst();

            int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            number = cursor.getString(phoneIndex);

            return number.replaceAll("\\s", "");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return number;
    }

    /**
     * Builds the payload for every publish from this screen with keys msisdn, trackId, alerttype,
     * clientTime, latitude, longitude and accuracy; the caller chooses the alert type and the
     * client time.
     */
    private String buildLocationJson(String msisdn, String trackId, String clientTime, double latitude, double longitude, String accuracy, String alertType) {
        JSONObject json = new JSONObject();

        try {

            json.put("msisdn", msisdn);
            json.put("trackId", trackId);
            json.put("alerttype", alertType);
            json.put("clientTime", clientTime);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("accuracy", accuracy);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json.toString();

    }

    /**
     * Does not talk to the broker itself: it starts MqttService with ACTION_PUBLISH and the JSON
     * in the message extra, adding the saved msisdn to the payload.
     */
    private void publishLocation(double latitude, double longitude, String accuracy, String alertType,
                                 String clientTime, String trackId) {
        String msisdn = app.getValue("msisdn");
        Intent i = new Intent(this, MqttService.class);
        i.setAction(MqttService.ACTION_PUBLISH);
        String message = buildLocationJson(msisdn, trackId, clientTime, latitude, longitude, accuracy, alertType);
        i.putExtra("message", message);
        Log.d("DEBUG kEY", "PUBLISHH from Activity:::");

        startService(i);
    }

    /**
     * One-shot timer: ticks are ignored and onFinish opens the first tracking prompt, after which
     * showTrackingOnDialog keeps re-arming its own timer. onTrackingStarted passes
     * location_update_start_timer seconds times 1000 plus 1000, e.g. "60" gives 61000 ms.
     */
    private void startTrackingTimer(long millsToExpire, long countDownTime) {
        trackingTimer = new CountDownTimer(millsToExpire, countDownTime) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                showTrackingOnDialog();

            }
        };

        trackingTimer.start();
    }

    /**
     * Fills the shared info-window views for one marker; called from MarkerInfoAdapter each time
     * the contents are built, so it shows etaList from the latest computeEtas call.
     */
    private void updateInfoWindow(MapMarker marker) {

        busStopNameText.setText("");
        markerInfoText.setText("");

        // The remove icon appears only on the marker whose title matches the reminder's, compared
        // without case.
        if (reminderMarker != null) {
            if (marker.getTitle().equalsIgnoreCase((reminderMarker.getTitle()))) {
                reminderButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.remove_remindme_icon));
            } else {
                reminderButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.remindmeicon));
            }
        } else {
            reminderButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.remindmeicon));
        }

        // ETA text and the reminder button show only when at least one bus is known and etaList
        // joins to non-empty text; otherwise just the stop name shows and the button is hidden, so
        // reminders can only be set on stops with an estimate.
        if (busInfoMap != null && busInfoMap.size() != 0) {
            if (etaList != null && etaList.size() != 0) {
                if (!joinLines(etaList).isEmpty()) {

                    busStopNameText.setText("Bus Stop : " + selectedStopName);
                    markerInfoText.setText(joinLines(etaList));
                    reminderButton.setVisibility(View.VISIBLE);
                    app.showToast("Note: ETA is calculated based on average speed only", Toast.LENGTH_SHORT);
                } else {
                    busStopNameText.setText("Bus Stop : " + selectedStopName);
                    reminderButton.setVisibility(View.GONE);
                }

            } else {
                busStopNameText.setText("Bus Stop : " + selectedStopName);
                reminderButton.setVisibility(View.GONE);
            }

        } else {
            busStopNameText.setText("Bus Stop : " + selectedStopName);
            reminderButton.setVisibility(View.GONE);
        }

    }

    /**
     * Rebuilds etaList for one stop with one line per bus that has a usable on-path location. For
     * each bus it finds the stop's index on the route (startingIndex) and the bus's index
     * (endIndex), decides isNearStop, and passes both indices with the bus's break data to
     * addEtaForStop. isMarkerSelected is false from the stop spinner, which lets addEtaForStop
     * move the camera and open the info window.
     */
    private void computeEtas(BusStop busStop, boolean isMarkerSelected) {

        try {
            etaList = new ArrayList<>();
            // alertType and onPathLocation are first set by a position message, so before any bus
            // reports etaList stays empty.
            if (alertType != null && onPathLocation != null) {

                for (Map.Entry<String, BusInfo> busInfoEntry : busInfoMap.entrySet()) {
                    stopDelay = 0;
                    int startingIndex = 0;
                    int endIndex = 0;

                    LatLng wayMarker = null;

                    Location busStopLocation = new Location("");
                    busStopLocation.setLatitude(busStop.getLatLng().latitude);
                    busStopLocation.setLongitude(busStop.getLatLng().longitude);

                    Location shuttleLocation = new Location("shuttleLocation");

                    shuttleLocation.setLatitude(busInfoEntry.getValue().getLocation().latitude);
                    shuttleLocation.setLongitude(busInfoEntry.getValue().getLocation().longitude);

                    // The on-path location must be "lat,lng"; any other number of parts skips the
                    // bus, as does a zero latitude or longitude. A null value throws and ends the
                    // whole loop in the outer catch.
                    List<String> wayPoints = Arrays.asList(busInfoEntry.getValue().getOnPathLocation().split(","));

                    if (wayPoints.size() == 2) {
                        wayMarker = new LatLng(Double.parseDouble(wayPoints.get(0)), Double.parseDouble(wayPoints.get(1)));
                    }

                    if (wayMarker == null) {
                        continue;
                    }

                    if (wayMarker.latitude != 0 && wayMarker.longitude != 0) {

                        Location wayPointLoc = new Location("");
                        wayPointLoc.setLatitude(wayMarker.latitude);
                        wayPointLoc.setLongitude(wayMarker.longitude);

                        // Without a user point the route is one path: startingIndex is the stop's
                        // nearest index in routePoints and isNearStop is a plain 100 m distance
                        // test between bus and stop.
                        if (userPoint == null) {
                            startingIndex = MapUtils.getInstance().findNearestIndex(busStop.getLatLng(), routePoints);
                            if (MapUtils.getInstance().isValidLocation(shuttleLocation)) {
                                if (shuttleLocation.distanceTo(busStopLocation) <= 100) {
                                    isNearStop = true;
                                } else {
                                    isNearStop = false;
                                }
                            }

                        } else {
                            // With a user point the stop's half decides the index base:
                            // forwardWayPoints starts at routePoints index 0, so a forward stop's
                            // index is used as is, while a backward stop adds
                            // forwardWayPoints.size(); e.g. with 40 forward points, a backward
                            // stop nearest backward index 5 gets startingIndex 45. A stop in
                            // neither list keeps 0.
                            if (forwardStops.contains(busStop.getLatLng())) {
                                currentDirection = "F";
                                startingIndex = MapUtils.getInstance().findNearestIndex(busStop.getLatLng(), forwardWayPoints);
                                if (busInfoEntry.getValue().getDirection().equalsIgnoreCase("F")) {
                                    checkApproachingWayPoints(forwardWayPoints, wayPointLoc, shuttleLocation, busStopLocation, busInfoEntry.getValue().getDirection());

                                } else if (busInfoEntry.getValue().getDirection().equalsIgnoreCase("R")) {
                                    checkApproachingWayPoints(backwardWayPoints, wayPointLoc, shuttleLocation, busStopLocation, busInfoEntry.getValue().getDirection());
                                }
                            }

                            if (backwardStops.contains(busStop.getLatLng())) {
                                currentDirection = "R";
                                startingIndex = MapUtils.getInstance().findNearestIndex(busStop.getLatLng(), backwardWayPoints) + forwardWayPoints.size();

                                if (busInfoEntry.getValue().getDirection().equalsIgnoreCase("F")) {
                                    checkApproachingWayPoints(forwardWayPoints, wayPointLoc, shuttleLocation, busStopLocation, busInfoEntry.getValue().getDirection());

                                } else if (busInfoEntry.getValue().getDirection().equalsIgnoreCase("R")) {
                                    checkApproachingWayPoints(backwardWayPoints, wayPointLoc, shuttleLocation, busStopLocation, busInfoEntry.getValue().getDirection());

                                }
                            }

                        }

                        // endIndex is measured against the full routePoints, so both indices share
                        // one scale.
                        endIndex = MapUtils.getInstance().findNearestIndex(wayMarker, routePoints);
                        stopDelay = getStopDelay(0, busStop);

                        float speed = 0;
                        // A missing or non-numeric speed leaves 0.
                        try {
                            speed = Float.valueOf(busInfoEntry.getValue().getSpeed());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        addEtaForStop(busStop, isMarkerSelected, stopDelay, busInfoEntry.getValue().getMsisdn()
                                , busInfoEntry.getValue().getBreakClientTime(), busInfoEntry.getValue().getBreakType(), speed, startingIndex, endIndex);
                    }

                }
                System.out.print("ETA List" + etaList.toString() + "\n");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Appends the line for one bus to etaList. Its route is found by comparing routeId with
     * getRouteIdByName(routeName), and if several entries match, the last one's speed table is
     * used. The bracket must satisfy start_hour <= current hour < end_hour, e.g. at 09:40 hour 9
     * falls in 8 to 10 but not in 9 to 9. With no matching route the null table throws into the
     * catch and no line is added.
     */
    private void addEtaForStop(BusStop busStop, boolean isMarkerSelected, int stopDelay, String msisdn, String breakClientTime, String breakType, float speed, int startIndex, int endIndex) {
        etaMinutes = 0;
        etaText = "";
        breakDuration = 0;
        breakTimeText = "";
        try {

            String routeArrayString = app.getValue("routesArray");

            JSONArray routeArray = new JSONArray(routeArrayString);

            JSONArray routeSpeedDetailsArray = null;

            for (int n = 0; n < routeArray.length(); n++) {
                JSONObject object = routeArray.getJSONObject(n);
                if (object.getString("routeId").equalsIgnoreCase(getRouteIdByName(routeName))) {
                    routeSpeedDetailsArray = object.getJSONArray("routeSpeedDetails");
                }

            }

            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);

            for (int m = 0; m < routeSpeedDetailsArray.length(); m++) {
                JSONObject speedObject = routeSpeedDetailsArray.getJSONObject(m);

                // Only the first speed bracket covering the current hour is used
                if (Integer.parseInt(speedObject.getString("start_hour")) <= hour && Integer.parseInt(speedObject.getString("end_hour")) > hour) {

                    int defaultSpeed = Integer.parseInt(speedObject.getString("speed"));

                    // The estimate takes routePoints, both indices and the bracket speed;
                    // stopDelay is 0, so the added term is 0 seconds.
                    float etaTimeSec = MapUtils.getInstance().estimateTravelSeconds(routePoints, endIndex, startIndex, defaultSpeed)
                            + (stopDelay * 20);

                    System.out.println(etaTimeSec + " seconds");
                    // A bus counts as on break when both break fields are non-empty; the remaining
                    // break seconds are added to travel time, e.g. 600 s of travel with 300 s of
                    // break left gives 900 s, and breakTimeText then equals etaText because both
                    // format the same total.
                    boolean onBreak = breakType != null && !breakType.isEmpty() && breakClientTime != null && !breakClientTime.isEmpty();
                    if (onBreak) {
                        Log.d("VShuttleHomeActivity", "Normal Time" + etaTimeSec + "Breaktime Additional Time" + getBreakRemainingSeconds(breakClientTime, breakType));
                        breakDuration = getBreakRemainingSeconds(breakClientTime, breakType);
                        etaTimeSec = etaTimeSec + breakDuration;
                        breakTimeText = MapUtils.getInstance().formatDuration(etaTimeSec, false);
                        System.out.println("addedBreakTime" + breakTimeText + " min\n");
                    }

                    etaText = MapUtils.getInstance().formatDuration(etaTimeSec, false);

                    // An empty formatted string is shown as 0 mins.
                    if (etaText.isEmpty()) {
                        etaText = "0 mins";
                    }
                    busNumber = vehicleNumbers.get(msisdn);
                    System.out.println("Bus Number" + busNumber);

                    // A bus within 100 m shows 0 mins unless it is on break, in which case the
                    // break-inclusive time is shown instead.
                    if (isNearStop) {
                        if (onBreak) {
                            etaList.add(busNumber + "\t\t" + breakTimeText);
                        } else {
                            etaList.add(busNumber + "\t\t0 mins");
                        }
                    } else {

                        if (onBreak) {
                            etaList.add(busNumber + "\t\t" + breakTimeText);
                        } else {
                            etaList.add(busNumber + "\t\t" + etaText);
                        }
                    }

                    // Cleared so the next bus in computeEtas starts from false unless its own
                    // check sets it.
                    isNearStop = false;

                    System.out.print("ETA List in parse speed details" + etaList.toString() + "\n");

                    selectedStopName = busStop.getName();
                    // From a marker tap the tapped marker is already highlighted, so only the
                    // spinner path resets every stop icon, highlights stop position - 1 and shows
                    // the info window again now that etaList holds the new lines.
                    if (!isMarkerSelected) {
                        for (int z = 0; z < busStops.size(); z++) {
                            busStopMarkerList.get(z).setIcon(MarkerIcons.fromResource(R.drawable.ic_bus_stop));
                        }

                        MapMarker marker = busStopMarkerList.get(busStopSpinner.getSelectedItemPosition() - 1);

                        marker.setIcon(MarkerIcons.fromResource(R.drawable.bus_stop_selected));
                        googleMap.animateCamera(CameraUpdates.newLatLng(marker.getPosition()));
                        marker.showInfoWindow();
                    }
                    return;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fires the reminder alarm at most once per reminder, guarded by hasArrived. Without a user
     * point it needs only the bus within 100 m of the stop; with one, checkWayPointArrival also
     * needs the bus's on-path location within 5 m of a point in its own direction's list and that
     * direction to equal the stop's half.
     */
    private void checkArrival(LatLng busLocation, Location remindLocation, String onPathRemindLocation) {
        Location shuttleLocation = new Location("shuttleLocation");
        shuttleLocation.setLatitude(busLocation.latitude);
        shuttleLocation.setLongitude(busLocation.longitude);

        LatLng wayMarker = null;
        // The on-path location must split into exactly two numbers; anything else skips the check.
        List<String> wayPoints = Arrays.asList(onPathRemindLocation.split(","));

        if (wayPoints.size() == 2) {
            wayMarker = new LatLng(Double.parseDouble(wayPoints.get(0)), Double.parseDouble(wayPoints.get(1)));
        }

        if (wayMarker != null) {
            if (wayMarker.latitude != 0 && wayMarker.longitude != 0) {

                Location wayPointLoc = new Location("");
                wayPointLoc.setLatitude(wayMarker.latitude);
                wayPointLoc.setLongitude(wayMarker.longitude);

                if (userPoint == null) {

                    if (shuttleLocation != null && shuttleLocation.distanceTo(remindLocation) <= 100 && !hasArrived) {
                        stopAlarm();
                        playBeep(true);
                        hasArrived = true;
                        showArrivalAlert();
                    }
                } else {

                    LatLng remindLatLng = new LatLng(remindLocation.getLatitude(), remindLocation.getLongitude());

                    // currentDirection is set before checkWayPointArrival because that method
                    // compares the bus direction with it.
                    if (forwardStops.contains(remindLatLng)) {
                        currentDirection = "F";

                        // busDirection was parsed from the same message just before this call.
                        if (busDirection.equalsIgnoreCase("F")) {
                            checkWayPointArrival(forwardWayPoints, wayPointLoc, shuttleLocation, remindLocation, busDirection);

                        } else if (busDirection.equalsIgnoreCase("R")) {
                            checkWayPointArrival(backwardWayPoints, wayPointLoc, shuttleLocation, remindLocation, busDirection);
                        }
                    }

                    if (backwardStops.contains(remindLatLng)) {
                        currentDirection = "R";

                        if (busDirection.equalsIgnoreCase("F")) {
                            checkWayPointArrival(forwardWayPoints, wayPointLoc, shuttleLocation, remindLocation, busDirection);

                        } else if (busDirection.equalsIgnoreCase("R")) {
                            checkWayPointArrival(backwardWayPoints, wayPointLoc, shuttleLocation, remindLocation, busDirection);

                        }
                    }
                }

            }
        }
    }

    /**
     * Two-button dialog; OK closes it and starts the passed intent, here the location source
     * settings.
     */
    @SuppressLint("NewApi")
    private void showGpsWarningDialog(String message, final Intent settingsIntent) {
        try {
            final Dialog gpsWarningDialog = new Dialog(context);
            gpsWarningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            gpsWarningDialog.setContentView(R.layout.gps_warning_dialog);

            Button confirmButton = (Button) gpsWarningDialog.findViewById(R.id.dialog_ok);
            Button cancelButton = (Button) gpsWarningDialog.findViewById(R.id.dialog_cancel);

            confirmButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    gpsWarningDialog.dismiss();
                    startActivity(settingsIntent);

                }
            });

            cancelButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    gpsWarningDialog.dismiss();
                }
            });

            gpsWarningDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds stop lists and markers for the named route from the stored routes JSON. Each
     * routeDetails entry has a type: UPOINT sets userPoint, BUSSTOP adds a stop, marker, spinner
     * name and LatLng in that order so the lists stay index-aligned, and a location equal to
     * destinationName sets destinationLatLng.
     */
    private void loadBusStops(String routeName, JSONArray routesArray) {

        try {
            busStops.clear();
            busStopMarkers = new HashMap<>();
            busStopNames.clear();
            busStopMarkerList.clear();
            stopLatLngs.clear();
            busStopNames.add("Select a Bus Stop");

            if (routesArray != null && !routesArray.toString().isEmpty()) {
                for (int n = 0; n < routesArray.length(); n++) {
                    JSONObject object = routesArray.getJSONObject(n);

                    if (object.getString("routeId").equalsIgnoreCase(getRouteIdByName(routeName))) {
                        JSONArray routeDetailsArray = object.getJSONArray("routeDetails");

                        for (int p = 0; p < routeDetailsArray.length(); p++) {
                            JSONObject innerObject = routeDetailsArray.getJSONObject(p);
                            double lat = Double.valueOf(innerObject.getString("latitude"));
                            double lng = Double.valueOf(innerObject.getString("longitude"));
                            String location = innerObject.getString("location");
                            String type = innerObject.getString("type");

                            if (location.equalsIgnoreCase(destinationName)) {
                                destinationLatLng = new LatLng(lat, lng);
                            }

                            if (type.equalsIgnoreCase("UPOINT")) {
                                userPoint = new LatLng(lat, lng);
                            }

                            if (type.equalsIgnoreCase("BUSSTOP")) {
                                currentBusStop = new BusStop(location, new LatLng(lat, lng));

                                addBusStopMarker(currentBusStop, 0.0F, currentBusStop.getName());

                                busStops.add(currentBusStop);
                                busStopNames.add(currentBusStop.getName());
                                stopLatLngs.add(new LatLng(lat, lng));

                            }

                            if (type.equalsIgnoreCase("DESTINATION")) {

                            }

                            if (type.equalsIgnoreCase("SOURCE")) {

                            }
                        }

                    }

                }
            }

            // Setting the adapter again makes the spinner show the refilled names after the
            // backing list was cleared.
            busStopSpinner.setAdapter(busStopAdapter);
            busStopSpinner.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks for the first point of wayPoints within 5 m of the bus's on-path location; only that
     * point is judged, and the loop stops there whether or not the alarm fires. With no point that
     * close nothing happens.
     */
    private void checkWayPointArrival(List<LatLng> wayPoints, Location wayPointLoc, Location
            shuttleLocation, Location reminderLocation, String direction) {

        for (int i = 0; i < wayPoints.size(); i++) {

            Location loc = new Location("");
            loc.setLatitude(wayPoints.get(i).latitude);
            loc.setLongitude(wayPoints.get(i).longitude);
            if (loc.distanceTo(wayPointLoc) <= 5) {

                // The alarm needs the bus within 100 m of the reminder stop and running in the
                // stop's half; stopAlarm ends any sound still playing before the looping beep
                // starts.
                if (shuttleLocation != null && shuttleLocation.distanceTo(reminderLocation) <= 100
                        && direction.equalsIgnoreCase(currentDirection) && !hasArrived) {
                    stopAlarm();
                    playBeep(true);
                    hasArrived = true;
                    showArrivalAlert();
                    return;
                }

                break;

            }

        }

    }

    /**
     * Refills routeNames from the routes array, keeping only routes whose activeBuses is above 0
     * and recording their ids in routeIdToName; offline the list keeps only the placeholder and no
     * message is set. The saved route name is then selected, compared without case, e.g. saved
     * "route a" selects "Route A".
     */
    private void loadRoutes(JSONArray routesArray) {

        try {
            routeNames.clear();
            routeNames.add("Select a Route");
            String currentRouteName = app.getValue("routeName");

            if (NetworkUtils.getInstance().isConnected(this)) {
                if (!routesArray.toString().isEmpty()) {

                    for (int i = 0; i < routesArray.length(); i++) {

                        JSONObject object = routesArray.getJSONObject(i);

                        if (object.has("activeBuses") && Integer.parseInt(object.getString("activeBuses")) > 0) {
                            String id = object.getString("routeId");
                            String name = object.getString("routeName");

                            routeIdToName.put(id, name);
                            routeNames.add(name);
                        }
                    }
                }

                // Size 1 means only the placeholder is left, i.e. no route has an active bus.
                if (routeNames.size() == 1) {
                    noBusesText.setText("No buses are running at this moment.");
                    noBusesText.setVisibility(View.VISIBLE);
                }

            }

            routeSpinner.setAdapter(routeAdapter);

            for (int i = 0; i < routeNames.size(); i++) {
                // A null saved name throws here and is caught, leaving the spinner at position 0.
                if (currentRouteName.equalsIgnoreCase(routeNames.get(i))) {
                    routeSpinner.setSelection(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Decodes the whole image at full size from a read-only descriptor; BitmapFactory returns null
     * rather than throwing when the data cannot be decoded.
     */
    private Bitmap loadBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    /**
     * Keeps only numbers that pass the phone check, names them from the device contacts, saves
     * them as JSON under shareContacts and reloads the dialog fields from that JSON.
     * emergencyContacts is replaced with the valid list, which saveContacts counts afterwards.
     */
    private void saveEmergencyContacts(String alertNo1, String alertNo2, int addNumberFlag) {
        String name1 = "";
        String name2 = "";

        emergencyContacts = new ArrayList<>();

        if (ValidationUtils.getInstance().isValidPhoneNumber(alertNo1)) {
            EmergencyContact contact1 = new EmergencyContact();

            name1 = ContactUtils.getInstance().getContactName(alertNo1, app);

            // The contact lookup returns the number itself when no contact matches, which is then
            // stored as Unknown.
            if (name1.equalsIgnoreCase(alertNo1)) {
                name1 = "Unknown";
            }

            contact1.setName(name1);
            contact1.setNumber(alertNo1);

            emergencyContacts.add(contact1);

        }

        if (ValidationUtils.getInstance().isValidPhoneNumber(alertNo2)) {
            EmergencyContact contact2 = new EmergencyContact();

            name2 = ContactUtils.getInstance().getContactName(alertNo2, app);

            if (name2.equalsIgnoreCase(alertNo2)) {
                name2 = "Unknown";
            }

            contact2.setName(name2);
            contact2.setNumber(alertNo2);

            emergencyContacts.add(contact2);
        }

        // The saved JSON is what loadShareContacts reads, so the fields are refreshed from exactly
        // what was stored.
        String shareContactsJson = new Gson().toJson(new EmergencyContactList(emergencyContacts));

        app.putValue("shareContacts", shareContactsJson);
        loadShareContacts();

    }

    /**
     * Joins lines with newlines and no trailing one, e.g. ["A 5 mins", "B 0 mins"] becomes "A 5
     * mins\nB 0 mins"; an empty list gives an empty string.
     */
    private String joinLines(List<String> etaLines) {

        String text = "";

        try {
            for (int i = 0; i < etaLines.size(); i++) {

                if (i == etaLines.size() - 1) {
                    text = text + etaLines.get(i);
                } else {
                    text = text + etaLines.get(i) + "\n";
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Confirmation before setting an arrival reminder on the tapped stop marker; setReminder
     * replaces any earlier reminder.
     */
    private void showReminderDialog(final MapMarker marker) {

        try {
            final Dialog arrivalReminderDialog = new Dialog(context);
            arrivalReminderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            arrivalReminderDialog.setContentView(R.layout.reminder_dialog);

            Button setButton = (Button) arrivalReminderDialog.findViewById(R.id.dialog_ok);
            Button cancelButton = (Button) arrivalReminderDialog.findViewById(R.id.dialog_cancel);
            TextView message = (TextView) arrivalReminderDialog.findViewById(R.id.dialog_message);
            message.setText("Would you like to set a reminder when the bus reaches to this busstop?");

            setButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    arrivalReminderDialog.dismiss();
                    setReminder(marker);

                }
            });

            cancelButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    arrivalReminderDialog.dismiss();
                }
            });

            arrivalReminderDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets isNearStop from the first list point within 5 m of the bus's on-path location: true
     * when the bus is within 100 m of the stop and its direction equals currentDirection, false
     * otherwise. When no point is that close, isNearStop keeps whatever value it had.
     */
    private void checkApproachingWayPoints(List<LatLng> wayPoints, Location wayPointLoc, Location
            shuttleLocation, Location busStopLocation, String direction) {

        for (int i = 0; i < wayPoints.size(); i++) {

            Location loc = new Location("");
            loc.setLatitude(wayPoints.get(i).latitude);
            loc.setLongitude(wayPoints.get(i).longitude);
            if (loc.distanceTo(wayPointLoc) <= 5) {

                if (shuttleLocation != null) {
                    if (shuttleLocation.distanceTo(busStopLocation) <= 100 && direction.equalsIgnoreCase(currentDirection)) {
                        isNearStop = true;
                        return;
                    }
                    isNearStop = false;
                    return;
                }

                break;

            }

        }

    }

    /**
     * Seconds left of a bus break: elapsed seconds since the break's client time are subtracted
     * from the configured length for the type, where "5" uses breakfastTime, "6" lunchTime and "7"
     * snackTime. "8" and "9" map to indices with no case and give 0, as does any other type.
     * Negative results and a break time in the future also give 0. E.g. breakfastTime "900" and a
     * break started 300 s ago leaves 600.
     */
    private float getBreakRemainingSeconds(String timeInMillis, String breakType) {

        int remainingBreakSeconds = 0;

        Date now = new Date();
        long currentTime = now.getTime();
        long breakTime = Long.parseLong(timeInMillis);
        long differenceMillis = currentTime - breakTime;
        int differenceSeconds = (int) differenceMillis / 1000;
        if (differenceSeconds >= 0) {
            int selectedBreak = -1;

            switch (breakType) {
                case "5":
                    selectedBreak = 0;
                    break;

                case "6":
                    selectedBreak = 1;
                    break;

                case "7":
                    selectedBreak = 2;
                    break;

                case "9":
                    selectedBreak = 3;
                    break;

                case "8":
                    selectedBreak = 4;
                    break;

                default:
                    break;
            }

            switch (selectedBreak) {
                case 0:
                    remainingBreakSeconds = Integer.valueOf(breakfastTime) - differenceSeconds;

                    break;

                case 1:
                    remainingBreakSeconds = Integer.valueOf(lunchTime) - differenceSeconds;

                    break;

                case 2:
                    remainingBreakSeconds = Integer.valueOf(snackTime) - differenceSeconds;

                    break;

                default:
                    break;
            }

            if (remainingBreakSeconds >= 0) {
                return remainingBreakSeconds;
            } else {
                return 0;
            }

        } else {
            return 0;
        }

    }

    /**
     * Opens the contact picker limited to phone numbers; request codes 2 and 3 tell
     * onActivityResult to fill the second or third number field.
     */
    private void pickContact(int requestCode) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
        pickIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(pickIntent, requestCode);
    }

    /**
     * Only one reminder exists at a time; a new one replaces the marker, stop location and route
     * of the last. The route recorded is the current routeName, so messages from other routes
     * never trigger it.
     */
    private void setReminder(MapMarker marker) {

        try {
            if (marker != null) {

                isReminderSet = true;
                reminderMarker = marker;
                reminderRoute = routeName;

                reminderLocation = new Location("Selected Bus Stop");
                reminderLocation.setLatitude(marker.getPosition().latitude);
                reminderLocation.setLongitude(marker.getPosition().longitude);
            }

            reminderButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.remove_remindme_icon));

            if (marker != null) {
                marker.hideInfoWindow();
                app.showToast("Reminder set for " + marker.getTitle(), Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the picked image into MediaStore and crops the copy's URI, asking for a square 300 by
     * 300 result returned as bitmap data in the extras under request code 2018. If the copy fails
     * the original URI is cropped; if no crop activity exists a toast is shown.
     */
    private void cropImage(Uri picUri) {
        try {
            try {

                Bitmap bitmap = loadBitmapFromUri(picUri);

                picUri = saveBitmapToUri(this.context, bitmap);

            } catch (IOException e) {
                e.printStackTrace();
            }

            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(picUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 300);
            cropIntent.putExtra("outputY", 300);
            cropIntent.putExtra("return-data", true);
            startActivityForResult(cropIntent, 2018);
        }
        catch (ActivityNotFoundException anfe) {
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Makes a rounded copy of the bitmap: an opaque oval filling the bounds is drawn first, then
     * the bitmap is drawn with SRC_IN, which keeps source pixels only where the oval is, so the
     * corners stay transparent. A 300 by 400 input gives a 300 by 400 ellipse, not a circle.
     */
    public Bitmap toCircleBitmap(Bitmap bitmap) {

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.RED);
        canvas.drawOval(rectF, paint);

        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Stores the bitmap as a new MediaStore image and returns its content URI parsed from the
     * string insertImage returns.
     */
    public Uri saveBitmapToUri(Context context, Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Looks up the file path in the image's DATA column, reading the first row of the query.
     */
    public String getRealPathFromUri(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        cursor.close();
        return path;
    }

    /**
     * Slides a bus marker from its current position to finalPosition over 500 ms, rotating it each
     * frame to the bearing toward the target. It then registers the marker under the id held by
     * busInfoMap for slotId; onMessageReceived calls this before storing the new BusInfo, so the
     * id comes from the previous entry, which has the same id.
     */
    public void animateBusMarker(final MapMarker marker, final LatLng finalPosition, final
    LatLngInterpolator latLngInterpolator, final String slotId) {
        final LatLng startPosition = marker.getPosition();
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            @SuppressLint("NewApi")
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fractionValue = valueAnimator.getAnimatedFraction();
                LatLng newPosition = latLngInterpolator.interpolate(fractionValue, startPosition, finalPosition);

                Location current = new Location("StartLocation");
                current.setLatitude(marker.getPosition().latitude);
                current.setLongitude(marker.getPosition().longitude);

                Location target = new Location("end");
                target.setLatitude(finalPosition.latitude);
                target.setLongitude(finalPosition.longitude);

                // The bearing is recomputed from the marker's current position on each frame, so
                // the heading follows the remaining leg rather than the start point.
                bearing = current.bearingTo(target);

                marker.setFlat(true);

                try {
                    marker.setIcon(MarkerIcons.fromResource(R.drawable.ic_bus_icon));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                marker.setAnchor(0.5f, 0.5f);
                marker.setRotation(bearing);

                marker.setPosition(newPosition);

            }
        });
        valueAnimator.setFloatValues(0, 1);
        valueAnimator.setDuration(500);
        valueAnimator.start();

        if (busMarkers != null) {
            if (busInfoMap != null) {
                busMarkers.put(busInfoMap.get(slotId).getId(), marker);
            }
        }

    }

    /**
     * Adds markers in creation order to busStopMarkerList, which keeps that list aligned with
     * busStops as loadBusStops builds both.
     */
    public void addBusStopMarker(BusStop busStop, float trackZone, String title) {
        MarkerOptions clickMarkerOptions = new MarkerOptions().position(busStop.getLatLng())
                .icon(MarkerIcons.fromResource(R.drawable.ic_bus_stop)).title(title);
        MapMarker mark = googleMap.addMarker(clickMarkerOptions);
        busStopMarkerList.add(mark);
        putBusStopMarker(busStop, mark);

    }

    public void putBusStopMarker(BusStop busStop, MapMarker marker) {
        ensureBusStopMap();
        busStopMarkers.put(busStop, marker);
    }

    /**
     * Creates the marker for a newly seen bus and keys it by the bus id.
     */
    public void addBusMarker(BusInfo busInfo) {

        MarkerOptions clickMarkerOptions = new MarkerOptions().position(busInfo.getLocation())
                .icon(MarkerIcons.fromResource(R.drawable.ic_bus_icon)).title(busInfo.getMarkerTitle());
        MapMarker marker = googleMap.addMarker(clickMarkerOptions);
        putBusMarker(busInfo, marker);

    }

    public void putBusMarker(BusInfo busInfo, MapMarker marker) {
        ensureBusMarkerMap();
        busMarkers.put(busInfo.getId(), marker);
    }

    @Override
    public void onResult(com.google.android.gms.common.api.Status status) {

    }

    /**
     * Runs on RoutePointsTask's background thread. Saves the RoutePoints object as wayPointsArray
     * and refills routePoints from the parsed paths; without that key the object is null, the save
     * throws into the catch and routePoints stays empty, so onRouteLoaded draws nothing.
     */
    public void onRoutePointsReceived(String routePointsJson) {

        try {

            JSONObject jsonObject = new JSONObject(routePointsJson);
            JSONObject jsonObjectWaypoints = null;
            if (jsonObject.has("RoutePoints")) {
                jsonObjectWaypoints = jsonObject.getJSONObject("RoutePoints");
            }

            app.putValue("wayPointsArray", jsonObjectWaypoints.toString());

            List<List<HashMap<String, String>>> wayPoints = null;

            try {
                wayPoints = RoutePointsParser.getInstance().parse(jsonObjectWaypoints);

            } catch (Exception e) {
                e.printStackTrace();
            }

            setRoutePoints(wayPoints);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each vehicle's mobile number to its vehicle number from the stored vehiclesArray; an
     * empty value loads nothing.
     */
    private void loadVehicleNumbers() {

        String vehiclesArrayString = app.getValue("vehiclesArray");

        try {
            if (!vehiclesArrayString.isEmpty()) {
                JSONArray vehiclesArray = new JSONArray(vehiclesArrayString);

                for (int i = 0; i < vehiclesArray.length(); i++) {
                    JSONObject object = vehiclesArray.getJSONObject(i);
                    String msisdn = object.getString("mobileNumber");
                    String vehicleNumber = object.getString("vehicleNumber");

                    vehicleNumbers.put(msisdn, vehicleNumber);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends feedback with the saved msisdn and the current time. Status 200 thanks the user; 201
     * to 203, an unreadable reply or a transport failure shows the retry toast; any other code
     * shows nothing beyond hiding the progress dialog.
     */
    public void sendFeedback(String category, String feedback) {

        try {

            String clientTime = formatCurrentTime(System.currentTimeMillis());
            String msisdn = app.getValue("msisdn");
            HeaderRequestTask feedbackTask = new HeaderRequestTask("http://controldesk.provider.example/SheShuttle/user/feedback.html");

            // Newlines become spaces because a header value cannot carry raw line breaks.
            feedbackTask.execute(new Header[][]{{new BasicHeader("MSISDN", msisdn)
                    , new BasicHeader("CLIENTTIME", clientTime)
                    , new BasicHeader("FEEDBACK", feedback.replace("\n", " "))
                    , new BasicHeader("CATEGORY", category)
            }});

            if (!isFinishing()) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            feedbackTask.setResponseListener(new ResponseListener() {

                @Override
                public void onSuccess(String response) {

                    if (!isFinishing()) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    try {

                        JSONObject profileObject = new JSONObject(response);
                        String statusCode = profileObject.getString("StatusCode");

                        if (statusCode.equalsIgnoreCase("200")) {

                            app.showToast("Thank you for Your Feedback.", Toast.LENGTH_SHORT);

                        } else if (statusCode.equalsIgnoreCase("201")) {

                            app.showToast("Unable to Update the details please try again", Toast.LENGTH_SHORT);

                        } else if (statusCode.equalsIgnoreCase("202")) {

                            app.showToast("Unable to Update the details please try again", Toast.LENGTH_SHORT);

                        } else if (statusCode.equalsIgnoreCase("203")) {

                            app.showToast("Unable to Update the details please try again", Toast.LENGTH_SHORT);

                        }
                    } catch (Exception e) {
                        app.showToast("Unable to Update the details please try again", Toast.LENGTH_SHORT);
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(String error) {

                    if (!isFinishing()) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    app.showToast("Unable to Update the details please try again", Toast.LENGTH_SHORT);

                }
            });

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Handles MQTT messages: bus positions, break notifications and route status updates.
     */
    @Override
    public void onMessageReceived(String topic, byte[] msg) {
        // Topics have three segments, kind/route/bus id; e.g. "x/R1/17" gives messageType "x",
        // messageRoute "R1" and busId "17". With fewer segments this throws, and the fields after
        // the missing segment keep the previous message's values.
        try {
            String[] topicParts = topic.split("/");

            messageType = topicParts[0];
            messageRoute = topicParts[1];
            busId = topicParts[2];

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Position messages count only for the selected route. A new bus with alert type "0" on a
        // started trip gets a BusInfo and a marker; a known bus with the same is animated to its
        // new place; alert type "2" or a trip marked NO removes the bus.
        if (messageType.equalsIgnoreCase("sheShuttle") && (routeName != null) && routeName.equalsIgnoreCase(messageRoute)) {

            try {

                String mqttMessage = new String(msg);
                JSONObject jsonObject = new JSONObject(mqttMessage);
                alertType = jsonObject.getString("alerttype");

                // isTripStarted is a field, so a message without the key reuses the value from the
                // previous message of any bus.
                if (jsonObject.has("isTripStarted") && !jsonObject.getString("isTripStarted").isEmpty()) {
                    isTripStarted = jsonObject.getString("isTripStarted");
                }

                ensureBusInfoMap();

                if (!busInfoMap.containsKey(busId) && alertType.equalsIgnoreCase("0") && isTripStarted.equalsIgnoreCase("YES")) {

                    if (jsonObject.has("direction")) {
                        busDirection = jsonObject.getString("direction");
                    }

                    if (jsonObject.has("d_to_opp")) {
                        distanceToOpposite = jsonObject.getString("d_to_opp");
                    }

                    if (jsonObject.has("onpathbuslocation")) {
                        onPathLocation = jsonObject.getString("onpathbuslocation");
                    }

                    double lat = Double.parseDouble(jsonObject.getString("latitude"));
                    double lng = Double.parseDouble(jsonObject.getString("longitude"));
                    busMsisdn = jsonObject.getString("msisdn");
                    busLocation = new LatLng(lat, lng);

                    // The first bus seen hides the no-buses text that onRouteLoaded showed.
                    if (noBusesText.getVisibility() == View.VISIBLE) {
                        noBusesText.setVisibility(View.GONE);
                    }

                    BusInfo busInfo = new BusInfo();
                    busInfo.setId(busId);
                    busInfo.setLocation(busLocation);
                    busInfo.setRouteName(routeName);
                    busInfo.setAlertType(alertType);
                    busInfo.setOnPathLocation(onPathLocation);
                    busInfo.setMsisdn(busMsisdn);
                    busInfo.setDirection(busDirection);
                    busInfo.setDistanceToOpposite(distanceToOpposite);
                    busInfo.setTripStarted(isTripStarted);

                    busInfoMap.put(busId, busInfo);

                    addBusMarker(busInfo);

                    // Each position update can fire the arrival reminder if it belongs to the
                    // reminder's route.
                    if (reminderLocation != null && reminderRoute != null) {

                        if (reminderRoute.equalsIgnoreCase(messageRoute)) {

                            checkArrival(busLocation, reminderLocation, onPathLocation);
                        }
                    }

                } else {
                    if (alertType.equalsIgnoreCase("0") && isTripStarted.equalsIgnoreCase("YES")) {

                        if (jsonObject.has("direction")) {
                            busDirection = jsonObject.getString("direction");
                        }

                        if (jsonObject.has("d_to_opp")) {
                            distanceToOpposite = jsonObject.getString("d_to_opp");
                        }

                        if (jsonObject.has("onpathbuslocation")) {
                            onPathLocation = jsonObject.getString("onpathbuslocation");
                        }

                        double lat = Double.parseDouble(jsonObject.getString("latitude"));
                        double lng = Double.parseDouble(jsonObject.getString("longitude"));
                        busMsisdn = jsonObject.getString("msisdn");
                        busLocation = new LatLng(lat, lng);

                        LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Default();
                        latLngInterpolator.interpolate(20, findBusMarker(busInfoMap.get(busId)).getPosition(), busLocation);

                        // findBusMarker resolves the marker through the BusInfo stored for this
                        // id, so busInfoMap and busMarkers must already hold it, which the
                        // first-seen branch ensures.
                        animateBusMarker(findBusMarker(busInfoMap.get(busId)), busLocation, latLngInterpolator, busId);

                        BusInfo busInfo = new BusInfo();
                        busInfo.setId(busId);
                        busInfo.setLocation(busLocation);
                        busInfo.setRouteName(routeName);
                        busInfo.setAlertType(alertType);
                        busInfo.setOnPathLocation(onPathLocation);
                        busInfo.setMsisdn(busMsisdn);
                        busInfo.setDirection(busDirection);
                        busInfo.setDistanceToOpposite(distanceToOpposite);
                        busInfo.setTripStarted(isTripStarted);

                        // The new BusInfo carries no break fields, so a position update clears any
                        // break recorded by a break message until the next break message arrives.
                        busInfoMap.put(busId, busInfo);

                        if (reminderLocation != null && reminderRoute != null) {
                            if (reminderRoute.equalsIgnoreCase(messageRoute)) {
                                checkArrival(busLocation, reminderLocation, onPathLocation);
                            }
                        }

                    } else if (alertType.equalsIgnoreCase("2") || isTripStarted.equalsIgnoreCase("NO")) {

                        // Removing the last bus brings back the no-buses text.
                        if (busInfoMap.containsKey(busId)) {
                            removeBusMarker(busInfoMap.get(busId));

                            busInfoMap.remove(busId);

                            if (busInfoMap.size() == 0) {
                                noBusesText.setText("No buses are running in this route currently.\nBuses will be operated between 8:00 AM to 12:00PM and 4:00PM to 9:30PM.");
                                noBusesText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (messageType.equalsIgnoreCase("break") && (routeName != null) && routeName.equalsIgnoreCase(messageRoute)) {

            // Break messages only update buses already known; they record the break time and type
            // on the BusInfo that addEtaForStop reads.
            try {

                if (busInfoMap != null) {

                    if (busInfoMap.containsKey(busId)) {

                        String breakMessage = new String(msg);
                        JSONObject jsonObjectBreak = new JSONObject(breakMessage);

                        if (jsonObjectBreak.has("clientTime")) {
                            breakClientTime = jsonObjectBreak.getString("clientTime");
                        }
                        if (jsonObjectBreak.has("breakType")) {
                            breakType = jsonObjectBreak.getString("breakType");
                        }

                        BusInfo busInfo = busInfoMap.get(busId);

                        busInfo.setBreakClientTime(breakClientTime);
                        busInfo.setBreakType(breakType);

                        busInfoMap.put(busId, busInfo);

                        if (breakType != null && !breakType.isEmpty()) {

                            // Types "8" and "9" switch the marker back to the plain bus icon and
                            // clear the fields, yet stay recorded on the BusInfo;
                            // getBreakRemainingSeconds returns 0 for them, so they add no time.
                            // Any other type shows the break icon.
                            if (breakType.equalsIgnoreCase("8") || breakType.equalsIgnoreCase("9")) {
                                findBusMarker(busInfoMap.get(busId)).setIcon(MarkerIcons.fromResource(R.drawable.ic_bus_icon));

                                breakClientTime = null;
                                breakType = null;
                            } else {
                                findBusMarker(busInfoMap.get(busId)).setIcon(MarkerIcons.fromResource(R.drawable.bus_break_icon));

                            }
                        }

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (messageType.equalsIgnoreCase("busstatus")) {

            // Route status messages are not filtered by the selected route; they add routes that
            // gain active buses and remove routes that stop with none.
            try {

                String message = new String(msg);
                JSONObject jsonObject = new JSONObject(message);

                String currentRouteName = app.getValue("routeName");

                String routename = null;
                String routeid = null;

                if (jsonObject.has("routename")) {
                    routename = jsonObject.getString("routename");
                }

                if (jsonObject.has("routeid")) {
                    routeid = jsonObject.getString("routeid");
                }

                int activeBuses = 0;

                if (jsonObject.has("activebuses")) {
                    activeBuses = Integer.parseInt(jsonObject.getString("activebuses"));

                    if (activeBuses > 0) {
                        // A route id already known is not added again, so repeated status messages
                        // do not duplicate spinner entries.
                        if (!routeIdToName.containsKey(routeid)) {
                            routeIdToName.put(routeid, routename);

                            routeNames.add(routename);

                        }

                        routeAdapter.notifyDataSetChanged();

                    }

                }

                if (jsonObject.has("status")) {
                    String status = jsonObject.getString("status");
                    // STARTED needs nothing beyond the active-bus handling above.
                    if (status.equalsIgnoreCase("STARTED")) {
                        return;
                    } else if (status.equalsIgnoreCase("STOPPED")) {
                        if (routeIdToName.containsKey(routeid)) {
                            if (activeBuses == 0) {

                                routeIdToName.remove(routeid);
                                routeNames.remove(routename);
                                // If the removed route is the one in use, the spinner returns to
                                // the placeholder.
                                if (currentRouteName.equalsIgnoreCase(routename)) {
                                    routeSpinner.setSelection(0);
                                }

                            }
                        }

                        routeAdapter.notifyDataSetChanged();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses only the last path in the parsed result, e.g. with two paths the second becomes the
     * route; a null or empty result leaves routePoints empty. The list is cleared and refilled in
     * place rather than replaced.
     */
    public void setRoutePoints(List<List<HashMap<String, String>>> result) {

        if (routePoints != null) {
            routePoints.clear();
        }

        if (result != null) {
            if (result.size() > 0) {

                List<HashMap<String, String>> path = result.get(result.size() - 1);
                ArrayList<LatLng> backPointsList = new ArrayList<>();

                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);

                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);

                    backPointsList.add(position);
                }

                routePoints.addAll(backPointsList);
            }
        }
    }

    /**
     * Linear search over busMarkers by bus id; returns null when the bus has no marker, and throws
     * if busMarkers was never created.
     */
    public MapMarker findBusMarker(BusInfo busInfo) {

        busMarkerIterator = busMarkers.entrySet().iterator();
        while (busMarkerIterator.hasNext()) {
            Map.Entry<String, MapMarker> busMarkerEntry = busMarkerIterator.next();
            String slotId = busMarkerEntry.getKey();

            if (busInfo.getId().equals(slotId)) {

                return busMarkerEntry.getValue();

            }
        }
        return null;
    }

    /**
     * Validates the two user-chosen contacts, saves them and shows one message. Matching non-empty
     * numbers are rejected; an invalid non-empty number gets its own toast while the valid one is
     * still saved; a number equal to the user's own msisdn blocks saving. E.g. a valid second
     * field and an empty third field saves one contact and reports an update, while two empty
     * fields with flag 0 ask for at least one number.
     */
    protected void saveContacts(int addNumberFlag) {

        String emergencyContact1 = "";
        String emergencyContact2 = "";
        String message;

        String msisdnStored = PreferenceUtils.getInstance().getString(this, "shuttle_users", "msisdn");

        emergencyContact1 = alertNumber2.getText().toString();
        emergencyContact2 = alertNumber3.getText().toString();

        ValidationUtils validation = ValidationUtils.getInstance();

        if (validation.isNotEmpty(emergencyContact1) && validation.isNotEmpty(emergencyContact2)
                && isSameNumber(emergencyContact1, emergencyContact2)) {

            message = "Both the emergency contacts should be different.";

        } else if (validation.isValidPhoneNumber(emergencyContact1) || validation.isValidPhoneNumber(emergencyContact2)
                || !validation.isNotEmpty(emergencyContact1) || !validation.isNotEmpty(emergencyContact2)) {

            if (!validation.isValidPhoneNumber(emergencyContact1) && validation.isNotEmpty(emergencyContact1)) {
                app.showToast("Please enter valid phone number for Emergency number-1", Toast.LENGTH_SHORT);
                // saveEmergencyContacts drops the invalid number, so the other one is still stored
                // before returning.
                saveEmergencyContacts(emergencyContact1, emergencyContact2, addNumberFlag);
                return;
            }

            if (!validation.isValidPhoneNumber(emergencyContact2) && validation.isNotEmpty(emergencyContact2)) {
                app.showToast("Please enter valid phone number for Emergency number-2", Toast.LENGTH_SHORT);
                saveEmergencyContacts(emergencyContact1, emergencyContact2, addNumberFlag);
                return;
            }

            // Either number matching the user's own msisdn, ignoring a leading 0 and the +91
            // prefix, stops the save entirely.
            if ((validation.isValidPhoneNumber(emergencyContact1) && validation.isNotEmpty(emergencyContact1) && isSameNumber(msisdnStored.trim(), emergencyContact1))
                    || (validation.isValidPhoneNumber(emergencyContact2) && validation.isNotEmpty(emergencyContact2) && isSameNumber(msisdnStored,
                    emergencyContact2))) {
                message = getString(R.string.cannotadd_selfno_inemergency_cntcts);
            } else {

                saveEmergencyContacts(emergencyContact1, emergencyContact2, addNumberFlag);

                switch (emergencyContacts.size()) {
                    case 0:

                        if (addNumberFlag == 0) {
                            message = "Please add at least one contact number to update";
                        } else {
                            message = "Emergency Contact Details Updated";
                        }
                        break;

                    case 1:
                    case 2:
                    case 3:
                        message = "Emergency Contact Details Updated";
                        break;
                    default:
                        return;
                }

            }

        } else {
            message = "Please enter valid phone numbers for emergency contacts";
        }

        app.showToast(message, Toast.LENGTH_SHORT);

    }

    /**
     * Shows a stored picture as a round button background; the path is remembered even when the
     * file cannot be decoded, so updateProfile still sends it.
     */
    public void setProfilePicture(String filePath) {
        Log.e("picturePath : ", "" + filePath);
        if (!filePath.isEmpty()) {

            profileBitmap = BitmapFactory.decodeFile(filePath);

            if (profileBitmap != null) {
                profileBitmap = toCircleBitmap(profileBitmap);

                BitmapDrawable drawable = new BitmapDrawable(getResources(), profileBitmap);
                uploadPictureButton.setBackgroundDrawable(drawable);
            }
            picturePath = filePath;
        }
    }

    /**
     * Replaces any open alert with a new non-cancellable one titled with the app name; OK
     * dismisses it.
     */
    public void showAlertDialog(String message, String title) {

        try {
            if (alertDialog != null && !isFinishing()) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }

            AlertDialog.Builder dialog = new AlertDialog.Builder(VTShuttleHomeActivity.this);
            dialog.setTitle(R.string.app_name);
            dialog.setMessage(message);
            dialog.setCancelable(false);
            dialog.setIcon(R.drawable.ic_launcher);
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!isFinishing()) {
                        alertDialog.dismiss();
                    }
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (!isFinishing()) {
                        alertDialog.dismiss();
                    }
                }
            });

            alertDialog = dialog.create();

            if (!isFinishing()) {
                alertDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Passes isLoop to SoundPlayer; the arrival alarm uses true, and stopAlarm stops playback.
     */
    public void playBeep(boolean isLoop) {

        try {
            SoundPlayer.getInstance().play(app, isLoop, 0, "beep.wav");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the map marker and its busMarkers entry; callers remove the busInfoMap entry
     * themselves.
     */
    public void removeBusMarker(BusInfo busInfo) {

        if (busMarkers != null) {

            if (findBusMarker(busInfo) != null) {
                findBusMarker(busInfo).remove();
                busMarkers.remove(busInfo.getId());
            }
        }

    }

    public void startMqttService() {
        MqttService.start(this);
    }

    /**
     * Requests the path of the saved route, identified by MSISDN and ROUTEID headers. Status 200
     * parses the reply on RoutePointsTask; 201 or 209 means the route list changed and asks the
     * user to pick again; other codes only hide the progress dialog, which each exit path hides.
     */
    public void fetchRouteMap() {

        try {

            HeaderRequestTask routeMapTask = new HeaderRequestTask("http://controldesk.provider.example/SheShuttle/user/showmap.html");

            // The route id comes from routeIdToName, so a route missing from the active list sends
            // a null id.
            String routeId = getRouteIdByName(app.getValue("routeName"));
            String msisdn = app.getValue("msisdn");

            routeMapTask.execute(new Header[][]{{new BasicHeader("MSISDN", msisdn)
                    , new BasicHeader("ROUTEID", routeId)
            }});

            if (!isFinishing()) {
                if (progressDialog != null) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }

            }

            routeMapTask.setResponseListener(new ResponseListener() {

                @Override
                public void onSuccess(String response) {

                    if (!isFinishing()) {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }

                    }
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String statusCode = jsonObject.getString("StatusCode");

                        if (statusCode.equalsIgnoreCase("200")) {

                            // Cleared before parsing, so a failed parse leaves an empty path
                            // rather than the previous route's.
                            routePoints.clear();

                            RoutePointsTask routePointsTask = new RoutePointsTask();
                            routePointsTask.execute(response);

                        } else if (statusCode.equalsIgnoreCase("209") || statusCode.equalsIgnoreCase("201")) {

                            if (!isFinishing()) {
                                if (progressDialog != null) {
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                }
                            }
                            noBusesText.setVisibility(View.GONE);
                            showAlertDialog("Routes have been updated, please select the route again", "SHE-Shuttle");

                        }
                    } catch (Exception e) {

                        if (!isFinishing()) {
                            if (progressDialog != null) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }

                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String error) {
                    if (!isFinishing()) {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                    app.showToast("Unable to connect server. ", Toast.LENGTH_SHORT);
                }
            });

        } catch (Exception e) {
            if (!isFinishing()) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread after route points are parsed. It resets bus state, shows the ticker
     * and the no-buses text, and when points exist draws the route, removes the centring listener,
     * loads the stops and splits the route. It ends by posting message 102, which subscribes to
     * the route's topic.
     */
    protected void onRouteLoaded() {

        try {

            if (!isFinishing()) {
                if (progressDialog != null) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }
            }

            ensureBusInfoMap();

            if (busInfoMap != null) {
                busInfoMap.clear();
            }
            if (busMarkers != null) {
                busMarkers.clear();
            }
            // Cleared so a route without an UPOINT entry is not split with the previous route's
            // point.
            userPoint = null;
            showRouteTicker();

            noBusesText.setText("No buses are running in this route currently.\nBuses will be operated between 8:00 AM to 12:00PM and 4:00PM to 9:30PM.");
            noBusesText.setVisibility(View.VISIBLE);

            routeSpinner.setVisibility(View.VISIBLE);
            routeButton.setVisibility(View.VISIBLE);

            if (googleMap != null && (routePoints != null) && routePoints.size() > 0) {

                if (locationManager != null && locationListener != null) {
                    // The first-fix centring listener is no longer needed once a route is drawn.
                    MapUtils.getInstance().removeLocationUpdates(locationManager, locationListener);
                }

                MapUtils.getInstance().drawRoute(
                        googleMap,
                        routePoints,
                        true,
                        true,
                        5,
                        Color.BLACK,
                        60);

                String routesArrayString = app.getValue("routesArray");

                routeLoaded = true;

                JSONArray routesArray = new JSONArray(routesArrayString);
                loadBusStops(app.getValue("routeName"), routesArray);

                // Must follow loadBusStops, because the split reads busStops and the userPoint
                // that loadBusStops sets.
                splitWayPoints();

            }

            if (!isFinishing()) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }

            // Sent with no delay when MQTT is already connected, otherwise after routeRefreshDelay
            // ms.
            Message message = new Message();
            message.what = 102;
            if (app.isMqttConnected) {
                refreshHandler.sendMessageDelayed(message, 0);
            } else {
                refreshHandler.sendMessageDelayed(message, routeRefreshDelay);
            }
        } catch (Exception e) {
            if (!isFinishing()) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            e.printStackTrace();
        }

    }

    public void ensureBusMarkerMap() {

        if (busMarkers == null)
            busMarkers = new HashMap<>();
    }

    public void ensureBusStopMap() {
        if (busStopMarkers == null) {
            busStopMarkers = new HashMap<>();
        }
    }

    public void stopAlarm() {
        try {
            SoundPlayer.getInstance().stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Focuses the field the picked number will fill, then opens the picker with request code 2;
     * addThirdContact does the same with code 3.
     */
    protected void addSecondContact() {
        alertNumber2.requestFocus();
        pickContact(2);

    }

    protected void addThirdContact() {
        alertNumber3.requestFocus();
        pickContact(3);
    }

    /**
     * Lets the user pick camera or gallery; both start an activity whose result comes back to
     * onActivityResult and ends in cropImage.
     */
    @SuppressLint("InflateParams")
    public void showImageSourceDialog() {
        imageSourceDialog = new Dialog(this);
        imageSourceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        imageSourceDialog.setCanceledOnTouchOutside(true);

        View v = getLayoutInflater().inflate(R.layout.capture_image_selector, null);
        View captureFromCameraLayout = v.findViewById(R.id.cameralayout);
        View captureFromGalleryLayout = v.findViewById(R.id.gallerylayout);

        captureFromCameraLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                captureImageFromCamera();
                imageSourceDialog.dismiss();
            }
        });

        captureFromGalleryLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pickImageFromGallery();
                imageSourceDialog.dismiss();
            }
        });

        imageSourceDialog.setContentView(v);

        imageSourceDialog.show();
    }

    /**
     * Dispatches on request code: 2017 gallery pick, 2016 camera shot, 2018 crop result, 2 and 3
     * contact picks for the second and third numbers. Image results end with the round picture on
     * the upload button and its file path in picturePath.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2017 && resultCode == Activity.RESULT_OK && data != null) {

            int currentApiVersion = Build.VERSION.SDK_INT;
            // Before Lollipop a gallery pick is only cropped; path and preview come from the crop
            // result.
            if (currentApiVersion < Build.VERSION_CODES.LOLLIPOP) {
                cropImage(data.getData());
                return;
            }

            Log.e("dddddddddddd ", "" + data.getData());
            Uri selectedImage = data.getData();
            Log.e("selectedImage", "" + selectedImage);

            // From Lollipop on the crop starts and the picked image's path and a round preview are
            // set at once; the crop result later replaces both.
            cropImage(selectedImage);

            String[] filePath = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage, filePath, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePath[0]);
            this.picturePath = cursor.getString(columnIndex);

            Log.e("columnIndex : ", "" + columnIndex);

            try {
                galleryBitmap = loadBitmapFromUri(selectedImage);

                if (galleryBitmap != null) {
                    galleryBitmap = toCircleBitmap(galleryBitmap);
                    BitmapDrawable drawable = new BitmapDrawable(galleryBitmap);
                    uploadPictureButton.setBackgroundDrawable(drawable);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
            cursor.close();

        } else if (requestCode == 2016 && resultCode == Activity.RESULT_OK) {

            try {
                cropImage(cameraImageUri);
            } catch (Exception e) {
            }

        } else if (requestCode == 2018) {
            if (data == null) {
                return;
            } else {

                Bitmap bitmap = null;
                try {

                    // With extras present the bitmap comes from data and is copied into MediaStore
                    // to get a URI whose file path can be read; otherwise the returned URI is used
                    // directly.
                    Bundle extras = data.getExtras();

                    Uri uri = null;
                    if (extras != null) {
                        bitmap = extras.getParcelable("data");
                        uri = saveBitmapToUri(context.getApplicationContext(), bitmap);
                    } else {
                        uri = data.getData();
                        bitmap = loadBitmapFromUri(uri);

                    }
                    if (uri != null) {
                        picturePath = getRealPathFromUri(uri);

                        File file = new File(picturePath);
                        picturePath = file.getAbsolutePath();
                        if (picturePath != null && !picturePath.isEmpty()) {
                            // The previous crop bitmap is recycled before being replaced.
                            if (cropBitmap != null) {
                                cropBitmap.recycle();
                            }

                            cropBitmap = bitmap;

                            cropBitmap = toCircleBitmap(cropBitmap);
                            BitmapDrawable drawable = new BitmapDrawable(cropBitmap);

                            uploadPictureButton.setBackgroundDrawable(drawable);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            try {
                String selectedNumber = getPhoneFromContact(data);

                if (ValidationUtils.getInstance().isValidPhoneNumber(selectedNumber)) {

                    alertNumber2.setText(selectedNumber);
                    alertNumber2.setSelection(alertNumber2.getText().length());

                    String contactName = ContactUtils.getInstance().getContactName(selectedNumber, app);

                    // The lookup returns the number itself when no contact matches, which is shown
                    // as Unknown.
                    if (!contactName.equalsIgnoreCase(selectedNumber)) {
                        contactName2Text.setText(contactName);
                    } else {
                        contactName = "Unknown";
                        contactName2Text.setText(contactName);
                    }

                } else {
                    app.showToast("Select valid Number", Toast.LENGTH_SHORT);
                }

            } catch (Exception e) {
                Log.e("VShuttleHomeActivity", " " + e);
            }

        } else if (resultCode == Activity.RESULT_OK && requestCode == 3) {

            try {
                String selectedNumber = getPhoneFromContact(data);

                if (ValidationUtils.getInstance().isValidPhoneNumber(selectedNumber)) {
                    alertNumber3.setText(selectedNumber);
                    alertNumber3.setSelection(alertNumber3.getText().length());

                    String contactName = ContactUtils.getInstance().getContactName(selectedNumber, app);

                    if (!contactName.equalsIgnoreCase(selectedNumber)) {
                        contactName3Text.setText(contactName);
                    } else {
                        contactName = "unknown";
                        contactName3Text.setText(contactName);
                    }

                } else {

                    app.showToast("Select valid Number", Toast.LENGTH_SHORT);
                }

            } catch (Exception e) {
                Log.e("VShuttleHomeActivity", " " + e);
            }

        } else {
            Log.d("VShuttleHomeActivity", "in else");

        }
    }

    /**
     * Empty; the screen's views use their own listeners.
     */
    @Override
    public void onClick(View view) {

    }

    /**
     * Wires up the map, views, spinners, listeners and ads. When the fragment has no map,
     * googleMap stays null and the listeners that need it are skipped. Route names load from saved
     * routes before the spinner listener is set, and the settings load near the end, before any
     * tracking can read them.
     */
    @SuppressLint("InflateParams")
    private void initMap() {
        fragmentManager = getSupportFragmentManager();
        mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.mapview);
        mapWrapper = (MapWrapperLayout) findViewById(R.id.map_wrapper_layout);
        if (mapFragment.getMap() != null) {
            googleMap = mapFragment.getMap();
            googleMap.setInfoWindowAdapter(new MarkerInfoAdapter());
        }

        try {
            googleMap.setOnMarkerClickListener(new MapController.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(MapMarker marker) {
                    try {
                        BusStop busStop = new BusStop(marker.getTitle(), marker.getPosition());
                        selectedStopName = busStop.getName();
                        for (int i = 0; i < busStops.size(); i++) {
                            busStopMarkerList.get(i).setIcon(MarkerIcons.fromResource(R.drawable.ic_bus_stop));
                        }
                        if (routeName != null && marker.getTitle().equalsIgnoreCase(routeName)) {
                            return true;
                        }
                        marker.setIcon(MarkerIcons.fromResource(R.drawable.bus_stop_selected));
                        computeEtas(busStop, true);
                        return false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (googleMap != null) {
                mapWrapper.init(googleMap, dpToPx(this, 59.0F));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        routeButton = (ImageButton) findViewById(R.id.routeButton);
        noBusesText = (TextView) findViewById(R.id.nobusesalert);
        adImageView = (ImageView) findViewById(R.id.ad_img_view);
        markerInfoView = (ViewGroup) getLayoutInflater().inflate(R.layout.marker_info, null);
        markerInfoText = (TextView) markerInfoView.findViewById(R.id.marke_info);
        busStopNameText = (TextView) markerInfoView.findViewById(R.id.busStopName);
        reminderButton = (ImageButton) markerInfoView.findViewById(R.id.reminderAboutBusStop);
        adLayout = (FrameLayout) findViewById(R.id.ad_layout);
        app = (VTShuttleApplication) getApplication();

        // Pairs images with URLs up to the shorter array.
        for (int i = 0; i < adImages.length && i < adUrls.length; i++) {
            adImageUrls.put(adImages[i], adUrls[i]);
        }

        // A touch on the reminder button inside an info window offers removal when the marker
        // holds the current reminder and otherwise offers to set one there; with isReminderSet
        // true but no reminderMarker nothing happens.
        reminderTouchListener = new InfoWindowButtonListener(reminderButton) {

            @Override
            protected void onClickConfirmed(View view, MapMarker marker) {
                if (isReminderSet) {
                    if (reminderMarker == null) {
                        return;
                    }
                    if (marker.getTitle().equalsIgnoreCase(reminderMarker.getTitle())) {
                        showRemoveReminderDialog();
                        return;
                    }
                }
                showReminderDialog(marker);
            }
        };
        reminderButton.setOnTouchListener(reminderTouchListener);

        routeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Zooms to the whole route only once route points exist.
                if (routePoints != null && routePoints.size() != 0) {
                    MapUtils.getInstance().zoomToRoute(routePoints, googleMap, 60);
                }
            }
        });

        nextStopText = (TextView) findViewById(R.id.tv_routedisplay_nextstop);
        busStopSpinner = (Spinner) findViewById(R.id.bus_stop_spinner);
        busStopSpinner.setVisibility(View.VISIBLE);
        busStopAdapter = new ArrayAdapter<>(this, R.layout.routes_dropdown_textview,
                R.id.route_list_item, busStopNames);
        busStopAdapter.setDropDownViewResource(R.layout.routes_dropdown_textview);
        routeSpinner = (Spinner) findViewById(R.id.route_change_dialog_spinner);
        routeSpinner.setVisibility(View.VISIBLE);
        routeAdapter = new ArrayAdapter<>(this, R.layout.routes_dropdown_textview,
                R.id.route_list_item, routeNames);
        routeAdapter.setDropDownViewResource(R.layout.routes_dropdown_textview);

        String routesArray = app.getValue("routesArray");
        try {
            if (!routesArray.isEmpty()) {
                routesJson = new JSONArray(routesArray);
                loadRoutes(routesJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            resetBusStops();
        } catch (Exception e) {
            e.printStackTrace();
        }

        routeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (NetworkUtils.getInstance().isConnected(VTShuttleHomeActivity.this)) {
                    try {
                        // Position 0 is the placeholder, so only a real route starts
                        // RouteChangeTask; it is given the current routeName, the route being
                        // left, so that its topic can be unsubscribed.
                        if (routeSpinner.getSelectedItemPosition() != 0) {
                            Log.d("VShuttleHomeActivity", "routeName in RouteSpinner" + routeName);
                            pendingRouteIndex = position;
                            new RouteChangeTask().execute(routeName);
                            return;
                        }
                        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            return;
                        }
                    } catch (Exception e) {
                        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        e.printStackTrace();
                        return;
                    }
                } else {
                    if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Restore the previously loaded route while offline
                    if (pendingRouteIndex != 0) {
                        // Offline, the spinner goes back to the last route chosen online, unless
                        // none was chosen yet.
                        routeSpinner.setSelection(pendingRouteIndex);
                    }
                    app.showToast("No internet connection", Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        if (googleMap != null) {
            googleMap.setOnCameraChangeListener(new MapController.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition cameraPosition) {

                    // Caps zoom at 17, the same level the first-location camera uses.
                    if (cameraPosition.zoom > 17.0F) {
                        googleMap.animateCamera(CameraUpdates.zoomTo(17.0F));
                    }

                }
            });
        }

        busStopSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position p maps to busStops.get(p - 1); the name check guards against the lists
                // being out of step with the spinner.
                if (position != 0) {
                    try {
                        String selectedName = busStopSpinner.getSelectedItem().toString();
                        int stopIndex = position - 1;
                        if (selectedName.equalsIgnoreCase(busStops.get(stopIndex).getName())) {
                            selectedStopName = busStops.get(stopIndex).getName();
                            for (int i = 0; i < busStops.size(); i++) {
                                busStopMarkerList.get(i).setIcon(MarkerIcons.fromResource(R.drawable.ic_bus_stop));
                            }
                            MapMarker marker = busStopMarkerList.get(busStopSpinner.getSelectedItemPosition() - 1);
                            marker.setIcon(MarkerIcons.fromResource(R.drawable.bus_stop_selected));
                            googleMap.animateCamera(CameraUpdates.newLatLng(marker.getPosition()));
                            marker.showInfoWindow();
                            // Passing false lets addEtaForStop reopen the info window once etaList
                            // holds the new lines.
                            computeEtas(busStops.get(stopIndex), false);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        int playServicesStatus = PlayServicesUtil.isAvailable(this);
        // Status 0 is treated as available; any other status shows the error dialog with request
        // code 9000 and skips the map-loaded and map-click listeners.
        if (playServicesStatus == 0) {
            if (googleMap != null) {
                googleMap.setOnMapLoadedCallback(new MapController.OnMapLoadedCallback() {

                    @Override
                    public void onMapLoaded() {
                        if (!isFinishing() && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        configureMapSettings();
                        String savedRouteName = app.getValue("routeName");
                        // Prompts for a route only when none is saved and at least one route has
                        // active buses.
                        if ((savedRouteName == null || savedRouteName.isEmpty()) && routeNames != null
                                && routeNames.size() != 1) {
                            noBusesText.setVisibility(View.VISIBLE);
                            noBusesText.setText("Please Select a Route");
                        }
                    }
                });
                if (!routeLoaded) {
                    showAppMessageTicker();
                }
                googleMap.setOnMapClickListener(new MapController.OnMapClickListener() {

                    @Override
                    public void onMapClick(LatLng latLng) {
                        for (int i = 0; i < busStops.size(); i++) {
                            busStopMarkerList.get(i).setIcon(MarkerIcons.fromResource(R.drawable.ic_bus_stop));
                        }
                        // A tap on empty map clears the highlight and sets the stop spinner back
                        // to the placeholder.
                        busStopSpinner.setSelection(0);
                    }
                });
            }
        } else {
            PlayServicesUtil.getErrorDialog(playServicesStatus, this, 9000).show();
        }

        loadSettings();

        try {
            adImageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    openUrl(adUrl);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            adView = (AdView) findViewById(R.id.ad_view);
            // The built-in rotation starts at once and stays visible until the ad listener reports
            // a loaded ad.
            AdRequest request = new AdRequest.Builder().setGender(2).build();
            adView.loadAd(request);
            if (adHandler != null && adRotateRunnable != null) {
                adHandler.removeCallbacks(adRotateRunnable);
                adRotateRunnable.run();
            }
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    adImageView.setVisibility(View.VISIBLE);
                    showDefaultAd = true;
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adImageView.setVisibility(View.GONE);
                    showDefaultAd = false;
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads timing, zone, accuracy and break-length settings once; only accuracy is parsed here,
     * into accuracyLimit, and the others stay strings until used.
     */
    private void loadSettings() {
        locationStartTimer = app.getValue("location_update_start_timer");
        busStopTrackZone = app.getValue("user_busstop_track_zone");
        destinationTrackZone = app.getValue("user_destination_track_zone");
        locationUpdateInterval = app.getValue("user_location_update");
        notifyTimerSetting = app.getValue("user_location_update_notify_timer");
        accuracySetting = app.getValue("user_accuracy");
        breakfastTime = app.getValue("breakfast_time");
        lunchTime = app.getValue("lunch_time");
        snackTime = app.getValue("snack_time");
        accuracyLimit = Float.valueOf(accuracySetting);
    }

    /**
     * Empties the three aligned stop lists and the marker map and leaves only the placeholder, the
     * same preamble loadBusStops runs.
     */
    private void resetBusStops() {
        try {
            busStops.clear();
            busStopMarkers = new HashMap<>();
            busStopNames.clear();
            busStopMarkerList.clear();
            stopLatLngs.clear();
            busStopNames.add("Select a Bus Stop");
            busStopSpinner.setAdapter(busStopAdapter);
            busStopSpinner.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the user the bus reached the reminder stop; OK clears the reminder and stops the
     * looping beep. The dialog cannot be dismissed otherwise, and a notification is also posted
     * while the screen is paused.
     */
    private void showArrivalAlert() {
        try {
            final Dialog arrivalDialog = new Dialog(this);
            arrivalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            arrivalDialog.setContentView(R.layout.alarmtriggerdialog);

            Button okButton = (Button) arrivalDialog.findViewById(R.id.dialog_ok);
            TextView message = (TextView) arrivalDialog.findViewById(R.id.dialog_message);
            String arrivalMessage;
            if (reminderMarker != null) {
                arrivalMessage = "Bus is at " + reminderMarker.getTitle() + " stop";
            } else {
                arrivalMessage = "Bus is at requested stop";
            }
            message.setText(arrivalMessage);

            okButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    arrivalDialog.dismiss();
                    clearReminder();
                    stopAlarm();
                }
            });

            if (!isFinishing() && arrivalDialog != null && !arrivalDialog.isShowing()) {
                arrivalDialog.setCancelable(false);
                arrivalDialog.show();
                if (isPaused) {
                    showNotification(arrivalMessage);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the route at the user point into forward and backward parts and sorts the bus stops accordingly.
     */
    private void splitWayPoints() {
        try {
            forwardStops = new ArrayList<>();
            backwardWayPoints = new ArrayList<>();
            forwardWayPoints = new ArrayList<>();
            backwardStops = new ArrayList<>();
            // Without a user point both halves are the whole route, so direction checks search the
            // full path.
            if (userPoint == null) {
                forwardWayPoints = routePoints;
                backwardWayPoints = routePoints;
                return;
            }
            // E.g. with 100 route points and the user point nearest index 40, forward covers
            // indices 0 to 39 and backward 40 to 99; both are subList views backed by routePoints.
            splitIndex = MapUtils.getInstance().findNearestIndex(userPoint, routePoints);
            int size = routePoints.size();
            forwardWayPoints = routePoints.subList(0, splitIndex);
            backwardWayPoints = routePoints.subList(splitIndex, size);
            Log.v("TAG", "farwardpoint size........." + forwardWayPoints.size());
            Log.v("TAG", "mBackwardWayPoint size........." + backwardWayPoints.size());
            boolean pastUserPoint = false;
            // Stops are assigned in list order: those before the stop at the user point go
            // forward, and that stop and every later one go backward; with no stop at the user
            // point all stops are forward.
            for (int i = 0; i < busStops.size(); i++) {
                if (busStops.get(i).getLatLng().equals(userPoint)) {
                    pastUserPoint = true;
                }
                if (!pastUserPoint) {
                    forwardStops.add(busStops.get(i).getLatLng());
                } else {
                    backwardStops.add(busStops.get(i).getLatLng());
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }

    /**
     * Asks the server to start tracking for the saved msisdn; only status 200 reaches
     * onTrackingStarted, 201 to 203 or an unreadable reply shows a toast, and a transport failure
     * only hides the progress dialog.
     */
    private void requestStartTracking() {
        try {
            HeaderRequestTask startTrackingTask = new HeaderRequestTask("http://controldesk.provider.example/SheShuttle/user/startTracking.html");
            String msisdn = app.getValue("msisdn");
            startTrackingTask.execute(new Header[][]{{new BasicHeader("MSISDN", msisdn)}});
            if (!isFinishing() && !progressDialog.isShowing()) {
                progressDialog.show();
            }
            startTrackingTask.setResponseListener(new ResponseListener() {

                @Override
                public void onSuccess(String response) {
                    if (!isFinishing() && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Log.d("VShuttleHomeActivity", "startTracking response" + response);
                    try {
                        String statusCode = new JSONObject(response).getString("StatusCode");
                        if (statusCode.equalsIgnoreCase("200")) {
                            onTrackingStarted(response);
                        } else if (statusCode.equalsIgnoreCase("201") || statusCode.equalsIgnoreCase("202")
                                || statusCode.equalsIgnoreCase("203")) {
                            app.showToast("Unable to start the tracking, please try again later", Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        app.showToast("Unable to start the tracking, please try again later", Toast.LENGTH_SHORT);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String error) {
                    if (!isFinishing() && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to stop tracking for the saved msisdn and TrackId; status 200 or 213 counts
     * as stopped, and failures leave tracking running.
     */
    private void requestStopTracking() {
        try {
            HeaderRequestTask stopTrackingTask = new HeaderRequestTask("http://controldesk.provider.example/SheShuttle/user/stopTracking.html");
            String msisdn = app.getValue("msisdn");
            String trackId = app.getValue("TrackId");
            stopTrackingTask.execute(new Header[][]{{new BasicHeader("MSISDN", msisdn), new BasicHeader("TRACKID", trackId)}});
            if (!isFinishing() && !progressDialog.isShowing()) {
                progressDialog.show();
            }
            stopTrackingTask.setResponseListener(new ResponseListener() {

                @Override
                public void onSuccess(String response) {
                    if (!isFinishing() && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    try {
                        String statusCode = new JSONObject(response).getString("StatusCode");
                        if (statusCode.equalsIgnoreCase("200") || statusCode.equalsIgnoreCase("213")) {
                            onTrackingStopped(response);
                        } else if (statusCode.equalsIgnoreCase("201") || statusCode.equalsIgnoreCase("202")
                                || statusCode.equalsIgnoreCase("203")) {
                            app.showToast("Unable to stop the tracking, please try again later", Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        app.showToast("Unable to stop the tracking, please try again later", Toast.LENGTH_SHORT);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String error) {
                    if (!isFinishing() && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the TrackId that every later publish and the stop request carry, flips the menu to
     * stop mode, starts blinking and GPS publishing, and arms the first tracking prompt after
     * location_update_start_timer seconds plus one.
     */
    private void onTrackingStarted(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString("StatusCode").equals("200")) {
                app.showToast("Tracking started", Toast.LENGTH_SHORT);
                isTracking = true;
                optionsMenu.findItem(R.id.trackMe).setTitle("Stop Tracking");
                isTrackingStarted = true;
                // Calling run() directly gives the first blink; the runnable then keeps reposting
                // itself while isTrackingStarted holds.
                blinkRunnable.run();
                optionsMenu.findItem(R.id.alert).setVisible(true);
                String trackId = jsonObject.getString("TrackId");
                app.putValue("TrackId", trackId);
                startLocationUpdates();
                startTrackingTimer(Long.parseLong(app.getValue("location_update_start_timer")) * 1000L + 1000L, 1000L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes onTrackingStarted: timers cancelled, menu back to start mode, alert item hidden and
     * GPS publishing stopped; clearing isTrackingStarted ends the blink loop.
     */
    private void onTrackingStopped(String response) {
        try {
            isTrackingStarted = false;
            app.showToast("Tracking stopped successfully", Toast.LENGTH_SHORT);
            if (stopNotifyTimer != null) {
                stopNotifyTimer.cancel();
            }
            if (trackingTimer != null) {
                trackingTimer.cancel();
            }
            isTracking = false;
            optionsMenu.findItem(R.id.trackMe).setTitle("Start Tracking");
            optionsMenu.findItem(R.id.trackMe).setIcon(R.drawable.start_tracking_selector);
            optionsMenu.findItem(R.id.alert).setVisible(false);
            stopLocationUpdates();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishing fixes come only from the GPS provider, with the value parsed from
     * user_location_update as the float argument; a missing or bad setting throws, and tracking
     * then runs without location updates.
     */
    private void startLocationUpdates() {
        try {
            MapUtils.getInstance().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, Float.parseFloat(locationUpdateInterval),
                    trackingLocationListener, locationManager);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("VShuttleHomeActivity", "Exception occurred");
        }
    }

    private void stopLocationUpdates() {
        try {
            MapUtils.getInstance().removeLocationUpdates(locationManager, trackingLocationListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a receiver for MqttService.MESSAGE_RECEIVED that hands messages to
     * onMessageReceived; StartupTask calls it and onDestroy unregisters it.
     */
    private void registerMessageReceiver() {
        messageReceiver = new MqttServiceDelegate.MessageReceiver();
        messageReceiver.setMessageListener(this);
        registerReceiver(messageReceiver, new IntentFilter(MqttService.MESSAGE_RECEIVED));
    }

    /**
     * Leaving the screen unsubscribes the current route's topic, broadcasts a local close intent
     * and finishes the activity.
     */
    private void showExitDialog() {
        try {
            final Dialog exitDialog = new Dialog(this);
            exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            exitDialog.setContentView(R.layout.custom_exit_dialog);

            Button okButton = (Button) exitDialog.findViewById(R.id.dialog_ok);
            Button cancelButton = (Button) exitDialog.findViewById(R.id.dialog_cancel);

            okButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    exitDialog.dismiss();
                    if (routeName != null) {
                        unsubscribeRouteTopic(routeName);
                    }
                    try {
                        Intent closeIntent = new Intent("com.votarytech.shuttle.close");
                        LocalBroadcastManager.getInstance(VTShuttleHomeActivity.this).sendBroadcast(closeIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                }
            });

            cancelButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    exitDialog.dismiss();
                }
            });

            exitDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            exitDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares two numbers ignoring one leading 0 and any +91 prefix; e.g. "0123456789" and
     * "+91123456789" both reduce to "123456789" and match. Empty input never matches.
     */
    private boolean isSameNumber(String firstNumber, String secondNumber) {
        if (!ValidationUtils.getInstance().isNotEmpty(firstNumber)) {
            return false;
        }
        if (!ValidationUtils.getInstance().isNotEmpty(secondNumber)) {
            return false;
        }
        String first = firstNumber.startsWith("0") ? firstNumber.substring(1) : firstNumber;
        String second = secondNumber.startsWith("0") ? secondNumber.substring(1) : secondNumber;
        return first.replace("+91", "").equals(second.replace("+91", ""));
    }

    /**
     * One-button dialog that shows the message; OK dismisses it.
     */
    private void showErrorDialog(String title, String message) {
        try {
            final Dialog errorDialog = new Dialog(context);
            errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            errorDialog.setContentView(R.layout.custom_error_dialog);

            Button okButton = (Button) errorDialog.findViewById(R.id.error_dialog_ok);
            ((TextView) errorDialog.findViewById(R.id.error_dilog_message)).setText(message);

            okButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    errorDialog.dismiss();
                }
            });

            errorDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            errorDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverse lookup of routeIdToName; returns the first id whose name equals the given one
     * exactly, or null when none does, so callers comparing ids against the result then find no
     * match.
     */
    private String getRouteIdByName(String name) {
        try {
            for (String id : routeIdToName.keySet()) {
                if (routeIdToName.get(id).equals(name)) {
                    return id;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uploads the profile with saved employee details and the current picturePath. Only on 200 are
     * the new name and picture path saved and the dialog closed; otherwise a toast asks to retry
     * and the dialog stays open.
     */
    private void updateProfile(String displayName, String msisdn) {
        try {
            String employeeId = app.getValue("employee_id");
            String companyName = app.getValue("company_name");
            String emailId = app.getValue("email_id");
            String dob = app.getValue("dob");
            ProfileUpdateTask profileTask = new ProfileUpdateTask(msisdn, displayName, emailId, companyName, employeeId, picturePath, dob);
            profileTask.execute("http://controldesk.provider.example/SheShuttle/user/profileUpdate.html");
            if (!isFinishing() && !progressDialog.isShowing()) {
                progressDialog.show();
            }
            profileTask.setResponseListener(new ResponseListener() {

                @Override
                public void onSuccess(String response) {
                    if (!isFinishing() && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Log.d("VTShuttleHomeActivity", "VTShuttleHomeActivity" + response);
                    try {
                        String statusCode = new JSONObject(response).getString("StatusCode");
                        if (statusCode.equalsIgnoreCase("200")) {
                            if (profileDialog != null && profileDialog.isShowing()) {
                                profileDialog.dismiss();
                            }
                            app.putValue("employee_name", profileNameInput.getText().toString().trim());
                            app.putValue("picturePath", picturePath);
                            app.showToast("Profile Updated successfully", Toast.LENGTH_SHORT);
                        } else if (statusCode.equalsIgnoreCase("201") || statusCode.equalsIgnoreCase("202")
                                || statusCode.equalsIgnoreCase("203")) {
                            app.showToast("Unable to Update the details please try again", Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        app.showToast("Unable to Update the details please try again", Toast.LENGTH_SHORT);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String error) {
                    if (!isFinishing() && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    app.showToast("Unable to Update the details please try again", Toast.LENGTH_SHORT);
                    Log.d("VTShuttleHomeActivity", "VTShuttleHomeActivity" + error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a link only when a network is available, otherwise shows a toast.
     */
    private void openUrl(String url) {
        if (NetworkUtils.getInstance().isConnected(this)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
            return;
        }
        app.showToast("Please connect to a network, and try again", Toast.LENGTH_SHORT);
    }

    /**
     * Posts a notification that reopens this activity when tapped; it always uses the
     * R.id.notification id, so each new one replaces the one before.
     */
    private void showNotification(String message) {
        Bitmap largeIcon;
        try {
            largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        } catch (Exception e) {
            e.printStackTrace();
            largeIcon = null;
        }
        try {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
            builder.setContentText(message).setAutoCancel(true).setLargeIcon(largeIcon)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI).setDefaults(Notification.DEFAULT_VIBRATE)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_stat_she_shuttle_notify)
                    .setTicker(getResources().getString(R.string.app_name));
            Intent intent = new Intent(context, VTShuttleHomeActivity.class);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setAction(Intent.ACTION_MAIN);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
            notificationManager.notify(R.id.notification, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens this app's system settings page after a long toast, used when runtime permissions are
     * missing.
     */
    private void openAppSettings(String message) {
        app.showToast(message, Toast.LENGTH_LONG);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", getApplication().getPackageName(), null));
        startActivity(intent);
    }

    /**
     * The topic goes through the saved value subscribeTopic and subscribe takes only the context;
     * the trailing # is the MQTT multi-level wildcard, so every per-bus topic under the route
     * matches, which is the three-part form onMessageReceived splits.
     */
    private void subscribeRouteTopic(String route) {
        try {
            app.putValue("subscribeTopic", "sheshuttle/" + route + "/#");
            Log.d("DEBUG kEY", "subscribeTopic from Activity:::");
            MqttService.subscribe(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of subscribeRouteTopic, passing the topic through the saved value currentTopic.
     */
    private void unsubscribeRouteTopic(String route) {
        try {
            app.putValue("currentTopic", "sheshuttle/" + route + "/#");
            MqttService.unsubscribe(this);
            Log.d("VShuttleHomeActivity", "unsubsscribeTocurrentTopic try block");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a chat with the given number in the messaging app whose package is checked, or shows a
     * toast when that app is not installed.
     */
    private void sendWhatsAppMessage(String number, String message) {
        try {
            if (PackageUtils.getInstance().isAppInstalled("com.whatsapp", this)) {
                Uri uri = Uri.parse("smsto:+" + number);
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.setPackage("com.whatsapp");
                intent.putExtra("sms_body", message);
                intent.putExtra("chat", true);
                startActivity(intent);
                return;
            }
            app.showToast("Please install whatsapp to send a message to whatsapp number", Toast.LENGTH_SHORT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the message receiver and starts the MQTT service off the main thread; its result
     * is not used.
     */
    private class StartupTask extends AsyncTask<String, Object, String> {

        @Override
        protected String doInBackground(String... params) {
            registerMessageReceiver();
            startMqttService();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("VShuttleHomeActivity", "onPostExecute AsyncTaskRunner");
        }

    }

    /**
     * Parses the route-points reply on a background thread and then runs onRouteLoaded;
     * onPostExecute is already on the main thread, so runOnUiThread runs it immediately.
     */
    class RoutePointsTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            onRoutePointsReceived(params[0]);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (!isFinishing()) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }

            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onRouteLoaded();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isFinishing()) {
                if (progressDialog != null) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }
            }
        }
    }

    /**
     * Leaves the old route and loads the new one: the background step unsubscribes the topic of
     * the route passed in, and onPostExecute reads the new name from the spinner, saves it and
     * calls fetchRouteMap. isRouteSelectedFromSpinner is set to false before it is tested, so
     * fetchRouteMap runs on every completed change.
     */
    class RouteChangeTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // A null route, as on the first selection, skips the unsubscribe.
            if (params[0] != null) {
                unsubscribeRouteTopic(params[0]);
            }

            Log.d("VShuttleHomeActivity", "doInBackground()");
            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            isRouteSelectedFromSpinner = false;
            Log.d("VShuttleHomeActivity", "onPostExecute()");
            if (!isFinishing()) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }

            try {
                routeName = routeSpinner.getSelectedItem().toString();
                app.putValue("routeName", routeName);

                if (!isRouteSelectedFromSpinner) {
                    fetchRouteMap();

                } else {
                    isRouteSelectedFromSpinner = false;
                }
                Log.d("VShuttleHomeActivity", "doInBackground() isRouteSelectedFromSpinner " + isRouteSelectedFromSpinner);
            } catch (Exception e) {
                if (!isFinishing()) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isFinishing()) {
                if (progressDialog != null) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }
            }
            Log.d("VShuttleHomeActivity", "onPreExecute()");

        }
    }

    /**
     * Subscribes to the given route's topic off the main thread; started through refreshHandler
     * after each route load.
     */
    class SubscribeTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            try {
                subscribeRouteTopic(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * getInfoWindow returns null and getInfoContents supplies the body; the same markerInfoView is
     * reused for every marker, filled by updateInfoWindow and handed to mapWrapper, with the
     * reminder listener pointed at the current marker.
     */
    @SuppressLint("InflateParams")
    class MarkerInfoAdapter implements MapController.InfoWindowAdapter {

        @Override
        public View getInfoWindow(MapMarker marker) {
            return null;
        }

        @Override
        public View getInfoContents(MapMarker marker) {

            updateInfoWindow(marker);

            reminderTouchListener.setMarker(marker);
            mapWrapper.setMarkerWithInfoWindow(marker, markerInfoView);
            return markerInfoView;
        }
    }

}
