/*
 * Receives the headset profile proxy requested by BluetoothScoManager. Only while SCO is still on
 * and a device is connected, it stores the proxy and the first connected device in the manager and
 * starts voice recognition on that device. Both are cleared if that start throws, and stopSco
 * later ends recognition and closes the proxy.
 */
package com.raltevex.mainapp;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

class HeadsetProfileListener implements BluetoothProfile.ServiceListener {
  final BluetoothScoManager manager;

  HeadsetProfileListener(BluetoothScoManager bluetoothScoManager) {
    this.manager = bluetoothScoManager;
  }

  public void onServiceConnected(int profile, BluetoothProfile proxy) {
    if (this.manager.scoOn) {
      if (proxy.getConnectedDevices().size() > 0) {
        this.manager.headset = (BluetoothHeadset) proxy;
        this.manager.headsetDevice = proxy.getConnectedDevices().get(0);
        try {
          this.manager.headset.startVoiceRecognition(this.manager.headsetDevice);
        } catch (Exception unused) {
          this.manager.headset = null;
          this.manager.headsetDevice = null;
        }
      }
    }
  }

  public void onServiceDisconnected(int profile) {
  }
}
