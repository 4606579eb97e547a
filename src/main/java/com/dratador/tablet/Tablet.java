/*
 * Drives a device on a USB serial link that speaks a text protocol. Each public command method
 * builds a "$00CMD,<number>,...*CS#" frame and passes it to sendSerialCommand, which reopens the
 * port, restarts the reader and starts a 100 ms timer. The reader thread appends incoming bytes to
 * revBuffer. The timer task then runs a state machine over that buffer: it sends reset 900 and
 * waits for the text SLHAPIv, sends frequency 300 and waits for its ACK, sends the command and
 * waits for its ACK, and finally parses the $00RPY reply. Callers poll the outcome through
 * getCmdResult and the getters, and setContext must be called before the first command.
 */
package com.dratador.tablet;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class Tablet {
    /**
     * Outgoing frames are CMD_HEADER, a three-digit command number, comma-separated fields, then
     * CMD_TAIL. The check states treat the same frame with ACK_HEADER in place of CMD_HEADER as
     * the acknowledgement.
     */
    private final static String CMD_HEADER = "$00CMD,";
    private final static String CMD_SEPARATOR = ",";
    private final static String CMD_TAIL = "*CS#";
    private final static String ACK_HEADER = "$00ACK,";
    /**
     * A reply is REPLY_HEADER, the command number, a comma and a one-digit status. Status 0 leads
     * to parsing, 1 to COMMAND_RESULT_EXEC_FAIL, and 2 to clearing the buffer and waiting on.
     */
    private final static String REPLY_HEADER = "$00RPY,";
    private final static String REPLY_TAIL = "*CS#";
    /**
     * If this frame appears in the buffer during any check state, it sets
     * COMMAND_RESULT_COMMAND_FAIL and restarts the timeout counter.
     */
    private final static String ERR_REPLY = "$00ERR*CS#";

    /**
     * This field is static, so all Tablet instances share one receive buffer. The reader thread
     * appends to it, while the timer thread searches it and deletes from it.
     */
    private static StringBuffer revBuffer = new StringBuffer();
    /**
     * Holds the full frame of the current command. It is resent on each retry and rewritten into
     * the expected ACK frame.
     */
    private String cmdBuffer;
    /**
     * Selects how the SEND_WAIT state parses the reply.
     */
    private int cmdId;
    /**
     * Holds "$00RPY,<cmdId>,", for example "$00RPY,104," for master polling.
     */
    private String searchBuffer;
    /**
     * These are the timer states. Each send state moves to its check state on the next tick, and
     * each check state moves back to its send state to retry.
     */
    private class CommandProcessKey {
        public static final int KEY_COMMAND_NONE = 1;
        public static final int KEY_COMMAND_REBOOT = 2;
        public static final int KEY_COMMAND_REBOOT_CHECK = 3;
        public static final int KEY_COMMAND_FREQUENCY = 4;
        public static final int KEY_COMMAND_FREQUENCY_CHECK = 5;
        public static final int KEY_COMMAND_SEND = 6;
        public static final int KEY_COMMAND_SEND_CHECK = 7;
        public static final int KEY_COMMAND_SEND_WAIT = 8;
    }
    /**
     * A new run starts in REBOOT, so every command begins with the reset frame.
     */
    private int cmdProcess = CommandProcessKey.KEY_COMMAND_REBOOT;
    /**
     * Counts 100 ms ticks since the last reset of the counter. Check states resend at every
     * multiple of 30 (3 s) and give up past 100 (about 10 s).
     */
    private int cmdTimeout = 0;
    private Timer processTimer;
    /**
     * Stays COMMAND_RESULT_NONE until a reply, an error frame or a timeout decides the outcome.
     */
    private int cmdResult = ExecuteResultKey.COMMAND_RESULT_NONE;
    /**
     * Holds only 0 or 1, as guarded by setCmdFrequency. It is sent as the field of command 300 at
     * the start of every run.
     */
    private int cmdFrequency = 0;

    private int masterLockStatus;
    /**
     * CopyOnWriteArrayList lets callers iterate the list returned by the getter while the timer
     * thread adds to it, without a ConcurrentModificationException.
     */
    private List<String> masterPollingList = new CopyOnWriteArrayList<>();
    private List<String> slavePollingList = new CopyOnWriteArrayList<>();

    private String masterDateTime;
    private int masterBatteryLevel;
    private int masterSwitchStatus;
    private int masterTamperStatus;
    private long masterSealkey;
    private String masterAlphaDateTime;
    private long masterAlphaSealkey;

    private int slaveBatteryLevel;
    private int slaveSwitchStatus;
    private int slaveTemperatureValue;
    private int slaveHumidityValue;
    private int slaveLightStatus;
    private long slaveSealkey;

    /**
     * These fields are static, so the context, connection and port are shared by every instance.
     * openUSBSerialPort reads mContext, so setContext has to come first.
     */
    private static Context mContext = null;
    private static UsbManager manager;
    private static UsbDeviceConnection connection;
    private static UsbSerialPort port = null;

    /**
     * This single thread runs each SerialInputOutputManager read loop that startIoManager submits.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private SerialInputOutputManager mSerialIoManager;
    private final SerialInputOutputManager.Listener mListener =
            new SerialInputOutputManager.Listener() {
                // Read-loop errors are dropped here. A run then ends only through the timeout in
                // the check states.
                @Override
                public void onRunError(Exception e) {
                }

                @Override
                public void onNewData(final byte[] data) {
                    StringBuffer tmpBuf = new StringBuffer();
                    for (byte bData : data) {
                        tmpBuf.append((char) bData);
                    }
                    revBuffer.append(tmpBuf);
                }
            };

    /**
     * Opens the first port of the first detected driver at 9600 baud, 8 data bits, 1 stop bit and
     * no parity. It returns false when no driver is found or openDevice returns null.
     */
    private boolean openUSBSerialPort() {
        manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
        if (availableDrivers.isEmpty()) return false;

        UsbSerialDriver driver = availableDrivers.get(0);
        connection = manager.openDevice(driver.getDevice());
        if (connection == null) return false;

        port = driver.getPorts().get(0);
        try {
            port.open(connection);
            port.setParameters(9600, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        } catch(IOException e) {
            e.printStackTrace();
            try {
                port.close();
            } catch(IOException e1) {
                e.printStackTrace();
            }
            port = null;
            return false;
        }

        return true;
    }

    private void closeUSBSerialPort() {
        // Does nothing before the first successful open.
        if (port == null) return;

        try {
            port.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a port the frame is silently dropped. Otherwise the write blocks for up to 1000 ms.
     */
    private void doUSBSerialSend(byte[] bData) throws IOException {
        if (port == null) return;

        port.write(bData, 1000);
    }

    private void stopIoManager() {
        // Nulling the field lets startIoManager install a fresh manager for the reopened port.
        if (mSerialIoManager != null) {
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    private void startIoManager() {
        // Without an open port no reader starts, so revBuffer stays empty and the run times out.
        if (port != null) {
            mSerialIoManager = new SerialInputOutputManager(port, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    /**
     * Runs on the Timer thread every 100 ms. Each tick adds one to cmdTimeout, then handles the
     * current state once.
     */
    class ProcessTimerTask extends TimerTask {
        @Override
        public void run() {
            cmdTimeout++;
            switch(cmdProcess) {
                case CommandProcessKey.KEY_COMMAND_NONE:
                    break;
                case CommandProcessKey.KEY_COMMAND_REBOOT:
                    // Stale bytes are cleared before the reset, so REBOOT_CHECK only sees output
                    // that arrives after it.
                    revBuffer.delete(0, revBuffer.length());
                    try {
                        doUSBSerialSend((CMD_HEADER + "900" + CMD_TAIL).getBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    cmdProcess = CommandProcessKey.KEY_COMMAND_REBOOT_CHECK;
                    break;
                case CommandProcessKey.KEY_COMMAND_REBOOT_CHECK:
                    // On a match, the frequency step starts with a fresh counter and an empty
                    // buffer.
                    if (revBuffer.toString().contains("SLHAPIv")) {
                        cmdTimeout = 0;
                        revBuffer.delete(0, revBuffer.length());
                        cmdProcess = CommandProcessKey.KEY_COMMAND_FREQUENCY;
                    } else if (revBuffer.toString().contains(ERR_REPLY)) {
                        cmdTimeout = 0;
                        cmdResult = ExecuteResultKey.COMMAND_RESULT_COMMAND_FAIL;
                    } else if (cmdTimeout%30 == 0) {
                        cmdProcess = CommandProcessKey.KEY_COMMAND_REBOOT;
                    } else if (cmdTimeout > 100) {
                        cmdTimeout = 0;
                        cmdResult = ExecuteResultKey.COMMAND_RESULT_COMMUNICATION_FAIL;
                        cmdProcess = CommandProcessKey.KEY_COMMAND_NONE;
                    }
                    break;
                case CommandProcessKey.KEY_COMMAND_FREQUENCY:
                    try {
                        // For example, cmdFrequency 1 sends "$00CMD,300,1*CS#".
                        doUSBSerialSend((CMD_HEADER + "300" + CMD_SEPARATOR +
                                Integer.toString(cmdFrequency) + CMD_TAIL).getBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    cmdProcess = CommandProcessKey.KEY_COMMAND_FREQUENCY_CHECK;
                    break;
                case CommandProcessKey.KEY_COMMAND_FREQUENCY_CHECK:
                    // For that example the expected echo is "$00ACK,300,1*CS#".
                    if (revBuffer.toString().contains(ACK_HEADER + "300" + CMD_SEPARATOR +
                            Integer.toString(cmdFrequency) + CMD_TAIL)) {
                        cmdTimeout = 0;
                        revBuffer.delete(0, revBuffer.length());
                        cmdProcess = CommandProcessKey.KEY_COMMAND_SEND;
                    }else if(revBuffer.toString().contains(ERR_REPLY)) {
                        cmdTimeout = 0;
                        cmdResult = ExecuteResultKey.COMMAND_RESULT_COMMAND_FAIL;
                    }else if(cmdTimeout%30 == 0) {
                        cmdProcess = CommandProcessKey.KEY_COMMAND_FREQUENCY;
                    }else if(cmdTimeout > 100) {
                        cmdTimeout = 0;
                        cmdResult = ExecuteResultKey.COMMAND_RESULT_COMMUNICATION_FAIL;
                        cmdProcess = CommandProcessKey.KEY_COMMAND_NONE;
                    }
                    break;
                case CommandProcessKey.KEY_COMMAND_SEND:
                    try {
                        // The frame is sent as the generator built it. On a retry it is sent again
                        // unchanged.
                        doUSBSerialSend(cmdBuffer.getBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    cmdProcess = CommandProcessKey.KEY_COMMAND_SEND_CHECK;
                    break;
                case CommandProcessKey.KEY_COMMAND_SEND_CHECK:
                    // For example, "$00CMD,104*CS#" expects "$00ACK,104*CS#". The buffer is not
                    // cleared, so a reply that arrived in the same read as the ACK is still found
                    // next tick.
                    if(revBuffer.toString().contains(cmdBuffer.replace(CMD_HEADER, ACK_HEADER))) {
                        cmdTimeout = 0;
                        cmdProcess = CommandProcessKey.KEY_COMMAND_SEND_WAIT;
                    } else if(revBuffer.toString().contains(ERR_REPLY)) {
                        cmdTimeout = 0;
                        cmdResult = ExecuteResultKey.COMMAND_RESULT_COMMAND_FAIL;
                    } else if(cmdTimeout%30 == 0) {
                        cmdProcess = CommandProcessKey.KEY_COMMAND_SEND;
                    }else if(cmdTimeout > 100) {
                        cmdTimeout = 0;
                        cmdResult = ExecuteResultKey.COMMAND_RESULT_COMMUNICATION_FAIL;
                        cmdProcess = CommandProcessKey.KEY_COMMAND_NONE;
                    }
                    break;
                case CommandProcessKey.KEY_COMMAND_SEND_WAIT:
                    // Status 0 restarts the counter on every tick it is seen. For non-polling
                    // commands the buffer is kept, so the match repeats each tick until
                    // StopCommand or the next command's init cancels the timer.
                    if(revBuffer.toString().contains(searchBuffer + "0")) {
                        cmdTimeout = 0;
                        // These four commands need the bare status reply with no payload. A reply
                        // that carries a payload restarts the counter without setting a result.
                        if( (cmdId == 100 || cmdId == 101 || cmdId == 150 || cmdId == 201)  &&
                                revBuffer.toString().contains(searchBuffer + "0" + CMD_TAIL) ) {
                            cmdResult = ExecuteResultKey.COMMAND_RESULT_SUCCESS;

                        } else if(cmdId == 102) {
                            if( revBuffer.toString().contains( searchBuffer + "0" + CMD_TAIL) ) {
                                cmdResult = ExecuteResultKey.COMMAND_RESULT_SUCCESS;

                            } else if(revBuffer.toString().contains( searchBuffer + "0" + CMD_SEPARATOR + "0" + CMD_TAIL ) ||
                                    revBuffer.toString().contains( searchBuffer + "0" + CMD_SEPARATOR + "1" + CMD_TAIL )){
                                // The offset 13 is "$00RPY," (7) + "102" (3) + "," + "0" + ",",
                                // which relies on three-digit command numbers. For example,
                                // "$00RPY,102,0,1*CS#" yields '1', so masterLockStatus becomes 1.
                                int index = revBuffer.toString().indexOf(searchBuffer + "0" + CMD_SEPARATOR);
                                char data = revBuffer.toString().charAt(index + 13);
                                if(data == '0' || data == '1') {
                                    masterLockStatus = data - '0';
                                    cmdResult = ExecuteResultKey.COMMAND_RESULT_SUCCESS;
                                }
                            }

                        } else if(cmdId == 103) { // MASTER_GETTIME_INFO
                            // index1 is measured from index0, so the payload runs from index0+13
                            // up to index0+index1, just before the tail.
                            int index0 = revBuffer.toString().indexOf(searchBuffer + "0" + CMD_SEPARATOR);
                            int index1 = -1;
                            if (index0 >= 0) {
                                index1 = revBuffer.toString().substring(index0).indexOf(CMD_TAIL);
                            }
                            if((index0 >= 0) && (index1 >= 0)) {
                                String strBuf = revBuffer.toString().substring(index0 + 13, index0 + index1);
                                // The payload must be 54 hex digits, which is 27 bytes; byte k
                                // sits at chars 2k to 2k+2. Bytes 0 to 3 are not read.
                                if( ((strBuf.length() == 54) && checkHexString(strBuf.toUpperCase())) ) {
                                    try {
                                        // Bytes 5/6/4 then 7:8:9 are printed in decimal without
                                        // zero padding. For example, "0C" becomes 12.
                                        masterDateTime = Integer.parseInt(strBuf.substring(10, 12), 16) + "/" +
                                                Integer.parseInt(strBuf.substring(12, 14), 16) + "/" +
                                                Integer.parseInt(strBuf.substring(8, 10), 16) + " " +
                                                Integer.parseInt(strBuf.substring(14, 16), 16) + ":" +
                                                Integer.parseInt(strBuf.substring(16, 18), 16) + ":" +
                                                Integer.parseInt(strBuf.substring(18, 20), 16);
                                        // The battery byte is stored plus 200. For example, "96"
                                        // (150) gives 350.
                                        masterBatteryLevel = Integer.parseInt(strBuf.substring(20, 22), 16) + 200;
                                        masterSwitchStatus = Integer.parseInt(strBuf.substring(22, 24), 16);
                                        masterTamperStatus = Integer.parseInt(strBuf.substring(24, 26), 16);
                                        // Bytes 13 to 16 are read little-endian: chars "78563412"
                                        // give 0x12345678. The value is never negative because
                                        // four bytes fit in a long.
                                        masterSealkey =
                                                Long.parseLong(strBuf.substring(26, 28), 16) |
                                                        (Long.parseLong(strBuf.substring(28, 30), 16) << 8) |
                                                        (Long.parseLong(strBuf.substring(30, 32), 16) << 16) |
                                                        (Long.parseLong(strBuf.substring(32, 34), 16) << 24);
                                        // Uses the same layout as masterDateTime, one block later:
                                        // bytes 18/19/17 then 20:21:22.
                                        masterAlphaDateTime = Integer.parseInt(strBuf.substring(36, 38), 16) + "/" +
                                                Integer.parseInt(strBuf.substring(38, 40), 16) + "/" +
                                                Integer.parseInt(strBuf.substring(34, 36), 16) + " " +
                                                Integer.parseInt(strBuf.substring(40, 42), 16) + ":" +
                                                Integer.parseInt(strBuf.substring(42, 44), 16) + ":" +
                                                Integer.parseInt(strBuf.substring(44, 46), 16);
                                        // Bytes 23 to 26 are read little-endian, like
                                        // masterSealkey.
                                        masterAlphaSealkey =
                                                Long.parseLong(strBuf.substring(46, 48), 16) |
                                                        (Long.parseLong(strBuf.substring(48, 50), 16) << 8) |
                                                        (Long.parseLong(strBuf.substring(50, 52), 16) << 16) |
                                                        (Long.parseLong(strBuf.substring(52, 54), 16) << 24);
                                        cmdResult = ExecuteResultKey.COMMAND_RESULT_SUCCESS;
                                    } catch (NumberFormatException nfe) {
                                        nfe.printStackTrace();
                                    }
                                }
                            }
                        } else if(cmdId == 104) { // MASTER_POLLING_INFO
                            int index0 = revBuffer.toString().indexOf(searchBuffer + "0" + CMD_SEPARATOR);
                            int index1 = -1;
                            if (index0 >= 0) {
                                index1 = revBuffer.toString().substring(index0).indexOf(CMD_TAIL);
                            }
                            if((index0 >= 0) && (index1 >= 0)) {
                                // The payload of a polling reply is a single device ID.
                                String strBuf = revBuffer.toString().substring(index0 + 13, index0 + index1);
                                // Only IDs of 1 to 8 uppercase hex digits are kept. A rejected
                                // reply is still removed from the buffer below.
                                if(checkDeviceID(strBuf)) {
                                    int i;
                                    // A linear duplicate check keeps each ID once, in the order of
                                    // its first reply.
                                    for(i=0;i<masterPollingList.size();i++) {
                                        if(strBuf.equals(masterPollingList.get(i))) break;
                                    }
                                    if(i >= masterPollingList.size()) masterPollingList.add(strBuf);
                                    // The timer keeps running after this, so later replies keep
                                    // adding IDs to the list until about 10 s pass with none. The
                                    // getters return this same live list.
                                    cmdResult = ExecuteResultKey.COMMAND_RESULT_SUCCESS;
                                }
                            }
                            // Cleared through this reply only, so the next tick's indexOf finds
                            // the next reply, also one that came in the same read.
                            revBuffer.delete(0, (index1 >= 0) ? index0 + index1 + CMD_TAIL.length() : revBuffer.length());

                        } else if(cmdId == 200) { // SLAVE_GETSTATUS_INFO
                            int index0 = revBuffer.toString().indexOf(searchBuffer + "0" + CMD_SEPARATOR);
                            int index1 = -1;
                            if (index0 >= 0) {
                                index1 = revBuffer.toString().substring(index0).indexOf(CMD_TAIL);
                            }
                            if((index0 >= 0) && (index1 >= 0)) {
                                String strBuf = revBuffer.toString().substring(index0 + 13, index0 + index1);
                                // The payload must be 32 hex digits, which is 16 bytes. Bytes 0 to
                                // 3 and byte 10 are not read.
                                if( ((strBuf.length() == 32) && checkHexString(strBuf.toUpperCase())) ) {
                                    try {
                                        // Carries the same +200 offset as the master battery
                                        // level.
                                        slaveBatteryLevel = Integer.parseInt(strBuf.substring(8, 10), 16) + 200;
                                        slaveSwitchStatus = Integer.parseInt(strBuf.substring(10, 12), 16);
                                        // Two bytes are read big-endian; the sign is decoded in
                                        // the getter. For example, "0105" gives 261.
                                        slaveTemperatureValue = (Integer.parseInt(strBuf.substring(12, 14), 16) << 8) |
                                                (Integer.parseInt(strBuf.substring(14, 16), 16));
                                        slaveHumidityValue = (Integer.parseInt(strBuf.substring(16, 18), 16) << 8) |
                                                (Integer.parseInt(strBuf.substring(18, 20), 16));
                                        slaveLightStatus = Integer.parseInt(strBuf.substring(22, 24), 16);
                                        // Read big-endian, unlike the master seal keys: chars
                                        // "12345678" give 0x12345678.
                                        slaveSealkey = (Long.parseLong(strBuf.substring(24, 26), 16) << 24) |
                                                (Long.parseLong(strBuf.substring(26, 28), 16) << 16) |
                                                (Long.parseLong(strBuf.substring(28, 30), 16) << 8) |
                                                (Long.parseLong(strBuf.substring(30, 32), 16));
                                        cmdResult = ExecuteResultKey.COMMAND_RESULT_SUCCESS;
                                    } catch (NumberFormatException nfe) {
                                        nfe.printStackTrace();
                                    }
                                }
                            }
                        } else if(cmdId == 202) { // SLAVE_POLLING_INFO
                            int index0 = revBuffer.toString().indexOf(searchBuffer + "0" + CMD_SEPARATOR);
                            int index1 = -1;
                            if (index0 >= 0) {
                                index1 = revBuffer.toString().substring(index0).indexOf(CMD_TAIL);
                            }
                            if((index0 >= 0) && (index1 >= 0)) {
                                String strBuf = revBuffer.toString().substring(index0 + 13, index0 + index1);
                                if(checkDeviceID(strBuf)) {
                                    int i;
                                    for(i=0;i<slavePollingList.size();i++) {
                                        if(strBuf.equals(slavePollingList.get(i))) break;
                                    }
                                    if(i >= slavePollingList.size()) slavePollingList.add(strBuf);
                                    cmdResult = ExecuteResultKey.COMMAND_RESULT_SUCCESS;
                                }
                            }
                            // Trims the buffer the same way as master polling, one reply per tick.
                            revBuffer.delete(0, (index1 >= 0) ? index0 + index1 + CMD_TAIL.length() : revBuffer.length());
                        }
                    } else if( revBuffer.toString().contains( searchBuffer + "1" + CMD_TAIL) ) {
                        cmdTimeout = 0;
                        cmdResult = ExecuteResultKey.COMMAND_RESULT_EXEC_FAIL;
                    } else if( revBuffer.toString().contains( searchBuffer + "2" + CMD_TAIL) ) {
                        cmdTimeout = 0;
                        revBuffer.delete(0, revBuffer.length());
                    } else if(cmdTimeout > 100) {
                        cmdTimeout = 0;
                        // A polling success stands: the silence only means no more devices answer.
                        if(cmdResult == ExecuteResultKey.COMMAND_RESULT_NONE) cmdResult = ExecuteResultKey.COMMAND_RESULT_COMMUNICATION_FAIL;
                        cmdProcess = CommandProcessKey.KEY_COMMAND_NONE;
                    }
                    break;
            }
        }
    }

    /**
     * Resets all shared state for a new run. Cancelling any earlier timer keeps a second task from
     * driving the same fields. Both polling lists are cleared in place, so lists callers got from
     * the getters empty too.
     */
    private void defaultPrivateValue() {
        cmdTimeout = 0;
        revBuffer.delete(0, revBuffer.length());
        cmdProcess = CommandProcessKey.KEY_COMMAND_REBOOT;
        if (processTimer != null) {
            processTimer.cancel();
            processTimer = null;
        }

        cmdResult = ExecuteResultKey.COMMAND_RESULT_NONE;
        masterLockStatus = 0;
        masterPollingList.clear();
        slavePollingList.clear();
        masterDateTime = "";
        masterBatteryLevel = 0;
        masterSwitchStatus = 0;
        masterTamperStatus = 0;
        masterSealkey = 0;
        masterAlphaDateTime = "";
        masterAlphaSealkey = 0;
        slaveBatteryLevel = 0;
        slaveSwitchStatus = 0;
        slaveTemperatureValue = 0;
        slaveHumidityValue = 0;
        slaveLightStatus = 0;
        slaveSealkey = 0;
    }

    /**
     * Order matters: the old timer is cancelled first, then the port is reopened, then the reader
     * starts on the new port. The result of openUSBSerialPort is not checked.
     */
    private void init() {
        defaultPrivateValue();
        closeUSBSerialPort();
        openUSBSerialPort();
        stopIoManager();
        startIoManager();
    }

    /**
     * Values other than 0 and 1 are ignored and the previous value stays. A change takes effect at
     * the 300 step of the next command.
     */
    public void setCmdFrequency (int frequency) {
        if( (frequency != 0) && (frequency != 1) ) return;
        cmdFrequency = frequency;
    }

    /**
     * Sends the reset frame three times, 100 ms apart, blocking the caller for about 300 ms. It
     * then cancels the timer, stops the reader and closes the port. cmdResult and the parsed
     * values are kept.
     */
    public void StopCommand() {
        for(int i=0;i<3;i++) {
            try {
                doUSBSerialSend((CMD_HEADER + "900" + CMD_TAIL).getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
        }
        cmdTimeout = 0;
        if (processTimer != null) {
            processTimer.cancel();
            processTimer = null;
        }
        stopIoManager();
        closeUSBSerialPort();
    }

    /**
     * init clears the previous run before the new fields are set. The first tick follows 100 ms
     * after scheduling. For example, cmdNo 103 gives searchBuffer "$00RPY,103,".
     */
    private void sendSerialCommand(String cmdStr, int cmdNo) {
        init();

        cmdBuffer = cmdStr;
        cmdId = cmdNo;
        searchBuffer = REPLY_HEADER + Integer.toString(cmdId) + CMD_SEPARATOR;
        processTimer = new Timer();
        processTimer.schedule(new ProcessTimerTask(), 100, 100);
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * This method and every command method below return at once; the outcome arrives later through
     * getCmdResult.
     */
    public void masterRegistrationSlave(String masterId, String password, List<String> slaveList) {
        String cmdStr = generateRegistrationCommand(masterId, password, slaveList);
        sendSerialCommand(cmdStr, 100);
    }

    public void masterActivateMonitor(String masterId, String password) {
        String cmdStr = generateActivateCommand(masterId, password);
        sendSerialCommand(cmdStr, 101);
    }

    /**
     * Shares command 101 with activate; only the last field, 0 instead of 1, differs.
     */
    public void masterDeactivateMonitor(String masterId, String password) {
        String cmdStr = generateDeactivateCommand(masterId, password);
        sendSerialCommand(cmdStr, 101);
    }

    public void masterLock(String masterId, String password) {
        String cmdStr = generateLockMasterCommand(masterId, password);
        sendSerialCommand(cmdStr, 102);
    }

    public void masterUnlock(String masterId, String password) {
        String cmdStr = generateUnlockMasterCommand(masterId, password);
        sendSerialCommand(cmdStr, 102);
    }

    /**
     * The reply's 0/1 field is stored in masterLockStatus.
     */
    public void masterRetrieveLockStatus(String masterId, String password) {
        String cmdStr = generateRetrieveMasterLockStatusCommand(masterId, password);
        sendSerialCommand(cmdStr, 102);
    }

    public void masterGetStatus(String masterId) {
        String cmdStr = generateGetMasterStatusCommand(masterId);
        sendSerialCommand(cmdStr, 103);
    }

    /**
     * The frame carries no fields. Each answering device adds its ID to the master polling list
     * while the timer runs.
     */
    public void masterPollingDevices() {
        String cmdStr = generatePollingMasterCommand();
        sendSerialCommand(cmdStr, 104);
    }

    /**
     * cmdNo is sent as a decimal field after the password. The command number itself is always
     * 150.
     */
    public void masterCommonCommand(String masterId, String password, int cmdNo, List<String> cmdList) {
        String cmdStr = generateCommonCommand(masterId, password, cmdNo, cmdList);
        sendSerialCommand(cmdStr, 150);
    }

    public void slaverGetStatus(String slaveId) {
        String cmdStr = generateGetSlaveStatusCommand(slaveId);
        sendSerialCommand(cmdStr, 200);
    }

    public void slaverChangeGroupId(String slaveId, String groupId) {
        String cmdStr = generateChangeGroupIdCommand(slaveId, groupId);
        sendSerialCommand(cmdStr, 201);
    }

    public void slaverPollingDevices() {
        String cmdStr = generatePollingSlaveCommand();
        sendSerialCommand(cmdStr, 202);
    }

    /**
     * Returns COMMAND_RESULT_NONE while a run is still undecided.
     */
    public int getCmdResult() {return cmdResult;}

    public int getMasterLockStatus() {return masterLockStatus;}
    /**
     * Returns the live list, which the next command clears.
     */
    public List<String> getMasterPollingList() {return masterPollingList;}
    public List<String> getSlavePollingList() {return slavePollingList;}

    public String getMasterDateTime() {return masterDateTime;}
    public int getMasterBatteryLevel() {return masterBatteryLevel;}
    public int getMasterSwitchStatus() {return masterSwitchStatus;}
    public int getMasterTamperStatus() {return masterTamperStatus;}
    public long getMasterSealkey() {return masterSealkey;}
    public String getMasterAlphaDateTime() {return masterAlphaDateTime;}
    public long getMasterAlphaSealkey() {return masterAlphaSealkey;}

    public int getSlaveBatteryLevel() {return slaveBatteryLevel;}
    public int getSlaveSwitchStatus() {return slaveSwitchStatus;}
    public int getSlaveTemperatureValue() {
        // Raw value is sign-magnitude: bit 15 is the sign
        int value = slaveTemperatureValue;
        // For example, raw 0x8005 gives -5, while 0x0005 stays 5.
        if((value & 0x8000) > 0) {
            value = value & 0x7FFF;
            value = value * (-1);
        }
        return value;
    }

    public int getSlaveHumidityValue() {return slaveHumidityValue;}
    public int getSlaveLightStatus() {
        // A raw value of 0x0A is reported as 2; every other raw value passes through unchanged.
        if(slaveLightStatus == 0x0A) return 2;
        return slaveLightStatus;
    }
    public long getSlaveSealkey() {return slaveSealkey;}

    /**
     * Fields are inserted as given. For example, ("0A1B", "1234", ["01", "02"]) gives
     * "$00CMD,100,0A1B,1234,01,02*CS#"; an empty list ends right after the password.
     */
    private static String generateRegistrationCommand(String masterId, String password, List<String> slaveList) {
        String cmdStr = CMD_HEADER + "100" + CMD_SEPARATOR +
                masterId + CMD_SEPARATOR + password;
        for (String id: slaveList) {cmdStr = cmdStr + CMD_SEPARATOR + id;}
        cmdStr = cmdStr + CMD_TAIL;
        return cmdStr;
    }

    /**
     * Produces "$00CMD,101,<id>,<password>,1*CS#"; deactivate builds the same frame with 0.
     */
    private static String generateActivateCommand(String masterId, String password) {
        return CMD_HEADER + "101" + CMD_SEPARATOR +
                masterId + CMD_SEPARATOR + password + CMD_SEPARATOR +
                "1" + CMD_TAIL;
    }

    private static String generateDeactivateCommand(String masterId, String password) {
        return CMD_HEADER + "101" + CMD_SEPARATOR +
                masterId + CMD_SEPARATOR + password + CMD_SEPARATOR +
                "0" + CMD_TAIL;
    }

    /**
     * The last field of command 102 is 0 for lock, 1 for unlock and 2 for the status query.
     */
    private static String generateLockMasterCommand(String masterId, String password) {
        return CMD_HEADER + "102" + CMD_SEPARATOR +
                masterId + CMD_SEPARATOR + password + CMD_SEPARATOR +
                "0" + CMD_TAIL;
    }

    private static String generateUnlockMasterCommand(String masterId, String password) {
        return CMD_HEADER + "102" + CMD_SEPARATOR +
                masterId + CMD_SEPARATOR + password + CMD_SEPARATOR +
                "1" + CMD_TAIL;
    }

    private static String generateRetrieveMasterLockStatusCommand(String masterId, String password) {
        return CMD_HEADER + "102" + CMD_SEPARATOR +
                masterId + CMD_SEPARATOR + password + CMD_SEPARATOR +
                "2" + CMD_TAIL;
    }

    private static String generateGetMasterStatusCommand(String masterId) {
        return CMD_HEADER + "103" + CMD_SEPARATOR +
                masterId + CMD_TAIL;
    }

    private static String generatePollingMasterCommand() {
        return CMD_HEADER + "104" + CMD_TAIL;
    }

    /**
     * repeatTimes is written in decimal, followed by each ID after its own comma.
     */
    private static String generateCommonCommand(String masterId, String password, int repeatTimes, List<String> slaveList) {
        String cmdStr = CMD_HEADER + "150" + CMD_SEPARATOR +
                masterId + CMD_SEPARATOR + password + CMD_SEPARATOR + Integer.toString(repeatTimes);
        for (String id: slaveList) {cmdStr = cmdStr + CMD_SEPARATOR + id;}
        cmdStr = cmdStr + CMD_TAIL;
        return cmdStr;
    }

    private static String generateGetSlaveStatusCommand(String slaveId) {
        return CMD_HEADER + "200" + CMD_SEPARATOR +
                slaveId + CMD_TAIL;
    }

    private static String generateChangeGroupIdCommand(String slaveId, String groupId) {
        return CMD_HEADER + "201" + CMD_SEPARATOR +
                slaveId + CMD_SEPARATOR + groupId + CMD_TAIL;
    }

    private static String generatePollingSlaveCommand() {
        return CMD_HEADER + "202" + CMD_TAIL;
    }

    /**
     * Accepts 1 to 8 chars of 0-9 or A-F. Lowercase is rejected because the ID is not uppercased
     * first. The loop breaks at the first bad char, so i < len means rejection: "1A2B" passes,
     * while "1a2b", "" and nine digits fail.
     */
    private boolean checkDeviceID(String id) {
        int len = id.length();
        if( (len <= 0) || (len > 8) ) return false;

        int i;
        for(i=0;i<len;i++) {
            if( ( ( id.charAt(i) < '0' ) || ( id.charAt(i) > '9' ) ) &&
                    ( ( id.charAt(i) < 'A' ) || ( id.charAt(i) > 'F' ) ) ) {
                break;
            }
        }
        return i >= len;
    }

    /**
     * Only rejects an empty string. Callers test the exact length first and pass an uppercased
     * copy.
     */
    private boolean checkHexString(String str) {
        int len = str.length();
        if( len <= 0 ) return false;

        for(int i=0;i<len;i++) {
            if( ( str.charAt(i) < '0' || str.charAt(i) > '9' ) &&
                    ( str.charAt(i) < 'A' || str.charAt(i) > 'F' ) ) {
                return false;
            }
        }
        return true;
    }
}
