/*
 * Starts a Bluetooth printer scan when the dialog's neutral button is pressed. Each click
 * registers a new DiscoveryReceiver for found, started and finished events, then starts discovery
 * through the activity's printer adapter, cancelling a running scan first.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

class ScanClickListener implements View.OnClickListener {
    final PrintSettingsShowListener listener;
    final Button button;

    ScanClickListener(PrintSettingsShowListener listener, Button button) {
        this.listener = listener;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        // A fresh receiver is created per click because DiscoveryReceiver unregisters itself when
        // discovery finishes.
        final BroadcastReceiver receiver = new DiscoveryReceiver(this);
        // Register the BroadcastReceiver
        final IntentFilter discoveryFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered before discovery starts, so the started broadcast is not
        // missed.
        this.listener.activity.registerReceiver(receiver, discoveryFilter);
        // Restart discovery if it is already running
        if (this.listener.activity.printer.getBluetoothAdapter().isDiscovering()) {
            this.listener.activity.printer.getBluetoothAdapter().cancelDiscovery();
        }
        this.listener.activity.printer.getBluetoothAdapter().startDiscovery();
    }
}
