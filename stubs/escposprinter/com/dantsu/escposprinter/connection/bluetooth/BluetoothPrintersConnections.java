/*
 * Stands in for the ESC/POS printer library, which no registry here serves: only what the app calls.
 */
package com.dantsu.escposprinter.connection.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The printers among the devices paired with this one.
 */
public class BluetoothPrintersConnections {
    /**
     * Minor class bit that marks a printer among imaging devices.
     */
    private static final int IMAGING_PRINTER = 0x80;

    /**
     * The paired printers, or null when there are none or Bluetooth is off.
     */
    @SuppressLint("MissingPermission")
    public BluetoothConnection[] getList() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        List<BluetoothConnection> printers = new ArrayList<>();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            BluetoothClass bluetoothClass = device.getBluetoothClass();
            if (bluetoothClass != null
                    && bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING
                    && (bluetoothClass.getDeviceClass() & IMAGING_PRINTER) != 0) {
                printers.add(new BluetoothConnection(device));
            }
        }
        return printers.isEmpty() ? null : printers.toArray(new BluetoothConnection[0]);
    }

    /**
     * The first paired printer, or null.
     */
    public static BluetoothConnection selectFirstPaired() {
        BluetoothConnection[] printers = new BluetoothPrintersConnections().getList();
        return printers == null ? null : printers[0];
    }
}
