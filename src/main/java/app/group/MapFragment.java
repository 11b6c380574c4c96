/*
 * Shows group members, nearby station records and the user's own position on a Google Map inside a
 * swipeable container, with controls for locking the camera, a traffic layer, full-screen mode
 * and, for privileged users, a simulated position. Once the map is ready, positions from
 * GroupManager flow through updateMarkers: other members go into a ClusterManager, while the
 * user's own entry gets a single rotated marker and, in group mode, a radius circle sized from
 * DualWatchManager's volume step. MidlandClient updates, location callbacks and talk-state changes
 * redraw or clear the map, and the lock preference decides whether gestures are on and whether the
 * camera follows the target. Most drawing methods return early until onMapReady has stored the
 * map.
 */
package app.group;

import app.util.ErrorMessages;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.contact.Group;
import app.contact.GroupManager;
import app.contact.MapMarker;
import app.contact.PositionRecord;
import app.group.markers.MarkerIcons;
import app.media.util.AppUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.raltevex.activity.MapFullScreenActivity;
import com.raltevex.activity.UserEventListener;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.AppPreferences;
import com.raltevex.mainapp.LocationTracker;
import com.raltevex.mainapp.MainApp;
import com.raltevex.mainapp.TalkManager;
import com.raltevex.mainapp.dualwatch.DualWatchManager;
import com.raltevex.widget.SwipeLayout;

import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MapFragment extends Fragment implements SwipeLayout.SwipeListener, OnMapReadyCallback, LocationTracker.LocationObserver {
    /**
     * Read from the "full_screen" argument in onCreate; it picks the full-screen button's icon and
     * action and whether the control margins are moved down.
     */
    private boolean fullScreen;
    /**
     * The user's own marker, kept outside clustering; updateMarkers creates, moves or removes it,
     * and it is null while hidden or after clearMap.
     */
    private Marker ownMarker;
    private MapView mapView;
    private View rootView;
    private CheckBox fakePositionCheckBox;
    /**
     * While true, map clicks are sent to the location tracker as simulated positions; onResume
     * reloads it from the tracker.
     */
    private boolean fakePositionEnabled;
    private GoogleMap googleMap;
    private SwipeLayout mapContainer;
    private LocationTracker locationController;
    /**
     * Mirrors the lock preference via updateLockState; when true, gestures are off and
     * moveCameraToTarget is allowed to move the camera.
     */
    private boolean mapLocked;
    private AppPreferences settings;
    private ImageView lockButton;
    private ImageView trafficButton;
    /**
     * The single group-mode circle; updateRadiusCircle replaces it, and it is removed and nulled
     * when the own marker hides, the map is cleared or group mode ends.
     */
    private Circle radiusCircle;

    /**
     * Created in onMapReady right after the map is stored; it holds only other members whose
     * positions lie inside the visible region.
     */
    ClusterManager<MapMarker> clusterManager;
    private TextView kmLabel;
    /**
     * Keyed by record name so each refresh can remove the previous set of station markers before
     * drawing new ones.
     */
    Map<String, Marker> stationMarkers;
    /**
     * Last applied maximum zoom, so setMaxZoomPreference is called only when the value changes.
     */
    private int maxZoom;
    /**
     * Radius captured by showRadius; adjustRadius adds its steps to this value.
     */
    private double currentRadius;
    /**
     * True while the radius label is shown; it selects the highlight colours and stops station
     * updates from moving the camera.
     */
    private boolean radiusShown;
    /**
     * Plain marker at the tracker's location, drawn only for privileged users.
     */
    private Marker currentLocationMarker;
    /**
     * Positions of all visible other members, including those outside the current view;
     * moveCameraToTarget fits the camera to them.
     */
    private List<LatLng> positions = new ArrayList<>();
    /**
     * Set in onAttach only when the activity implements UserEventListener; otherwise it stays
     * null.
     */
    UserEventListener hostActivity;

    /**
     * Uses one stroke and fill pair while the radius is being shown and another otherwise; without
     * a circle nothing changes.
     */
    private void updateRadiusColors() {
        if (radiusCircle != null) {
            if (radiusShown) {
                radiusCircle.setStrokeColor(0xFF33A5D5);
                radiusCircle.setFillColor(0x3333A5D5);
            } else {
                radiusCircle.setStrokeColor(0xFF093F8F);
                radiusCircle.setFillColor(0x22093F8F);
            }
        }
    }

    /**
     * Truncates metres to whole kilometres, so 2750 m shows as "2 KM" and 900 m as "0 KM".
     */
    private void updateRadiusLabel(double radiusMeters) {
        int km = (int) (radiusMeters / 1000);
        String text = String.format("%d KM", km);
        kmLabel.setText(text);
    }

    /**
     * Swiping is enabled only when the map is locked, so its gestures are off, and group mode is
     * active.
     */
    private void updateSwipeState() {
        mapContainer.setSwipeEnabled(mapLocked && DualWatchManager.getInstance().isGroupModeActive());
    }

    /**
     * The preference is the source of truth; the icon updates at once, while the layer is applied
     * only once the map exists, which onMapReady covers by calling this again.
     */
    private void updateTrafficButton() {
        boolean traffic = settings.isTrafficLayer();
        trafficButton.setImageResource(traffic ? R.drawable.map_icon_street_on : R.drawable.map_icon_street_off);
        if (googleMap != null) {
            googleMap.setTrafficEnabled(traffic);
        }
    }

    /**
     * Colours clusters by size and draws each single item with its own marker icon.
     */
    class MapClusterRenderer extends DefaultClusterRenderer {
        public MapClusterRenderer(Context context, GoogleMap map, ClusterManager<MapMarker> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected int getColor(int clusterSize) {
            if (clusterSize <= 10) {
                return (Color.parseColor("#005992"));
            }
            if (clusterSize <= 20) {
                return (Color.parseColor("#007BC7"));
            }
            if (clusterSize <= 50) {
                return (Color.parseColor("#009AFA"));
            }
            if (clusterSize <= 100) {
                return (Color.parseColor("#2EAFFF"));
            }
            return (Color.parseColor("#61C2FF"));
        }

        @Override
        protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions) {
            // The cast holds because the cluster manager is typed to MapMarker items.
            MapMarker mapMarker = (MapMarker) item;
            Bitmap icon = MarkerIcons.getMarkerIcon(mapMarker);
            // Without an icon the options keep the renderer's defaults; otherwise the z-index
            // follows the marker scale so larger-scaled markers draw on top.
            if (icon != null) {
                markerOptions.zIndex(mapMarker.getMarkerScale()).icon(BitmapDescriptorFactory.fromBitmap(icon)).anchor(.5f, .5f);
            }
        }
    }

    /**
     * Registered in onResume and removed in onPause.
     */
    private TalkManager.TalkStateListener stateListener = new TalkManager.TalkStateListener() {
        @Override
        public void onStateChanged(TalkManager.TalkState state) {
            // A talk state whose ordinal is 3 wipes everything drawn on the map.
            if (state.ordinal() == 3) {
                clearMap();
            }
        }
    };

    /**
     * Added in onCreateView and removed in onDestroyView; onResume and onPause start and stop it.
     */
    private MidlandListener serviceListener = new MidlandListener() {
        @Override
        public void onUpdate(int type, int param1, int param2, String text) {
            switch (type) {
                case 512:
                    // The text parses into ids; the not-available notice shows only when the first
                    // matches the current group and the second matches this user.
                    long[] ids = ErrorMessages.parseLongArray(text);
                    if (ids[0] == GroupManager.getInstance().getCurrentGroupId() && ids[1] == GroupManager.getInstance().getUserId()) {
                        Group.showGroupNotAvailable(MapFragment.this);
                    }
                    break;
                case 513:
                    // After any pending notice for the current group is consumed, members are
                    // redrawn and the zoom cap is recomputed, since the group's zoom flag feeds
                    // updateMaxZoom.
                    if (GroupManager.getInstance().consumePending(GroupManager.getInstance().getCurrentGroupId())) {
                        Group.showGroupNotAvailable(MapFragment.this);
                    }
                    updateMarkers(GroupManager.getInstance().getPositionsById());
                    updateMaxZoom();
                    break;
                // These three types refresh stations and members, and re-centre the camera unless
                // the radius is being edited, so the view does not jump during adjustment.
                case 6061:
                case 7652:
                case 7701:
                    if (googleMap != null) {
                        refreshStationMarkers();
                        if (!radiusShown) {
                            moveCameraToTarget(true);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Map clicks become simulated positions only when the fake-position option is on and a tracker
     * exists; otherwise they are ignored.
     */
    static void forwardMapClick(MapFragment fragment, LatLng latLng) {

        if (fragment.fakePositionEnabled && fragment.locationController != null) {
            fragment.locationController.simulateLocation(latLng.latitude, latLng.longitude);
        }
    }

    /**
     * Stores the flag and switches the tracker's simulation mode to match.
     */
    static void setFakePositionEnabled(MapFragment fragment, boolean enable) {

        fragment.fakePositionEnabled = enable;
        if (fragment.locationController != null) {
            fragment.locationController.setSimulated(enable);
        }
    }


    /**
     * Does nothing outside group mode; inside it, the previous circle is removed first so only one
     * circle exists, and the new circle's radius in metres equals the volume step.
     */
    private void updateRadiusCircle() {
        if (googleMap == null) {
            return;
        }
        if (DualWatchManager.getInstance().isGroupModeActive()) {
            if (radiusCircle != null) {
                radiusCircle.remove();
            }
            // convert dp to pixels

            float pixels = getResources().getDisplayMetrics().density * 2.0f;
            LatLng position = findCurrentLatLng();
            // With no valid position the method returns after removing the old circle, leaving no
            // circle drawn.
            if (!AppUtils.isValidLatLng(position)) {
                return;
            }
            int volumeStep = DualWatchManager.getInstance().getVolumeStep();
            int color = 0xFF093F8F;
            CircleOptions options = new CircleOptions()
                    .center(position)
                    .radius(volumeStep)
                    .fillColor(0x22093F8F)
                    .strokeColor(color)
                    .strokeWidth(pixels);
            radiusCircle = googleMap.addCircle(options);
        }
    }

    private void updateMaxZoom() {
        if (googleMap == null) {
            return;
        }

        // 25 applies only when the current group has its zoom flag set; otherwise the app-wide
        // maximum is used.
        int zoom = 25;

        Group group = GroupManager.getInstance().getCurrentGroup();
        if (group == null || !group.zoom) {
            zoom = MainApp.getInstance().getMapsMaxZoom();
        }

        // Non-positive values are ignored, and the map is updated only when the cap actually
        // changes.
        if (zoom > 0 && maxZoom != zoom) {
            maxZoom = zoom;
            googleMap.setMaxZoomPreference(zoom);
        }
    }

    /**
     * Redraws member markers first, then replaces every station marker with one per nearby record;
     * when the record list is null, existing station markers stay as they are.
     */
    final void refreshStationMarkers() {

        if (googleMap == null) {
            return;
        }

        updateMarkers(GroupManager.getInstance().getPositionsById());

        List<PositionRecord> records = GroupManager.getInstance().getNearbyRecords();

        if (records != null) {
            if (stationMarkers == null) {
                stationMarkers = new TreeMap<>();
            }

            for (Map.Entry<String, Marker> entry : stationMarkers.entrySet()) {
                entry.getValue().remove();
            }

            stationMarkers.clear();

            for (int i = 0; i < records.size(); i++) {

                PositionRecord record = records.get(i);
                MarkerOptions mo = new MarkerOptions();
                // Station markers use a fixed z-index of 13, a centred anchor and an emergency
                // icon built from the record name.
                mo.zIndex(13.0f).position(new LatLng(record.latitude, record.longitude)).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromBitmap(MarkerIcons.getEmergencyIcon(record.name)));
                Marker marker = googleMap.addMarker(mo);
                // The record is attached as the tag so click handlers can read it back from the
                // marker.
                marker.setTag(record);
                stationMarkers.put(record.name, marker);
            }
        }
    }

    /**
     * Prefers the group's reported position; privileged users fall back to the tracker's location,
     * and null is returned otherwise, so callers check validity.
     */
    private LatLng findCurrentLatLng() {

        LatLng loc = GroupManager.getInstance().getPosition();

        if (AppUtils.isValidLatLng(loc)) {
            return loc;
        }

        // fall back to the tracked device location
        if (GroupManager.getInstance().isSelfPrivileged() && locationController != null) {
            return AppUtils.toLatLng(locationController.getLocation());
        }

        return null;
    }

    /**
     * A marker counts as visible only with a valid position and its shown-on-map flag set.
     */
    private boolean isVisibleOnMap(MapMarker marker) {
        return AppUtils.isValidLatLng(marker.getPosition()) && marker.isShownOnMap();
    }


    /**
     * Rereads the preference; locking disables all gestures and jumps the camera to the target
     * without animation, while the icon is updated even before the map is ready.
     */
    private void updateLockState() {
        this.mapLocked = settings.isMapLocked();
        updateSwipeState();
        if (googleMap != null) {
            if (mapLocked) {
                googleMap.getUiSettings().setAllGesturesEnabled(false);
                moveCameraToTarget(false);
            } else {
                googleMap.getUiSettings().setAllGesturesEnabled(true);
            }
        }
        lockButton.setImageResource(mapLocked ? R.drawable.map_icon_center_on : R.drawable.map_icon_center_off);

    }

    /**
     * Rebuilds cluster items on every call. Other members are all recorded in positions but
     * clustered only when inside the visible bounds, so the camera-idle refresh is what brings
     * newly visible members in. The user's own entry is handled separately below.
     */
    private void updateMarkers(LongSparseArray<MapMarker> markers) {

        if (googleMap == null) {
            return;
        }
        clusterManager.clearItems();
        positions.clear();
        // Bounds are taken once, before the loop, from the map's current projection.
        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

        for (int i = 0; i < markers.size(); i++) {
            MapMarker mapMarker = markers.get(markers.keyAt(i));

            // Every entry that is not this user goes to the cluster path and skips the own-marker
            // handling.
            if (mapMarker.getContactId() != GroupManager.getInstance().getUserId()) {
                if (isVisibleOnMap(mapMarker)) {
                    positions.add(mapMarker.getPosition());
                    if (bounds.contains(mapMarker.getPosition())) {
                        clusterManager.addItem(mapMarker);
                    }
                }
                continue;
            }

            // The own marker is created once, flat and rotated to the current bearing so it turns
            // with the map surface.
            if (ownMarker == null) {
                if (isVisibleOnMap(mapMarker)) {
                    Marker marker = null;
                    if (isVisibleOnMap(mapMarker)) {
                        String text = mapMarker.getDisplayName();
                        MarkerOptions mo = new MarkerOptions().title(text).position(mapMarker.getPosition());
                        Bitmap icon = MarkerIcons.getMarkerIcon(mapMarker);
                        mo.icon(icon != null ? BitmapDescriptorFactory.fromBitmap(icon) : BitmapDescriptorFactory.defaultMarker()).anchor(0.5f, 0.5f);
                        mo.zIndex(mapMarker.getMarkerScale());
                        boolean isSelf = mapMarker.getContactId() == GroupManager.getInstance().getUserId();
                        if (isSelf) {
                            mo.flat(true);
                            mo.rotation(MainApp.getInstance().getBearing());
                            updateRadiusCircle();
                        }
                        marker = googleMap.addMarker(mo);

                    }
                    ownMarker = marker;
                    updateRadiusCircle();
                }
            } else {
                if (isVisibleOnMap(mapMarker)) {
                    // The circle is redrawn only when the position changes, while flatness,
                    // rotation and icon are refreshed on every update.
                    double oldLatitude = ownMarker.getPosition().latitude;
                    double oldLongitude = ownMarker.getPosition().longitude;
                    double newLatitude = mapMarker.getPosition().latitude;
                    double newLongitude = mapMarker.getPosition().longitude;
                    if (oldLatitude != newLatitude || oldLongitude != newLongitude) {
                        ownMarker.setPosition(mapMarker.getPosition());
                        updateRadiusCircle();
                    }
                    ownMarker.setFlat(true);
                    ownMarker.setRotation(MainApp.getInstance().getBearing());
                    Bitmap icon = MarkerIcons.getMarkerIcon(mapMarker);
                    ownMarker.setIcon(icon != null ? BitmapDescriptorFactory.fromBitmap(icon) : BitmapDescriptorFactory.defaultMarker());
                } else {
                    // When the own entry is no longer visible, its marker and circle are removed
                    // so the next visible update recreates them.
                    Marker marker = ownMarker;
                    if (marker != null) {
                        marker.remove();
                    }
                    if (radiusCircle != null) {
                        radiusCircle.remove();
                        radiusCircle = null;
                    }
                    ownMarker = null;
                }
            }
        }
        // Applies the rebuilt item set to the map.
        clusterManager.cluster();
    }


    /* MapFragment class lifecycle */
    @Override
    @Nullable
    public View getView() {
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof UserEventListener) {
            this.hostActivity = (UserEventListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new AppPreferences(getActivity());
        fullScreen = getArguments().getBoolean("full_screen");
        locationController = MainApp.getInstance().getLocationTracker();
        MapsInitializer.initialize(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map, container, false);
        kmLabel = rootView.findViewById(R.id.textViewKMLabel);
        if (GroupManager.getInstance().isSelfPrivileged()) {
            fakePositionCheckBox = rootView.findViewById(R.id.checkBoxFakePosition);
            fakePositionCheckBox.setVisibility(View.VISIBLE);
        }

        ImageView fullscreenButton = rootView.findViewById(R.id.buttonMapFull);

        if (!fullScreen) {
            fullscreenButton.setImageResource(R.drawable.map_icon_fullscreen);
            fullscreenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MapFullScreenActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            // correct margins for full screen
            LinearLayout mapControlContainer = rootView.findViewById(R.id.mapControlContainer);
            // The controls move below the display container: with a 40 px height and 8 px margin
            // the top margin is 56 px, and the label's left margin is 56 / 15 = 3 px.
            float height = (int) getResources().getDimension(R.dimen.map_pixel_container_h);
            float margin = getResources().getDimension(R.dimen.map_pixel_display_container_margin);
            int newMarginTop = (int) (height + (margin * 2));
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mapControlContainer.getLayoutParams();
            lp.setMargins(0, newMarginTop, 0, 0);
            mapControlContainer.setLayoutParams(lp);

            RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) kmLabel.getLayoutParams();
            labelParams.setMargins(newMarginTop / 15, newMarginTop, 0, 0);
            kmLabel.setLayoutParams(labelParams);

            fullscreenButton.setImageResource(R.drawable.map_icon_resize);
            fullscreenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }
        mapView = rootView.findViewById(R.id.map_view);
        // MapView needs each lifecycle call forwarded to it, starting with onCreate and the saved
        // state.
        mapView.onCreate(savedInstanceState);
        lockButton = rootView.findViewById(R.id.toggleLockMap);
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is flipped and saved, then updateLockState rereads it from the
                // preference and applies it.
                mapLocked = !mapLocked;
                settings.setMapLocked(mapLocked);
                updateLockState();
            }
        });
        trafficButton = rootView.findViewById(R.id.toggleTraffic);
        trafficButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.setTrafficLayer(!settings.isTrafficLayer());
                updateTrafficButton();
            }
        });
        // The map arrives later through onMapReady; until then most drawing methods return early.
        mapView.getMapAsync(this);
        MidlandClient.getInstance().addListener(serviceListener);
        // The layout is wrapped in a SwipeLayout whose swipe events come back to this fragment.
        mapContainer = new SwipeLayout(getActivity());
        mapContainer.setSwipeListener(this);
        mapContainer.addView(rootView);
        return mapContainer;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MidlandClient.getInstance().removeListener(serviceListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.googleMap = googleMap;
        if (locationController != null) {
            Location loc = locationController.getLocation();
            onLocation(loc);
        }
        updateMaxZoom();
        // Camera-idle events trigger the cluster manager's full marker refresh.
        clusterManager = new MapClusterManager(this, getActivity(), this.googleMap);
        // Camera idle goes to MapClusterManager, which refreshes all markers rather than only
        // re-clustering.
        googleMap.setOnCameraIdleListener(clusterManager);
        DefaultClusterRenderer renderer = new MapClusterRenderer(getActivity(), googleMap, clusterManager);
        // Groups of fewer than 20 nearby items are drawn individually, without animation.
        renderer.setMinClusterSize(20);
        renderer.setAnimation(false);
        clusterManager.setRenderer(renderer);
        googleMap.setOnMarkerClickListener(new MarkerClickListener(MapFragment.this));
        // Marker clicks go to MarkerClickListener and cluster item clicks go to
        // PlaceClickListener.
        clusterManager.setOnClusterItemClickListener(new PlaceClickListener(MapFragment.this));
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                forwardMapClick(MapFragment.this, latLng);
            }
        });

        if (googleMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // Applies group mode, stations, lock state and traffic once the map exists.
        setGroupModeActive(DualWatchManager.getInstance().isGroupModeActive());
        refreshStationMarkers();
        updateLockState();
        updateTrafficButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (locationController != null) {
            locationController.removeObserver(this);
        }
        mapView.onPause();
        serviceListener.stop();
        TalkManager.getInstance().removeListener(stateListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLockState();
        if (locationController != null) {
            locationController.addObserver(this);
            if (fakePositionCheckBox != null) {
                fakePositionEnabled = locationController.isSimulated();
                fakePositionCheckBox.setChecked(fakePositionEnabled);
                fakePositionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setFakePositionEnabled(MapFragment.this, isChecked);
                    }
                });
            }
        }
        mapView.onResume();
        serviceListener.start();
        TalkManager.getInstance().addListener(stateListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The map's state is saved into the same bundle that onCreateView later passes to
        // mapView.onCreate.
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /* LocationObserver */
    @Override
    public void onLocation(Location location) {
        if (googleMap != null) {

            if (location != null) {

                boolean privileged = GroupManager.getInstance().isSelfPrivileged();

                if (privileged) {
                    LatLng latLng = AppUtils.toLatLng(location);
                    if (currentLocationMarker == null) {
                        currentLocationMarker = googleMap.addMarker(new MarkerOptions().position(latLng));
                    } else {
                        currentLocationMarker.setPosition(latLng);
                    }
                    updateRadiusCircle();
                }
            }
        }
    }

    /* Custom calls */

    public void moveCameraToTarget(boolean animate) {
        if (!mapLocked || googleMap == null) {
            return;
        }
        try {
            CameraUpdate update = null;
            LatLng loc = findCurrentLatLng();

            if (DualWatchManager.getInstance().isGroupModeActive()) {
                // Integer division before the base-2 log: a volume step of 4000 gives 4000 / 500 =
                // 8, log2 = 3, so zoom = 16 - 3 - 1 = 12.
                double zoom = Math.log(DualWatchManager.getInstance().getVolumeStep() / 500) / Math.log(2);
                zoom = 16.0 - zoom - 1;
                if (AppUtils.isValidLatLng(loc)) {
                    // The integer zoom is capped at the app-wide maximum zoom.
                    update = CameraUpdateFactory.newLatLngZoom(loc, Math.min((int) zoom, MainApp.getInstance().getMapsMaxZoom()));
                }
            } else {
                LatLngBounds.Builder builder = LatLngBounds.builder();
                if (AppUtils.isValidLatLng(loc)) {
                    builder.include(loc);
                }
                for (int i = 0; i < positions.size(); i++) {
                    builder.include(positions.get(i));
                }
                LatLngBounds all = builder.build();
                update = CameraUpdateFactory.newLatLngBounds(all, AppUtils.dpToPx(25));
            }
            if (animate) {
                googleMap.animateCamera(update);
            } else {
                googleMap.moveCamera(update);
            }
        } catch (Exception e) {
            // camera cannot be moved now; ignored
        }
    }

    /**
     * Captures the circle's radius as the starting point for adjustRadius and highlights it; the
     * label is shown even when no circle exists.
     */
    public void showRadius() {
        radiusShown = true;
        if (radiusCircle != null) {
            currentRadius = radiusCircle.getRadius();
            updateRadiusLabel(currentRadius);
            updateRadiusColors();
        }
        kmLabel.setVisibility(View.VISIBLE);
    }

    /**
     * The edited radius goes to DualWatchManager.setVolumeByLevel, and the circle and label take
     * the snapped value it returns.
     */
    public void hideRadius() {
        radiusShown = false;
        kmLabel.setVisibility(View.INVISIBLE);
        if (radiusCircle != null) {
            updateRadiusColors();
            double radius = radiusCircle.getRadius();
            double snapValue = DualWatchManager.getInstance().setVolumeByLevel(radius);
            radiusCircle.setRadius(snapValue);
            updateRadiusLabel(snapValue);
        }
    }

    /**
     * The step size depends on the circle's current radius compared with VOLUME_STEPS[1] and [2],
     * with 50 when there is no circle. The new radius is based on currentRadius, so step -2 with
     * size 125 gives currentRadius - 250.
     */
    public void adjustRadius(double step) {
        int stepSize;
        if (radiusCircle != null) {
            double radius = radiusCircle.getRadius();
            if (radius >= DualWatchManager.VOLUME_STEPS[1]) {
                stepSize = 250;
            } else if (radius >= DualWatchManager.VOLUME_STEPS[2]) {
                stepSize = 125;
            } else {
                stepSize = 50;
            }
        } else {
            stepSize = 50;
        }
        double newRadius = currentRadius + step * stepSize;
        // Users who can create groups may reach VOLUME_STEPS[0]; others stop at VOLUME_STEPS[1].
        int adminLimit = GroupManager.getInstance().canCreateGroups() ? DualWatchManager.VOLUME_STEPS[0] : DualWatchManager.VOLUME_STEPS[1];
        // Values below the last VOLUME_STEPS entry or above the limit are ignored, leaving the
        // label and circle unchanged.
        if (newRadius >= DualWatchManager.VOLUME_STEPS[DualWatchManager.VOLUME_STEPS.length - 1] && newRadius <= adminLimit) {
            updateRadiusLabel(newRadius);
            if (radiusCircle != null) {
                radiusCircle.setRadius(newRadius);
            }
        }
    }

    /**
     * googleMap.clear removes every marker and circle; the fields are nulled as well so the next
     * updates recreate them.
     */
    public void clearMap() {
        if (googleMap != null) {
            googleMap.clear();
        }
        if (clusterManager != null) {
            clusterManager.clearItems();
        }
        positions.clear();
        Marker marker = ownMarker;
        if (marker != null) {
            marker.remove();
        }
        if (radiusCircle != null) {
            radiusCircle.remove();
            radiusCircle = null;
        }
        ownMarker = null;
        currentLocationMarker = null;
    }

    /**
     * Turning group mode off removes the circle; either way the zoom cap, camera and swipe state
     * are recomputed.
     */
    public void setGroupModeActive(boolean active) {
        if (active) {
            updateRadiusCircle();
        } else {
            if (radiusCircle != null) {
                radiusCircle.remove();
                radiusCircle = null;
            }
        }
        updateMaxZoom();
        moveCameraToTarget(false);
        updateSwipeState();
    }

    /**
     * Resizes an existing circle directly; without one, updateRadiusCircle draws a circle whose
     * radius comes from the volume step rather than from this argument.
     */
    public void setRadiusMeters(int radiusMeters) {
        if (radiusCircle != null) {
            radiusCircle.setRadius(radiusMeters);
        } else {
            updateRadiusCircle();
        }
    }
}
