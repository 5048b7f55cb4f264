/*
 * Values for CaptureSettings.mode, stored in config by enum name.
 */
package com.dorledex.model;

public enum CaptureMode {
    TIME,
    POINTS
}
