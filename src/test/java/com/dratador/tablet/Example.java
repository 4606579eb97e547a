/*
 * Runs a lock, a lock-status read, a master-status read, a slave-status read and a lock with a bad
 * password through RFCommandApi, with an RfDongle plugged into Robolectric's UsbManager answering
 * them, and prints each outcome. Each command is followed by result(), which polls until that
 * command has an outcome, so the getters read after it hold the values decoded from that command's
 * reply.
 */
package com.dratador.tablet;

import static com.dratador.tablet.RFCommandApiTest.result;

import android.content.Context;

import com.dratador.dongle.RfDongle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, left out of the default test run: an app's calls to RFCommandApi against
 * the stand-in dongle, each result and the values read back printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final String MASTER = "1A2B3C4D";
    private static final String PASSWORD = "123456";
    private static final String SLAVE = "00A1B2C3";

    private final RFCommandApi api = RFCommandApi.getInstance();

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // The dongle must be attached before any command so that the USB device is listed when the
        // API looks for it; it answers only for MASTER with PASSWORD and knows SLAVE.
        new RfDongle(MASTER, PASSWORD, SLAVE).attach(context);
        api.setContext(context);
        // The dongle stores this value from a "300" frame; only 0 or 1 replace the current
        // frequency.
        api.setCommandFrequency(1);

        api.masterLockCommand(MASTER, PASSWORD);
        System.out.println("lock: result " + result());
        api.masterRetrieveLockStatusCommand(MASTER, PASSWORD);
        System.out.println("lock status: result " + result() + ", status " + api.getMasterLockStatus());
        api.masterGetStatusCommand(MASTER);
        System.out.println("master status: result " + result() + ", date " + api.getMasterDateTime()
                + ", battery " + api.getMasterBatteryLevel() + ", seal key " + Long.toHexString(api.getMasterSealkey()));
        api.slaverGetStatusCommand(SLAVE);
        System.out.println("slave status: result " + result() + ", temperature " + api.getSlaveTemperatureValue()
                + ", humidity " + api.getSlaveHumidityValue() + ", battery " + api.getSlaveBatteryLevel());
        // The master ID matches, so the dongle acks and then replies with status "1", which the
        // test class expects as COMMAND_RESULT_EXEC_FAIL.
        api.masterLockCommand(MASTER, "wrong");
        System.out.println("lock with a wrong password: result " + result());
        // Sends the reboot frame three times and releases the port, so the singleton is left with
        // no command running.
        api.stopCurrentCommand();
    }
}
