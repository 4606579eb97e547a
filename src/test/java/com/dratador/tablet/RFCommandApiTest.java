/*
 * Runs each RFCommandApi command as an app would, with an RfDongle plugged into Robolectric's
 * UsbManager, and checks both the API's outcome codes and decoded getters and the dongle's own
 * state. Each test starts a command, then calls result() before it reads anything. The API is one
 * shared singleton, so @Before sets its context and frequency again and plugs in a fresh dongle
 * with two slaves, and @After stops the current command, which releases the port.
 */
package com.dratador.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dratador.dongle.RfDongle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Each job of RFCommandApi as an app runs it, against the stand-in dongle, then the rules that
 * the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RFCommandApiTest {
    private static final String MASTER = "1A2B3C4D";
    private static final String PASSWORD = "123456";
    private static final String SLAVE_1 = "00A1B2C3";
    private static final String SLAVE_2 = "00D4E5F6";

    private final RFCommandApi api = RFCommandApi.getInstance();
    private RfDongle dongle;

    @Before
    public void attachDongle() {
        api.setContext(RuntimeEnvironment.getApplication());
        // Only 0 or 1 replace the frequency, so this undoes a 1 left by an earlier test.
        api.setCommandFrequency(0);
        // attach() makes this the dongle the USB connection talks to; its master list starts with
        // MASTER.
        dongle = new RfDongle(MASTER, PASSWORD, SLAVE_1, SLAVE_2).attach(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopCommand() {
        api.stopCurrentCommand();
    }

    /** Polls getCmdResult() as an app does, until the command has an outcome or 15 s have passed. */
    static int result() throws InterruptedException {
        RFCommandApi api = RFCommandApi.getInstance();
        // 150 tries of 100 ms give 15 s; if there is still no outcome, NONE is returned and the
        // caller's assertEquals fails.
        for (int i = 0; i < 150 && api.getCmdResult() == ExecuteResultKey.COMMAND_RESULT_NONE; i++) {
            Thread.sleep(100);
        }
        return api.getCmdResult();
    }

    /** Polling replies keep coming after result 1: waits until the list holds the last one. */
    private List<String> pollingList(List<String> list, String last) throws InterruptedException {
        assertEquals(ExecuteResultKey.COMMAND_RESULT_SUCCESS, result());
        // Replies arrive replyGapMs apart (250 ms by default), so up to 50 × 100 ms = 5 s are
        // allowed for the last one; the list returned is the one passed in, now filled.
        for (int i = 0; i < 50 && !list.contains(last); i++) Thread.sleep(100);
        return list;
    }

    @Test
    public void registrationStoresTheSlaves() throws Exception {
        // The dongle checks every item after the password against its known slaves and answers
        // only $00ERR if any is unknown.
        api.masterRegistrationSlaveCommand(MASTER, PASSWORD, Arrays.asList(SLAVE_1, SLAVE_2));
        assertEquals(ExecuteResultKey.COMMAND_RESULT_SUCCESS, result());
        // The items are stored in the order the frame carried them.
        assertEquals(Arrays.asList(SLAVE_1, SLAVE_2), dongle.registered);
    }

    @Test
    public void activateMonitor() throws Exception {
        api.masterActivateMonitorCommand(MASTER, PASSWORD);
        assertEquals(ExecuteResultKey.COMMAND_RESULT_SUCCESS, result());
        assertTrue(dongle.monitoring);
    }

    @Test
    public void deactivateMonitor() throws Exception {
        // Set by hand so that the test can tell the deactivate command actually cleared it.
        dongle.monitoring = true;
        api.masterDeactivateMonitorCommand(MASTER, PASSWORD);
        assertEquals(ExecuteResultKey.COMMAND_RESULT_SUCCESS, result());
        assertFalse(dongle.monitoring);
    }

    @Test
    public void lockAndUnlockShowInTheLockStatus() throws Exception {
        api.masterLockCommand(MASTER, PASSWORD);
        assertEquals(ExecuteResultKey.COMMAND_RESULT_SUCCESS, result());
        assertTrue(dongle.locked);
        // With operation "2", the dongle replies "0,1" while locked and "0,0" while unlocked,
        // which the getter returns as 1 or 0.
        api.masterRetrieveLockStatusCommand(MASTER, PASSWORD);
        assertEquals(ExecuteResultKey.COMMAND_RESULT_SUCCESS, result());
        assertEquals(1, api.getMasterLockStatus());

        api.masterUnlockCommand(MASTER, PASSWORD);
        assertEquals(ExecuteResultKey.COMMAND_RESULT_SUCCESS, result());
        assertFalse(dongle.locked);
        api.masterRetrieveLockStatusCommand(MASTER, PASSWORD);
        assertEquals(ExecuteResultKey.COMMAND_RESULT_SUCCESS, result());
        assertEquals(0, api.getMasterLockStatus());
    }

    @Test
    public void masterStatusDecodesDatesBatteryAndLittleEndianSealKeys() throws Exception {
        // Sent as the hex bytes YY MM DD hh mm ss, so 2025 goes out as 25 (0x19), and the API
        // renders it as month/day/year with no leading zeros.
        dongle.clock = LocalDateTime.of(2025, 3, 4, 5, 6, 7);
        dongle.alphaClock = LocalDateTime.of(2024, 12, 31, 23, 59, 59);
        // 0x64 is 100; the expected level of 300 is three times that.
        dongle.masterBattery = 0x64;
        dongle.masterSwitch = 1;
        dongle.masterTamper = 2;
        // The dongle sends master seal keys byte-reversed, 0xFEDCBA98 as "98BADCFE", and the
        // getter must give back the original value.
        dongle.masterSealKey = 0xFEDCBA98L;
        dongle.masterAlphaSealKey = 0x12345678L;
        api.masterGetStatusCommand(MASTER);
        assertEquals(ExecuteResultKey.COMMAND_RESULT_SUCCESS, result());
        assertEquals("3/4/25 5:6:7", api.getMasterDateTime());
        assertEquals(300, api.getMasterBatteryLevel());
        assertEquals(1, api.getMasterSwitchStatus());
        assertEquals(2, api.getMasterTamperStatus());
        assertEquals(0xFEDCBA98L, api.getMasterSealkey());
        assertEquals("12/31/24 23:59:59", api.getMasterAlphaDateTime());
        assertEquals(0x12345678L, api.getMasterAlphaSealkey());
    }

    @Test
    public void masterPollingListsEachValidIdOnce() throws Exception {
        // MASTER is already first from the constructor, so the dongle lists MASTER, "ab12" and
        // "00FF", each unpadded; the expected list leaves out the lowercase "ab12".
        dongle.masters.addAll(Arrays.asList(MASTER, "ab12", "00FF"));
        api.masterPollingDevicesCommand();
        assertEquals(Arrays.asList(MASTER, "00FF"), pollingList(api.getMasterPollingList(), "00FF"));
    }

    @Test
    public void commonCommandCarriesCountAndItems() throws Exception {
        api.masterSendCommonCommand(MASTER, PASSWORD, 3, Arrays.asList("A1", "B2"));
        assertEquals(ExecuteResultKey.COMMAND_RESULT_SUCCESS, result());
        // The count comes first, then the items, joined as they follow the password in the frame.
        assertEquals("3,A1,B2", dongle.commonCommand);
    }

    @Test
    public void slaveStatusDecodesNegativeTemperatureLightAndBigEndianSealKey() throws Exception {
        // 0x32 is 50; the expected level of 250 is five times that.
        dongle.slaveBattery = 0x32;
        dongle.slaveSwitch = 1;
        // Sent as sign and magnitude, 0x8000 | 125 = 0x807D, and expected back as -125.
        dongle.slaveTemperature = -125;
        dongle.slaveHumidity = 0x0150;
        dongle.slaveLight = 0x0A;
        // Unlike the master's keys, the slave's key is sent in plain order as "FEDCBA98".
        dongle.slaveSealKey = 0xFEDCBA98L;
        api.slaverGetStatusCommand(SLAVE_1);
        assertEquals(ExecuteResultKey.COMMAND_RESULT_SUCCESS, result());
        assertEquals(250, api.getSlaveBatteryLevel());
        assertEquals(1, api.getSlaveSwitchStatus());
        assertEquals(-125, api.getSlaveTemperatureValue());
        assertEquals(0x0150, api.getSlaveHumidityValue());
        assertEquals(2, api.getSlaveLightStatus());
        assertEquals(0xFEDCBA98L, api.getSlaveSealkey());
    }

    @Test
    public void changeGroupStoresTheGroup() throws Exception {
        api.slaverChangeGroupIdCommand(SLAVE_2, "7");
        assertEquals(ExecuteResultKey.COMMAND_RESULT_SUCCESS, result());
        // The "201" frame replaces the group ID "0" that the constructor gave SLAVE_2.
        assertEquals("7", dongle.slaves.get(SLAVE_2));
    }

    @Test
    public void slavePollingListsEverySlave() throws Exception {
        api.slaverPollingDevicesCommand();
        assertEquals(Arrays.asList(SLAVE_1, SLAVE_2), pollingList(api.getSlavePollingList(), SLAVE_2));

        // Replies read in one tick are all listed, and the success stands once they have stopped.
        dongle.replyGapMs = 0;
        api.slaverPollingDevicesCommand();
        assertEquals(Arrays.asList(SLAVE_1, SLAVE_2), pollingList(api.getSlavePollingList(), SLAVE_2));
        // After 12 s with no further replies, the outcome must still be success.
        Thread.sleep(12000);
        assertEquals(ExecuteResultKey.COMMAND_RESULT_SUCCESS, api.getCmdResult());
    }

    @Test
    public void stopSendsRebootThriceAndClosesThePort() throws Exception {
        api.masterLockCommand(MASTER, PASSWORD);
        assertEquals(ExecuteResultKey.COMMAND_RESULT_SUCCESS, result());
        // The frames heard from here on are only the ones the stop sends.
        int heardBefore = dongle.heard.size();
        api.stopCurrentCommand();
        // Each "900" frame gets the banner as its only answer; releasing the interface on close
        // clears claimed.
        assertEquals(Collections.nCopies(3, "$00CMD,900*CS#"), dongle.heard.subList(heardBefore, dongle.heard.size()));
        assertFalse(dongle.claimed);

        // A command after a stop must open the port again and run normally.
        api.masterUnlockCommand(MASTER, PASSWORD);
        assertEquals(ExecuteResultKey.COMMAND_RESULT_SUCCESS, result());
        assertFalse(dongle.locked);
    }

    @Test
    public void frequencyIsSentAndOnlyZeroOrOneReplaceIt() throws Exception {
        api.setCommandFrequency(1);
        api.masterLockCommand(MASTER, PASSWORD);
        assertEquals(ExecuteResultKey.COMMAND_RESULT_SUCCESS, result());
        assertEquals(1, dongle.frequency);

        // 5 is neither 0 nor 1, so the next frame still carries 1.
        api.setCommandFrequency(5);
        api.masterUnlockCommand(MASTER, PASSWORD);
        assertEquals(ExecuteResultKey.COMMAND_RESULT_SUCCESS, result());
        assertEquals(1, dongle.frequency);
    }

    @Test
    public void unpluggedOrMissingDongleGivesCommunicationFail() throws Exception {
        // Unplugged before the reboot: the failure stands, and the command is not sent once the
        // dongle is back.
        dongle.unplugOn = "$00CMD,900";
        api.masterLockCommand(MASTER, PASSWORD);
        assertEquals(ExecuteResultKey.COMMAND_RESULT_COMMUNICATION_FAIL, result());
        dongle.unplugOn = null;
        // Once the dongle is back, 5 s with no new lock and an unchanged outcome show that the
        // command is not retried.
        Thread.sleep(5000);
        assertEquals(ExecuteResultKey.COMMAND_RESULT_COMMUNICATION_FAIL, api.getCmdResult());
        assertFalse(dongle.locked);

        // Unplugged as the command frame is written.
        dongle.unplugOn = "$00CMD,102";
        api.masterLockCommand(MASTER, PASSWORD);
        assertEquals(ExecuteResultKey.COMMAND_RESULT_COMMUNICATION_FAIL, result());

        // Removes the listed device, so the API finds no serial driver at all.
        ShadowUsbManager.reset(); // no dongle at all
        api.masterLockCommand(MASTER, PASSWORD);
        assertEquals(ExecuteResultKey.COMMAND_RESULT_COMMUNICATION_FAIL, result());
    }

    @Test
    public void errFrameGivesCommandFailAndFailedStatusGivesExecFail() throws Exception {
        // An unknown master ID gets only $00ERR; the wrong password on the right master gets an
        // ack and then a reply with status "1".
        api.masterLockCommand("99999999", PASSWORD);
        assertEquals(ExecuteResultKey.COMMAND_RESULT_COMMAND_FAIL, result());

        api.masterLockCommand(MASTER, "000000");
        assertEquals(ExecuteResultKey.COMMAND_RESULT_EXEC_FAIL, result());
        assertFalse(dongle.locked);
    }
}
