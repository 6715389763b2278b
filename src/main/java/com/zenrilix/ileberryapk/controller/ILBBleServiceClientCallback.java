/*
 * Receives the replies that ILBBleServiceClient's handler decodes from ILBBleService messages,
 * with one method per reply type.
 */
package com.zenrilix.ileberryapk.controller;

import com.zenrilix.ileberryapk.ble.ILBBleService;

import java.util.Map;

public interface ILBBleServiceClientCallback {

    /**
     * Keys are the second ";" field of each device entry, and values are the first.
     */
    void foundDevices(Map<String, String> values);

    void stateChanged(ILBBleService.State state);

    void gotBattery(int battery);

    void gotBTStatus(boolean enabled);

    void gotResponseRetCode(int retCode);
}
