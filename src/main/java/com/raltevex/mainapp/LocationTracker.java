/*
 * Tracks the device location through the Google Play services fused location provider and passes
 * each fix to a set of observers. The constructor builds and connects the client only when Play
 * services are available. onConnected then subscribes with the built request, and disconnect
 * unsubscribes and drops both the client and the last location. A simulated mode lets callers
 * supply coordinates by hand; while it is on, incoming fixes no longer replace the stored
 * location.
 */
package com.raltevex.mainapp;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.HashSet;
import java.util.Set;

public class LocationTracker implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
  private GoogleApiClient client;
  private Context context;
  private Location location;
  /**
   * Being a set, an observer added twice is notified once, and notification order is not defined.
   */
  private Set<LocationObserver> observers = new HashSet<>();
  private LocationRequest request;
  private boolean simulated = false;

  public interface LocationObserver {
    void onLocation(Location location);
  }

  /**
   * geoPreference 0 selects priority 102 (balanced power) and 1 selects 100 (high accuracy); other
   * values keep the default. The interval is in seconds and the fastest one a second less: 5
   * gives 5000 ms and 4000 ms. Without Play services, no client is built.
   */
  public LocationTracker(Context context, int geoPreference, int intervalSeconds) {
    this.context = context;
    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
      this.request = LocationRequest.create();
      if (geoPreference == 0) {
        this.request.setPriority(102);
      } else if (geoPreference == 1) {
        this.request.setPriority(100);
      }
      // With an interval of 1 second, the fastest interval works out to 0 ms.
      this.request.setInterval(intervalSeconds * 1000);
      this.request.setFastestInterval((intervalSeconds - 1) * 1000);
      this.client = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
      this.client.connect();
    }
  }

  private void notifyObservers() {
    for (LocationObserver observer : this.observers) {
      observer.onLocation(this.location);
    }
  }

  public void addObserver(LocationObserver locationObserver) {
    this.observers.add(locationObserver);
  }

  /**
   * Unsubscribes only if the client is connected, then drops it, so getLocation returns null
   * afterwards and no further fixes arrive.
   */
  public void disconnect() {
    this.location = null;
    GoogleApiClient googleApiClient = this.client;
    if (googleApiClient != null) {
      if (googleApiClient.isConnected()) {
        LocationServices.FusedLocationApi.removeLocationUpdates(this.client, this);
      }
      googleApiClient.disconnect();
    }
    this.client = null;
  }

  public Location getLocation() {
    return this.location;
  }

  public boolean isSimulated() {
    return this.simulated;
  }

  /**
   * Ignored unless simulated mode is on. Each accepted call replaces the location and notifies
   * every observer.
   */
  public void simulateLocation(double latitude, double longitude) {
    if (this.simulated) {
      Location location = new Location("");
      location.setLatitude(latitude);
      location.setLongitude(longitude);
      this.location = location;
      notifyObservers();
    }
  }

  public void removeObserver(LocationObserver locationObserver) {
    this.observers.remove(locationObserver);
  }

  public void setSimulated(boolean simulated) {
    this.simulated = simulated;
  }

  /**
   * Play services are checked again before subscribing with the request built in the constructor.
   */
  public void onConnected(Bundle bundle) {
    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context) == ConnectionResult.SUCCESS) {
      GoogleApiClient googleApiClient = this.client;
      if (googleApiClient != null) {
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, this.request, this);
      }
    }
  }

  /**
   * In simulated mode, real fixes are dropped, but observers are still notified with the stored
   * location. That location is null if nothing has been simulated yet.
   */
  public void onLocationChanged(Location location) {
    if (!this.simulated) {
      this.location = location;
    }
    notifyObservers();
  }

  public void onConnectionSuspended(int i) {
  }

  public void onConnectionFailed(ConnectionResult connectionResult) {
  }
}
