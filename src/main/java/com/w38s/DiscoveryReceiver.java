/*
 * Reacts to Bluetooth discovery broadcasts for the print settings dialog, reaching the activity
 * and the shared device lists through the ScanClickListener that created it. When discovery starts
 * it disables the scan button and shows the progress view. Each found device not already listed is
 * appended to the device list and its label list, and the spinner gets a fresh adapter. When
 * discovery finishes it restores the button, hides the progress view and unregisters this
 * receiver, so every scan click needs a new registration.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;

class DiscoveryReceiver extends BroadcastReceiver {
    final ScanClickListener scanListener;

    DiscoveryReceiver(ScanClickListener scanListener) {
        this.scanListener = scanListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that carry no action are ignored.
        if (intent.getAction() != null) {
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
                scanListener.button.setEnabled(false);
                this.scanListener.listener.activity.scanProgress.setVisibility(View.VISIBLE);
            } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // whenever a remote Bluetooth device is found
                final BluetoothDevice scannedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (scannedDevice != null) {
                    // Duplicates are checked by hardware address, so a device reported twice
                    // during one scan is listed once.
                    if (!this.scanListener.listener.activity.hasDeviceAddress(this.scanListener.listener.devices, scannedDevice.getAddress())) {

                        scanListener.listener.activity.deviceLayout.setEnabled(true);

                        scanListener.listener.devices.add(scannedDevice);
                        // Devices with no name are labelled by their address; devices and
                        // deviceNames grow together, so spinner entry i maps to device i.
                        scanListener.listener.deviceNames.add(scannedDevice.getName() != null ? scannedDevice.getName() : scannedDevice.getAddress());
                        scanListener.listener.deviceSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, scanListener.listener.deviceNames));
                        if (scanListener.listener.deviceNames.size() > 0) {
                            // The drop-down height is half the anchor view's height, rounded to
                            // two decimals and then truncated to int; an anchor of 301 px gives
                            // 150.5, so the height is 150 px.
                            scanListener.listener.deviceSpinner.setDropDownHeight((int) new BigDecimal(String.valueOf((float) scanListener.listener.anchorView.getHeight() / 2.0)).setScale(2, RoundingMode.HALF_UP).doubleValue());
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                this.scanListener.listener.activity.scanProgress.setVisibility(View.GONE);
                scanListener.button.setEnabled(true);
                // Unregister the receiver
                this.scanListener.listener.activity.unregisterReceiver(this);
            }
        }
    }
}
