/*
 * Lists nine named KOTH states; this type declares only the constants.
 */
package com.dorledex.model;

public enum KothStatus {
    INACTIVE,
    WAITING,
    ACTIVE,
    CONTESTED,
    CAPTURING,
    PAUSED,
    DEATHMATCH,
    FINISHED,
    STOPPED
}
