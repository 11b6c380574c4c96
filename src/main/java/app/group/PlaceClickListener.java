package app.group;

import app.contact.MapMarker;

class PlaceClickListener implements a.b.d.a.f.c_2.e
{
	final MapFragment owner;

	PlaceClickListener( final MapFragment owner )
	{
		this.owner = owner;
	}

	@Override
	public boolean a( a.b.d.a.f.b_2 clusterItem )
	{
		// Items reaching this listener must be MapMarker instances; any other type throws
		// ClassCastException here.
		MapMarker marker = (MapMarker) clusterItem;
		if ( owner.hostActivity != null )
			owner.hostActivity.onUserSelected( marker.getContactId() , marker.getGroupId() );
		return true;
	}

}
