/*
 * Stand-in for the RF dongle, a device: attached to Robolectric's UsbManager, it answers the
 * $00CMD frames from its own state (its master, password, slaves, lock state, clock, readings).
 * ShadowDongleConnection carries the bytes between it and the USB connection that Tablet opens.
 */
package com.dratador.dongle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RfDongle {
    private static final String CMD_HEADER = "$00CMD,";
    private static final String TAIL = "*CS#";
    private static final String ERR = "$00ERR" + TAIL;
    private static final String BANNER = "SLHAPIv1.0 RF dongle\r\n";

    /** The dongle that the last attach() plugged in. */
    static RfDongle attached;

    public final String masterId;
    public final String password;
    /** The masters in radio range, in the order polling reports them; the own master first. */
    public final List<String> masters = new ArrayList<>();
    /** The slaves it knows, each MAC with its group ID. */
    public final Map<String, String> slaves = new LinkedHashMap<>();
    /** The slaves registered to the master. */
    public final List<String> registered = new ArrayList<>();
    /** Every frame heard, in order. */
    public final List<String> heard = new ArrayList<>();
    /** Whether a connection holds its interface. */
    public boolean claimed;
    /** How far apart its answers to one frame come; 0 sends them all at once. */
    public volatile long replyGapMs = 250;
    /**
     * The start of a frame, such as "$00CMD,102": writing such a frame unplugs the dongle. It
     * then becomes "", which every write starts with, so every write fails. null plugs it back in.
     */
    public volatile String unplugOn;
    public int frequency;
    public boolean monitoring;
    public boolean locked;
    /** The count and items of the last common command, as "n,item,...". */
    public String commonCommand;

    public LocalDateTime clock = LocalDateTime.of(2024, 12, 31, 23, 59, 59);
    public LocalDateTime alphaClock = LocalDateTime.of(2024, 1, 2, 3, 4, 5);
    public int masterBattery = 0x64;
    public int masterSwitch;
    public int masterTamper;
    public long masterSealKey = 0x12345678L;
    public long masterAlphaSealKey = 0x0BADF00DL;
    public int slaveBattery = 0x50;
    public int slaveSwitch;
    /** Degrees, below zero too; sent sign-magnitude. */
    public int slaveTemperature = 21;
    public int slaveHumidity = 45;
    public int slaveLight;
    public long slaveSealKey = 0x12345678L;

    public RfDongle(String masterId, String password, String... slaveMacs) {
        this.masterId = masterId;
        this.password = password;
        masters.add(masterId);
        for (String mac : slaveMacs) slaves.put(mac, "0");
    }

    /**
     * Plugs the dongle in: the UsbManager lists it with permission, with one interface that has a
     * bulk IN and a bulk OUT endpoint.
     */
    public RfDongle attach(Context context) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "RF serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "RF", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678,
                UsbConstants.USB_CLASS_COMM, 0, 0, "Stand-in", "RF dongle", "1.0",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        attached = this;
        return this;
    }

    /** Whether these bytes, written now, find the dongle unplugged. */
    synchronized boolean unplugged(String bytes) {
        if (unplugOn == null || !bytes.startsWith(unplugOn)) return false;
        unplugOn = "";
        return true;
    }

    /**
     * The answers to one frame "$00CMD,...*CS#", in the order they are sent, some time apart.
     */
    synchronized List<String> answer(String frame) {
        heard.add(frame);
        String body = frame.substring(frame.indexOf(CMD_HEADER) + CMD_HEADER.length(), frame.length() - TAIL.length());
        String[] field = body.split(",", -1);
        String ack = "$00ACK," + body + TAIL;
        switch (field[0]) {
            case "900":
                return List.of(BANNER);
            case "300":
                frequency = Integer.parseInt(field[1]);
                return List.of(ack);
            case "104":
                return polling(ack, field[0], masters);
            case "202":
                return polling(ack, field[0], new ArrayList<>(slaves.keySet()));
            case "200":
                if (!slaves.containsKey(field[1])) return List.of(ERR);
                return List.of(ack, reply(field[0], "0," + slaveStatus(field[1])));
            case "201":
                if (!slaves.containsKey(field[1])) return List.of(ERR);
                slaves.put(field[1], field[2]);
                return List.of(ack, reply(field[0], "0"));
            case "103":
                if (!masterId.equals(field[1])) return List.of(ERR);
                return List.of(ack, reply(field[0], "0," + masterStatus()));
            default:
                return masterCommand(field, ack);
        }
    }

    /** 100, 101, 102 and 150: to the master, with its password. */
    private List<String> masterCommand(String[] field, String ack) {
        if (field.length < 3 || !masterId.equals(field[1])) return List.of(ERR);
        if (!password.equals(field[2])) return List.of(ack, reply(field[0], "1"));
        List<String> rest = Arrays.asList(field).subList(3, field.length);
        switch (field[0]) {
            case "100":
                if (!slaves.keySet().containsAll(rest)) return List.of(ERR);
                registered.addAll(rest);
                return List.of(ack, reply(field[0], "0"));
            case "101":
                monitoring = "1".equals(field[3]);
                return List.of(ack, reply(field[0], "0"));
            case "102":
                if ("2".equals(field[3])) return List.of(ack, reply(field[0], "0," + (locked ? 1 : 0)));
                locked = "0".equals(field[3]);
                return List.of(ack, reply(field[0], "0"));
            case "150":
                commonCommand = String.join(",", rest);
                return List.of(ack, reply(field[0], "0"));
            default:
                return List.of(ERR);
        }
    }

    private static List<String> polling(String ack, String id, List<String> devices) {
        List<String> answers = new ArrayList<>();
        answers.add(ack);
        for (String device : devices) answers.add(reply(id, "0," + device));
        return answers;
    }

    private static String reply(String id, String statusAndData) {
        return "$00RPY," + id + "," + statusAndData + TAIL;
    }

    /** 54 hex chars: ID, date, battery, switch, tamper, seal key, alpha date, alpha seal key. */
    private String masterStatus() {
        return deviceId(masterId) + date(clock) + String.format("%02X%02X%02X", masterBattery, masterSwitch, masterTamper)
                + littleEndian(masterSealKey) + date(alphaClock) + littleEndian(masterAlphaSealKey);
    }

    /** 32 hex chars: MAC, battery, switch, temperature, humidity, a spare byte, light, seal key. */
    private String slaveStatus(String mac) {
        int temperature = slaveTemperature < 0 ? 0x8000 | -slaveTemperature : slaveTemperature;
        return deviceId(mac) + String.format("%02X%02X%04X%04X00%02X%08X", slaveBattery, slaveSwitch,
                temperature, slaveHumidity, slaveLight, (int) slaveSealKey);
    }

    private static String deviceId(String id) {
        return String.format("%8s", id).replace(' ', '0');
    }

    private static String date(LocalDateTime time) {
        return String.format("%02X%02X%02X%02X%02X%02X", time.getYear() % 100, time.getMonthValue(),
                time.getDayOfMonth(), time.getHour(), time.getMinute(), time.getSecond());
    }

    private static String littleEndian(long key) {
        return String.format("%08X", Integer.reverseBytes((int) key));
    }
}
