/*
 * Stands in for the ESC/POS printer library, which no registry here serves: only what the app calls.
 */
package com.dantsu.escposprinter.connection.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.util.UUID;

/**
 * A paired printer reached over its RFCOMM serial port.
 */
public class BluetoothConnection extends DeviceConnection {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private BluetoothSocket socket;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @SuppressLint("MissingPermission")
    @Override
    public BluetoothConnection connect() throws EscPosConnectionException {
        if (isConnected()) {
            return this;
        }
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
            outputStream = socket.getOutputStream();
        } catch (IOException | SecurityException e) {
            disconnect();
            throw new EscPosConnectionException("Unable to connect to the Bluetooth printer: " + e.getMessage());
        }
        return this;
    }

    @Override
    public BluetoothConnection disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        outputStream = null;
        return this;
    }
}
