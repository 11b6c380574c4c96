/*
 * Handles map marker taps for a MapFragment: a tap on one of its station markers passes that
 * marker's PositionRecord tag to the host activity, and any other tap goes to the cluster manager.
 */
package app.group;

import app.contact.PositionRecord;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class MarkerClickListener implements GoogleMap.OnMarkerClickListener
{
	final MapFragment owner;

	MarkerClickListener( final MapFragment owner )
	{
		this.owner = owner;
	}

	@Override
	public boolean onMarkerClick( final Marker marker )
	{
		if ( owner.stationMarkers.containsValue( marker ) )
		{
			try
			{
				PositionRecord stationRecord = (PositionRecord) marker.getTag();
				if ( owner.hostActivity != null )
				{
					owner.hostActivity.onEmergencyReceived( stationRecord );
				}
			}
			catch ( Exception ex )
			{
			}
		}
		else
		{
			owner.clusterManager.onMarkerClick( marker );
		}
		// True consumes the tap, so the map skips its default camera move and info window.
		return true;
	}

}
