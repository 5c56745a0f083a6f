// Replacement for the missing in-house library (org.renveno.ctrl), written for this project.
package org.renveno.ctrl;

/**
 * How a device value is read: from the device, or from the last polled value.
 */
public enum ReadMode {DEVICE, CACHE}
