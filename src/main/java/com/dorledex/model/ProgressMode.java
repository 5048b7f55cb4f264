package com.dorledex.model;

/**
 * Four named progress modes, compared by identity like any enum constant.
 */
public enum ProgressMode {
    RESET,
    PAUSE,
    DECAY,
    TRANSFER
}
