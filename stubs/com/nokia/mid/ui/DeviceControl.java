package com.nokia.mid.ui;

/** Stand-in for the Nokia UI API's DeviceControl: there are no lights to set here. */
public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
