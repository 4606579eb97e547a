package com.dratador.tablet;

import android.content.Context;

import java.util.List;

/**
 * RF Command Operate
 */
public class RFCommandApi {

    /**
     * Every public method forwards to this one Tablet, and because the class is a singleton, all
     * callers share its state, including context and frequency.
     */
    private Tablet tablet = new Tablet();

    private static RFCommandApi sInstance = null;

    private RFCommandApi() {

    }

    /**
     * Creates the instance lazily on the first call; every later call returns the same object, so
     * state set through it is visible to all callers.
     */
    public static RFCommandApi getInstance() {
        if (sInstance == null) {
            sInstance = new RFCommandApi();
        }
        return sInstance;
    }

    /**
     * set context
     */
    public void setContext(Context context) {
    	// Goes to the shared Tablet, so one call affects commands issued by any caller of
    	// getInstance().
    	tablet.setContext(context);
    }

    /**
     * stop current command
     */
    public void stopCurrentCommand() {
        // Acts on whatever command the shared Tablet is running, which may have been started by
        // another caller.
        tablet.StopCommand();
    }

    /**
     * set command frequency
     */
    public void setCommandFrequency(int freq) {
        tablet.setCmdFrequency(freq);
    }

    /**
     * Master Slave Registration
     */
    public void masterRegistrationSlaveCommand(String masterID, String passwd, List<String> mac) {
        // The MAC list is passed through unchecked; null or empty input reaches Tablet as is.
        tablet.masterRegistrationSlave(masterID, passwd, mac);
    }

    /**
     * Master Activate Monitor
     */
    public void masterActivateMonitorCommand(String masterID, String passwd) {
        tablet.masterActivateMonitor(masterID, passwd);
    }

    /**
     * Master Deactivate Monitor
     */
    public void masterDeactivateMonitorCommand(String masterID, String passwd) {
        tablet.masterDeactivateMonitor(masterID, passwd);
    }

    /**
     * Activate Lock
     */
    public void masterLockCommand(String masterID, String passwd) {
        tablet.masterLock(masterID, passwd);
    }

    /**
     * Deactivate Lock
     */
    public void masterUnlockCommand(String masterID, String passwd) {
        tablet.masterUnlock(masterID, passwd);
    }

    /**
     * Retrieve Lock Status
     */
    public void masterRetrieveLockStatusCommand(String masterID, String passwd) {
        tablet.masterRetrieveLockStatus(masterID, passwd);
    }

    /**
     * Retrieve Master Info
     */
    public void masterGetStatusCommand(String masterID) {
        tablet.masterGetStatus(masterID);
    }

    /**
     * Retrieve All Master Devices
     */
    public void masterPollingDevicesCommand() {
        tablet.masterPollingDevices();
    }

    /**
     * Master common command
     */
    public void masterSendCommonCommand(String masterID, String passwd, int command, List<String> list) {
        // Command code and list are forwarded without validation here.
        tablet.masterCommonCommand(masterID, passwd, command, list);
    }


    /**
     * Retrieve Slave Info
     */
    public void slaverGetStatusCommand(String slaveMac) {
        tablet.slaverGetStatus(slaveMac);
    }

    /**
     * Change Slave GroupID
     */
    public void slaverChangeGroupIdCommand(String slaveMac, String groupID) {
        tablet.slaverChangeGroupId(slaveMac, groupID);
    }

    /**
     * Retrieve All Slave Devices
     */
    public void slaverPollingDevicesCommand() {
        tablet.slaverPollingDevices();
    }

    /**
     * get command execute result
     */
    public int getCmdResult() {
        // Command methods return nothing, so outcomes are read back through these getters. They
        // read the shared Tablet, and nothing here ties a value to the command a given caller
        // sent.
        return tablet.getCmdResult();
    }

    /**
     * get master command retrieve_lock_status result
     */
    public int getMasterLockStatus() {
        return tablet.getMasterLockStatus();
    }

    /**
     * get master command polling_devices result
     */
    public List<String> getMasterPollingList() {
        return tablet.getMasterPollingList();
    }

    /**
     * get slave command polling_devices result
     */
    public List<String> getSlavePollingList() {
        return tablet.getSlavePollingList();
    }

    /**
     * get master date time
     */
    public String getMasterDateTime() {
        return tablet.getMasterDateTime();
    }

    /**
     * get master battery level
     */
    public int getMasterBatteryLevel() {
        return tablet.getMasterBatteryLevel();
    }

    /**
     * get master switch status
     */
    public int getMasterSwitchStatus() {
        return tablet.getMasterSwitchStatus();
    }

    /**
     * get master tamper status
     */
    public int getMasterTamperStatus() {
        return tablet.getMasterTamperStatus();
    }

    /**
     * get master sealkey
     */
    public long getMasterSealkey() {
        return tablet.getMasterSealkey();
    }

    /**
     * get master alpha date time
     */
    public String getMasterAlphaDateTime() {
        return tablet.getMasterAlphaDateTime();
    }

    /**
     * get master alpha sealkey
     */
    public long getMasterAlphaSealkey() {
        return tablet.getMasterAlphaSealkey();
    }

    /**
     * get slave battery level
     */
    public int getSlaveBatteryLevel() {
        return tablet.getSlaveBatteryLevel();
    }

    /**
     * get slave switch status
     */
    public int getSlaveSwitchStatus() {
        return tablet.getSlaveSwitchStatus();
    }

    /**
     * get slave temperature value
     */
    public int getSlaveTemperatureValue() {
        return tablet.getSlaveTemperatureValue();
    }

    /**
     * get slave humidity value
     */
    public int getSlaveHumidityValue() {
        return tablet.getSlaveHumidityValue();
    }

    /**
     * get slave lightStatus
     */
    public int getSlaveLightStatus() {
        return tablet.getSlaveLightStatus();
    }

    /**
     * get slave sealkey
     */
    public long getSlaveSealkey() {
        return tablet.getSlaveSealkey();
    }
}
