/*
 * Values for CaptureSettings.ownerType, stored under the owner-type config key by enum name.
 */
package com.dorledex.model;

public enum CaptureOwnerType {
    PLAYER,
    TEAM,
    CLAN,
    FACTION
}
