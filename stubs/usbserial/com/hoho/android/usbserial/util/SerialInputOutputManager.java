/*
 * Stand-in for usb-serial-for-android, which Maven Central does not serve: reads a port in a loop
 * and hands each chunk to its listener, until stop() or a failed read.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {
    /** Short, so that the loop sees stop() soon. */
    private static final int READ_TIMEOUT = 100;
    private static final int BUFFER_SIZE = 4096;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            while (running) {
                int length = port.read(buffer, READ_TIMEOUT);
                if (length > 0) listener.onNewData(Arrays.copyOf(buffer, length));
            }
        } catch (IOException e) {
            running = false;
            listener.onRunError(e);
        }
    }
}
