/*
 * Narrows BluetoothKeyService.ConnectionListener to the search result that MainApp acts on.
 */
package com.raltevex.mainapp;

/**
 * Told whether BluetoothKeyService's search found a button to connect to.
 */
public interface MainAppConnectionListener extends BluetoothKeyService.ConnectionListener {

    void onConnectionResult(boolean found);
}
