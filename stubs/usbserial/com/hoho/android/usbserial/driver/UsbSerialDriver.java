/*
 * Stand-in for usb-serial-for-android, which Maven Central does not serve: a driver is one USB
 * device and its serial ports, with only the members that Tablet calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public class UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbDevice device, List<UsbSerialPort> ports) {
        this.device = device;
        this.ports = ports;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
