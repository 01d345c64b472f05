/*
 * Stand-in for the BlackBerry phone in MicroEmulator: the desktop device, with a vibrator.
 * MicroEmulator's own device has none and refuses every vibration; a BlackBerry vibrates when asked.
 */
package org.microemu.device.resizable;

import org.microemu.device.j2se.J2SEDevice;

public class BlackBerryDevice extends J2SEDevice {
    public boolean vibrate(int duration) {
        return duration > 0;
    }
}
