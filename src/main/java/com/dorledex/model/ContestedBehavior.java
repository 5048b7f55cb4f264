/*
 * Values for CaptureSettings.contestedBehavior, stored under the contested-behavior key by enum
 * name.
 */
package com.dorledex.model;

public enum ContestedBehavior {
    PAUSE,
    RESET,
    DECAY
}
