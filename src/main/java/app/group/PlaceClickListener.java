/*
 * Passes a tapped cluster item, cast to MapMarker, to the host activity's onUserSelected with its
 * contact and group ids, when a host is set.
 */
package app.group;

import app.contact.MapMarker;

class PlaceClickListener implements com.google.maps.android.clustering.ClusterManager.OnClusterItemClickListener<com.google.maps.android.clustering.ClusterItem>
{
	final MapFragment owner;

	PlaceClickListener( final MapFragment owner )
	{
		this.owner = owner;
	}

	@Override
	public boolean onClusterItemClick( com.google.maps.android.clustering.ClusterItem clusterItem )
	{
		MapMarker marker = (MapMarker) clusterItem;
		if ( owner.hostActivity != null )
			owner.hostActivity.onUserSelected( marker.getContactId() , marker.getGroupId() );
		// True marks the click as handled by this listener.
		return true;
	}

}
