/*
 * Stand-in for usb-serial-for-android, which Maven Central does not serve: a CDC ACM serial port
 * over one USB interface, written with bulk transfers, with only the members that Tablet and
 * SerialInputOutputManager call.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private static final int SET_LINE_CODING_REQUEST_TYPE = 0x21;
    private static final int SET_LINE_CODING = 0x20;

    private final UsbInterface usbInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private UsbDeviceConnection connection;

    UsbSerialPort(UsbInterface usbInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        this.usbInterface = usbInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) throw new IOException("Already open");
        if (!connection.claimInterface(usbInterface, true)) {
            throw new IOException("Could not claim interface " + usbInterface.getId());
        }
        this.connection = connection;
    }

    /**
     * Releases the interface and closes the connection; any use after it throws IOException.
     */
    public void close() throws IOException {
        UsbDeviceConnection openConnection = openConnection();
        connection = null;
        openConnection.releaseInterface(usbInterface);
        openConnection.close();
    }

    /**
     * Sends the CDC line coding: baud rate, stop bits (only one is defined), parity, data bits.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) (stopBits - STOPBITS_1), (byte) parity, (byte) dataBits};
        if (openConnection().controlTransfer(SET_LINE_CODING_REQUEST_TYPE, SET_LINE_CODING, 0,
                usbInterface.getId(), lineCoding, lineCoding.length, 5000) < 0) {
            throw new IOException("Setting line coding failed");
        }
    }

    public void write(byte[] src, int timeout) throws IOException {
        UsbDeviceConnection openConnection = openConnection();
        int offset = 0;
        while (offset < src.length) {
            int written = openConnection.bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeout);
            if (written <= 0) throw new IOException("Error writing " + (src.length - offset) + " bytes");
            offset += written;
        }
    }

    /**
     * Returns the count of bytes read into dest, 0 when none came within timeout ms.
     */
    public int read(byte[] dest, int timeout) throws IOException {
        long start = System.currentTimeMillis();
        int read = openConnection().bulkTransfer(readEndpoint, dest, 0, dest.length, timeout);
        if (read < 0) {
            // A transfer that fails before its timeout has run out has lost the device.
            if (timeout == 0 || System.currentTimeMillis() - start < timeout) throw new IOException("Connection lost");
            return 0;
        }
        return read;
    }

    private UsbDeviceConnection openConnection() throws IOException {
        if (connection == null) throw new IOException("Not open");
        return connection;
    }
}
