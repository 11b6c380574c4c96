/*
 * Sets up the process-wide managers once in onCreate and then serves every screen through the
 * static instance. It holds the login session: the auth token, the logged-in check through
 * GroupManager and the main-screen flag. It also sends the engine commands for login, audio
 * settings, location fixes and contacts, and wraps GaiaManager for the accessory. startServices
 * and exitApp bracket the running phase. The first starts location, the device scan, the optional
 * Bluetooth key and the compass, once only. The second undoes them and kills the process.
 * serverListener records the server's HTTP base whenever 50002 arrives.
 */
package com.raltevex.mainapp;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.raltevex.mainapp.dualwatch.DualWatchManager;
import com.raltevex.mainapp.smsretriever.SmsRetrieverManager;
import com.raltevex.widget.vintage.pixel.PixelFont;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.contact.GroupManager;
import app.contact.PositionRecord;
import app.contacts.ContactsExporter;
import app.gaia.GaiaManager;
import app.media.util.ImageUtils;
import app.message.MessageManager;
import app.net.http.HttpRequestTask;
import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

/**
 * The application: starts the process-wide managers in the order they depend on each other, holds
 * the login session, and fronts the accessory engine, location and the contacts upload.
 */
public class MainApp extends Application implements MainAppConnectionListener {

    /**
     * Assigned first thing in onCreate, so getInstance returns null only before the Application
     * has been created.
     */
    private static MainApp instance;
    /**
     * Base address of the server's HTTP API, pushed by the server with 50002.
     */
    private static String httpBase;

    private AppPreferences preferences;
    private GaiaManager engine;
    private LocationTracker locationTracker;
    private BluetoothKeyService keyService;
    private String authToken;
    /**
     * Seconds between location fixes, 15 until changed. It is kept so that startServices can
     * create the tracker with the last interval set.
     */
    private int locationInterval = 15;
    /**
     * Guards startServices against running twice. exitApp clears it just before killing the
     * process.
     */
    private boolean servicesStarted;
    // Set once the main screen has been reached; cleared when the session ends.
    private boolean mainScreenReached;
    /**
     * Only ever set to true, by either upload method, so sendContacts uploads at most once per
     * process.
     */
    private boolean contactsSent;
    /**
     * Last heading written by compassListener. It is 0 until the first sensor event, and stays 0
     * on devices without a rotation-vector sensor.
     */
    private int bearing;

    public static MainApp getInstance() {
        return instance;
    }

    public static String getHttpBase() {
        return httpBase;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AppPreferences, AudioVolumeSettings and Group read their keys through the instance.
        instance = this;
        preferences = new AppPreferences(this);
        // DualWatchManager's constructor reads the output volume, and init must be its first use.
        AudioVolumeSettings.getInstance().init(this);
        DualWatchManager.init(this);
        BluetoothScoManager.getInstance().registerReceivers(this);
        SmsRetrieverManager.init(this);
        PixelFont.loadFonts(this);
        // Every engine method further down uses this field without a null check, so none of them
        // may be called before onCreate has run.
        engine = new GaiaManager(this);
        // The listener must be switched on before it is added, because MidlandClient skips
        // inactive listeners. MidlandClient.getInstance creates the client and initialises the
        // native engine if no earlier call has done so.
        serverListener.init();
        MidlandClient.getInstance().addListener(serverListener);
        // Both must listen before the login replies arrive.
        GroupManager.getInstance();
        MessageManager.getInstance();
    }

    private MidlandListener serverListener = new MidlandListener() {
        @Override
        public void onUpdate(int code, int param1, int param2, String param3) {
            // 50002 carries the base address of the server's HTTP API; images live under it.
            if (code == 50002) {
                httpBase = param3;
                // Both values are overwritten on every 50002. The %s stays in the stored pattern.
                ImageUtils.usersUrl = param3 + "/image/%s";
            }
        }
    };

    // Session

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String token) {
        authToken = token;
    }

    public boolean isLoggedIn() {
        // Logged in means GroupManager holds a user id above 0. The auth token plays no part in
        // this check.
        return GroupManager.getInstance().getUserId() > 0;
    }

    public boolean isMainScreenReached() {
        return mainScreenReached;
    }

    public void setMainScreenReached(boolean reached) {
        this.mainScreenReached = reached;
    }

    public void clearMainScreenReached() {
        // Same effect as setMainScreenReached(false).
        mainScreenReached = false;
    }

    /**
     * The engine knows its folders now: it gets the stored audio and feedback settings.
     */
    public void onRegistrationSent() {
        // Commands go out in this order: 6000 and 6006, then 6001 and 6002, then 6007, then the
        // timeout command built by the preferences.
        sendFeedbackSettings();
        sendAudioVolumes();
        sendBeepVolume();
        preferences.sendTimeoutCommand();
    }

    /**
     * Logs in (100) with this device's description and the stored integrity token; the server
     * answers with 102.
     */
    public void sendDeviceInfo(boolean regulation) {
        JSONObject json = new JSONObject();
        try {
            // Index i here is field i of getDeviceInfo's six ';'-separated values, in the same
            // order.
            String[] info = getDeviceInfo().split(";");
            json.put("platform", info[0]);
            json.put("build", info[1]);
            json.put("manufacturer", info[2]);
            json.put("model", info[3]);
            json.put("app_version", info[4]);
            json.put("version_code", info[5]);
            // If no token is stored and this returns null, JSONObject drops the "token" key
            // instead of writing null.
            json.put("token", preferences.getSafetynetResponse());
            // Sent as the number 1 or 0, not as a JSON boolean.
            json.put("regulation", regulation ? 1 : 0);
        } catch (JSONException e) {
        }
        // Both int parameters are 0, and the whole payload travels in the JSON string.
        MidlandClient.getInstance().sendCommand(100, 0, 0, json.toString());
    }

    /**
     * "platform;build;manufacturer;model;appVersion;versionCode".
     */
    public String getDeviceInfo() {
        // If the package lookup fails, the string still has six fields, with an empty version name
        // and 0 as the version code.
        String versionName = "";
        long versionCode = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "Android;" + Build.VERSION.RELEASE + ";" + Build.MANUFACTURER + ";" + Build.MODEL
                + ";" + versionName + ";" + versionCode;
    }

    // Services

    public void startServices() {
        // Only the first call after process start, or after exitApp, does anything.
        if (servicesStarted) {
            return;
        }
        servicesStarted = true;
        // Builds the tracker with the stored interval unless setLocationInterval has already made
        // one.
        if (locationTracker == null) {
            setLocationInterval(locationInterval);
        }
        engine.scanForDevices(0);
        // The key service is bound only when the Bluetooth key option is on. Its search result
        // comes back through onConnectionResult, because keyConnection passes this application as
        // the listener.
        if (preferences.isBluetoothKey()) {
            bindService(new Intent(this, BluetoothKeyService.class), keyConnection, Context.BIND_AUTO_CREATE);
        }
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Without a rotation-vector sensor no listener is registered and the bearing stays 0.
        if (sensor != null) {
            sensorManager.registerListener(compassListener, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void exitApp() {
        // 101 is sent first, while the engine link still exists. Location, the engine, the key
        // binding, the compass and the notification service are released afterwards.
        MidlandClient.getInstance().sendCommand(101, 0, 0, null);
        if (locationTracker != null) {
            locationTracker.disconnect();
            locationTracker = null;
        }
        engine.reset();
        if (keyService != null) {
            unbindService(keyConnection);
            keyService = null;
        }
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(compassListener);
        stopService(new Intent(this, NotificationService.class));
        servicesStarted = false;
        // Ending the process also drops the static instance, httpBase and the native engine.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private ServiceConnection keyConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            keyService = ((BluetoothKeyService.LocalBinder) service).getService();
            // The button search starts as soon as the binding completes, with this application
            // receiving the result.
            keyService.searchForButton(MainApp.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            keyService = null;
        }
    };

    @Override
    public void onConnectionResult(boolean found) {
        // Connects only when the search found a button and the service is still bound. A result
        // that arrives after unbinding is ignored.
        if (found && keyService != null) {
            keyService.connectDevice();
        }
    }

    public boolean isInCall() {
        int mode = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getMode();
        // MODE_RINGTONE also counts, so a call that is still ringing already counts as in call.
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE;
    }

    // Location

    public LocationTracker getLocationTracker() {
        return locationTracker;
    }

    /**
     * Restarts location updates every given seconds; each fix is sent to the server (600).
     */
    public void setLocationInterval(int seconds) {
        // Stored first, so that a later startServices reuses this interval.
        locationInterval = seconds;
        if (locationTracker != null) {
            // The old tracker is disconnected before it is replaced. Its observer is not carried
            // over, and the new tracker gets a fresh one below.
            locationTracker.disconnect();
        }
        locationTracker = new LocationTracker(this, preferences.getGeoPreference(), seconds);
        locationTracker.addObserver(new LocationTracker.LocationObserver() {
            @Override
            public void onLocation(Location location) {
                // A null fix sends nothing rather than an empty position.
                if (location == null) {
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("lat", location.getLatitude());
                    json.put("lng", location.getLongitude());
                } catch (JSONException e) {
                }
                // Example: a fix at 45.5, 9.2 is sent as command 600 with the string
                // {"lat":45.5,"lng":9.2}.
                MidlandClient.getInstance().sendCommand(600, 0, 0, json.toString());
            }
        });
    }

    public boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean canEnable() {
        // Needs a provider switched on and fine location granted. Coarse permission alone returns
        // false.
        return isLocationEnabled()
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Compass heading in degrees, 0-359.
     */
    public int getBearing() {
        return bearing;
    }

    private SensorEventListener compassListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] rotation = new float[9];
            float[] orientation = new float[3];
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
            SensorManager.getOrientation(rotation, orientation);
            // getOrientation gives the azimuth in orientation[0] as radians from -π to π. Adding
            // 360 before % 360 folds negative values into range: -90.6° truncates to -90, and -90
            // + 360 gives 270, while 45° gives 405 % 360 = 45.
            bearing = ((int) Math.toDegrees(orientation[0]) + 360) % 360;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    // Map zoom limit from the login reply

    public void setMapsMaxZoom(int zoom) {
        preferences.setMapsMaxZoom(zoom);
    }

    public int getMapsMaxZoom() {
        return preferences.getMapsMaxZoom();
    }

    // Audio settings sent to the server

    public void sendAudioVolumes() {
        // Each volume travels as param1 of its own command: 6001 for input, then 6002 for output.
        MidlandClient.getInstance().sendCommand(6001, AudioVolumeSettings.getInstance().getInVolume(), 0, null);
        MidlandClient.getInstance().sendCommand(6002, AudioVolumeSettings.getInstance().getOutVolume(), 0, null);
    }

    public void sendBeepVolume() {
        MidlandClient.getInstance().sendCommand(6007, AudioVolumeSettings.getInstance().getBeepVolume(), 0, null);
    }

    /**
     * Pushes the feedback settings again; they depend on the accessory and audio route.
     */
    public void sendFeedbackSettings() {
        // The feedback settings go as a JSON string on 6000, and the audio queue goes as param1 of
        // 6006.
        MidlandClient.getInstance().sendCommand(6000, 0, 0, preferences.buildFeedbackSettingsJson());
        MidlandClient.getInstance().sendCommand(6006, preferences.getAudioQueue(), 0, null);
    }

    // Contacts upload

    public boolean isContactsSent() {
        return contactsSent;
    }

    public void sendContacts() {
        // The flag is set before the task starts, so a second call during the upload does nothing.
        if (!contactsSent) {
            contactsSent = true;
            // THREAD_POOL_EXECUTOR lets the contacts query run alongside other AsyncTasks instead
            // of waiting behind them on the default serial executor.
            new ContactsTask(400).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void resendContacts() {
        // Uploads again whatever the flag says, using 401. It marks the contacts as sent so that a
        // later sendContacts does not add a 400.
        contactsSent = true;
        new ContactsTask(401).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the phone's contacts as {list:[[hash,name]]}, each number hashed as at registration;
     * the server answers with 402.
     */
    private class ContactsTask extends AsyncTask<Void, Void, String> {

        private final int command;

        ContactsTask(int command) {
            this.command = command;
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONArray list = new JSONArray();
            // Reads every phone row, so a contact with two numbers gives two entries. Without
            // READ_CONTACTS the resolver throws SecurityException.
            Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME },
                    null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String number = cursor.getString(0);
                    if (number == null) {
                        continue;
                    }
                    // Keeps only digits and '+'; for example "+1 (555) 010-99" becomes
                    // "+155501099".
                    number = number.replaceAll("[^0-9+]", "");
                    JSONArray row = new JSONArray();
                    // Hashes the cleaned number over its whole length with seed 0 and sends the
                    // hash as a decimal string. A number that cleans to an empty string is still
                    // hashed.
                    row.put(String.valueOf(ContactsExporter.murmurHash3(number, 0, number.length(), 0)));
                    // The display name may be null, and JSONArray then stores a JSON null in the
                    // row.
                    row.put(cursor.getString(1));
                    list.put(row);
                }
                cursor.close();
            }
            JSONObject json = new JSONObject();
            try {
                json.put("list", list);
            } catch (JSONException e) {
            }
            return json.toString();
        }

        @Override
        protected void onPostExecute(String json) {
            // onPostExecute runs on the main thread, so the command is sent from there with the
            // JSON built in the background.
            MidlandClient.getInstance().sendCommand(command, 0, 0, json);
        }
    }

    // Emergency recording upload

    /**
     * Posts the recording to the emergency service whose address the server gave with 7611.
     */
    public void uploadFile(String path) {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try {
            FileInputStream in = new FileInputStream(file);
            int read = 0;
            // Loops because one read may return fewer bytes than asked for. If the stream ends
            // early, the rest of the array stays zero-filled.
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            in.close();
        } catch (IOException e) {
            // A read error abandons the upload without posting anything or telling the caller.
            return;
        }
        HttpRequestTask task = new HttpRequestTask(PositionRecord.serverUrl + "/upload");
        task.setAuthToken(authToken);
        task.setMode(6);
        task.setPayload(data);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Accessory engine

    public GaiaManager getEngine() {
        return engine;
    }

    public void setListener(GaiaManager.StatusListener listener) {
        engine.setListener(listener);
    }

    public void connectDevice(BluetoothDevice device) {
        engine.onDeviceFound(device);
    }

    public void setDeviceConnected(BluetoothDevice device, boolean connected) {
        engine.onPairingResult(device, connected);
    }

    public boolean isEngineReady() {
        // isConnected takes a level: 1 answers this method and 2 answers isEngineRunning.
        return engine.isConnected(1);
    }

    public boolean isEngineActive() {
        return engine.isActive();
    }

    public boolean isEngineRunning() {
        return engine.isConnected(2);
    }

    public boolean isPttDualSupported() {
        // Reports the system's Bluetooth LE feature only and does not ask the engine.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public String getEngineVersion() {
        return engine.getVersion();
    }

    public int getEngineMode() {
        return engine.getMode();
    }

    public int getEngineBatteryLevel() {
        return engine.getBatteryLevel();
    }

    public void requestEngineStatus() {
        engine.requestStatus();
    }

    public void setEngineEnabledFlag(boolean enabled) {
        engine.setEnabledFlag(enabled);
    }

    public void sendEngineParam(int value) {
        // Dropped without notice unless isEngineReady holds.
        if (isEngineReady()) {
            engine.sendParamByte(value);
        }
    }

    public void setEngineLedColor(int color) {
        // Always passes true as setLedColor's second argument.
        engine.setLedColor(color, true);
    }

    public void setEngineLedStatus(boolean status) {
        engine.setLedStatus(status);
    }

    public void setEngineLanguage(int language) {
        engine.setLanguage(language);
    }

    public void setEnginePttDualToggle(int toggle) {
        engine.setPttDualToggle(toggle);
    }

    public void setEngineReversePtt(boolean reverse) {
        engine.setReversePtt(reverse);
    }

    public void setEngineRogerBeep(int rogerBeep) {
        engine.setRogerBeep(rogerBeep);
    }

    public void setEngineEcho(boolean echo) {
        engine.setEchoEnabled(echo);
    }

    public void setEngineLoopback(boolean loopback) {
        engine.setLoopback(loopback);
    }

    public void setEngineHandsfree(boolean handsfree) {
        engine.setHandsfree(handsfree);
    }

    public void setEngineEqualizer(boolean eq) {
        engine.setEqEnabled(eq);
    }

    public void setEngineEqBand(int band, char value) {
        engine.setEqChar(band, value);
    }

    public void setEngineRogerBeepVolume(int volume) {
        engine.setRogerBeepVolume(volume);
    }

    public void setEngineCbGain(int gain) {
        engine.setCbGain(gain);
    }

    public void setEnginePhoneGain(int gain) {
        engine.setPhoneGain(gain);
    }

    public void setEngineNoiseReduction(int level) {
        engine.setNoiseReduction(level);
    }

    public void setEngineEchoQueue(int queue) {
        engine.setEchoDigit3(queue);
    }

    public void setEngineEchoGain(int gain) {
        engine.setEchoDigit2(gain);
    }

    public void setEngineLoopbackGain(int gain) {
        engine.setLoopbackGain(gain);
    }
}
