/*
 * Compound view that builds the radar screen: it inflates a layout holding a RadarMap for contact
 * icons and a RadarBackground for rings and labels, and keeps both in step with the chosen range.
 * It subscribes to the shared MidlandClient in its constructor and unsubscribes on detach.
 * Matching updates, range changes and outside calls all go through updateMarkers, which turns
 * group positions and nearby records into RadarItem offsets from the user and passes them, sorted,
 * to the map with a rotation. Taps on the map reach clickListener through the RadarMapListener
 * back-reference.
 */
package com.raltevex.widget.vintage.radar;

import app.contact.GroupManager;
import app.contact.MapMarker;
import app.contact.PositionRecord;
import app.media.util.AppUtils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;
import com.raltevex.activity.UserEventListener;
import com.raltevex.cbip.R;
import com.raltevex.mainapp.LocationTracker;
import com.raltevex.mainapp.MainApp;

import it.dravelia.midland.MidlandClient;
import it.dravelia.midland.MidlandListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Radar extends RelativeLayout {
    /**
     * Radar radius in meters: RadarItem compares it with distances from Location.distanceBetween,
     * and RadarBackground divides it by 1000 for its kilometer labels.
     */
    private int range;
    /**
     * Shared by the background and sweep-line paints.
     */
    public static final int LINE_COLOR = Color.parseColor("#00AA00");
    public static final int TEXT_MARGIN = AppUtils.dpToPx(2.5f);

    private LatLng userLocation;
    private Context context;

    private RadarMap map;
    private RadarBackground background;

    private MidlandListener updateListener = new MidlandListener() {

        @Override
        public void onUpdate( int type, int actionId, int bytesReceived, String data ) {
            // Only these two update types refresh the markers; every other type is ignored.
            if (type != 6061 && type != 7652)
                return;
            updateMarkers();
        }
    };

    UserEventListener clickListener;

    public Radar( Context context, AttributeSet attrs ) {
        super(context, attrs);

        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.radar_view, this);

        map = findViewById(R.id.radarMap);
        // The listener carries this Radar so that RadarMap.handleTap can reach clickListener.
        map.setListener(new RadarMapListener(this));
        background = findViewById(R.id.radarBackground);

        // Registered here and removed in onDetachedFromWindow.
        MidlandClient.getInstance().addListener(updateListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MidlandClient.getInstance().removeListener(updateListener);
    }

    public void stopUpdates() {
        updateListener.stop();
    }

    public void startUpdates() {
        updateListener.start();
    }

    /**
     * Changing the range also recomputes every item, because offsets are scaled by range.
     */
    public void setRange( int range ) {
        this.range = range;
        background.setRange(range);
        updateMarkers();
    }
    public void setClickListener( UserEventListener listener ) {
        this.clickListener = listener;
    }

    public void updateMarkers() {
        userLocation = GroupManager.getInstance().getPosition();
        // Falls back to the device location only when the group has no valid position and the user
        // is privileged; without a tracker, the invalid position stays.
        if( !AppUtils.isValidLatLng(userLocation) && GroupManager.getInstance().isSelfPrivileged() ) {
            LocationTracker locationTracker = MainApp.getInstance().getLocationTracker();
            if (locationTracker != null) {
                userLocation = AppUtils.toLatLng(locationTracker.getLocation());
            }
        }

        List<RadarItem> items = new ArrayList<>();
        // Negated heading; RadarMap rotates its points about the center by this many degrees
        // unless a dual-watch partner is present.
        int bearing = -MainApp.getInstance().getBearing();

        // No fix or (0,0) clears the radar with an empty list.
        if( AppUtils.isValidLatLng(userLocation) ) {
            LongSparseArray<MapMarker> positions = GroupManager.getInstance().getPositionsById();
            for( int i = 0; i< positions.size(); i++ ) {
                MapMarker marker = positions.get( positions.keyAt(i) );
                // Skips the user's own marker and markers hidden from the map; RadarItem.nearby
                // returns null for anything at or beyond range.
                if( marker.getContactId() != GroupManager.getInstance().getUserId() && marker.isShownOnMap() ) {
                    RadarItem item = RadarItem.nearby(marker.getPosition(), userLocation, range );
                    if( item!= null ) {
                        item.marker = marker;
                        items.add( item );
                    }
                }
            }

            // nearby records are shown on the radar as well
            List<PositionRecord> nearbyRecords = GroupManager.getInstance().getNearbyRecords();
            for (PositionRecord nearby : nearbyRecords) {
                LatLng latLng = new LatLng(nearby.latitude, nearby.longitude);
                RadarItem item = RadarItem.nearby(latLng, userLocation, range);
                if (item != null) {
                    item.place = nearby;
                    items.add(item);
                }
            }
        }

        // Sorted by ascending priority, so higher-priority items are drawn last, on top, and
        // handleTap, which scans from the end, hits them first.
        Collections.sort(items);
        background.reset();
        map.setItems( items, bearing );
    }

}
