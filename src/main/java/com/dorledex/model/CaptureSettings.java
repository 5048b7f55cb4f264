/*
 * Holds one immutable set of capture rules that can be loaded from a Bukkit ConfigurationSection,
 * saved back into one, or changed one component at a time. fromSection reads each key with the
 * fallback's component as its default. It raises numbers to a floor and parses enum names through
 * parseEnum, so missing or malformed entries keep the fallback's value. write stores every
 * component under the same keys, with enums written by name. Each with-method applies the same
 * floor or null rule as fromSection to its one argument and builds a new instance through copy,
 * leaving the receiver unchanged.
 */
package com.dorledex.model;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The canonical constructor checks nothing, because the floors and null handling exist only in
 * fromSection and the with-methods. Values passed straight to the constructor are kept exactly as
 * given, including zeros, negatives and nulls.
 */
public record CaptureSettings(
        CaptureMode mode,
        int requiredSeconds,
        int requiredPoints,
        double pointsPerSecond,
        double pointsDecayPerSecond,
        int eventDurationSeconds,
        ContestedBehavior contestedBehavior,
        ProgressMode progressMode,
        boolean resetOnLeave,
        boolean resetOnDeath,
        boolean resetOnDisconnect,
        boolean resetOnTeleport,
        boolean allowSameTeamInside,
        int minimumPlayers,
        CaptureOwnerType ownerType,
        boolean awardHighestProgressOnTimeout
) {

    /**
     * Baseline used by fromSection when its fallback is null: TIME mode, 300 seconds, 100 points,
     * 1.0 gain and 1.0 decay per second, an 1800-second event, PAUSE when contested and RESET
     * progress. All four reset flags and same-team entry are on, with a one-player minimum, a
     * PLAYER owner and award on timeout. Each call builds a new instance.
     */
    public static CaptureSettings defaults() {
        return new CaptureSettings(
                CaptureMode.TIME,
                300,
                100,
                1.0D,
                1.0D,
                1800,
                ContestedBehavior.PAUSE,
                ProgressMode.RESET,
                true,
                true,
                true,
                true,
                true,
                1,
                CaptureOwnerType.PLAYER,
                true
        );
    }

    /**
     * Layers a config section over a base, which is defaults() when fallback is null. For example,
     * a section holding only mode: points and required-points: 0 yields the base with mode POINTS
     * and requiredPoints 1, with every other component copied from the base.
     */
    public static CaptureSettings fromSection(ConfigurationSection section, CaptureSettings fallback) {
        CaptureSettings base = fallback == null ? defaults() : fallback;
        // A null section returns the base instance itself without floors applied. A base holding
        // out-of-range numbers therefore passes through unchanged here, but it is raised to the
        // floors when a section exists.
        if (section == null) {
            return base;
        }

        // Bukkit's typed getters return the given default when a key is absent or holds the wrong
        // type, so required-seconds: abc keeps the base value. That default still passes through
        // Math.max, so a base value of 0 comes out as 1. Int components floor at 1 and the two
        // rates floor at 0.01.
        return new CaptureSettings(
                parseEnum(CaptureMode.class, section.getString("mode"), base.mode()),
                Math.max(1, section.getInt("required-seconds", base.requiredSeconds())),
                Math.max(1, section.getInt("required-points", base.requiredPoints())),
                Math.max(0.01D, section.getDouble("points-per-second", base.pointsPerSecond())),
                Math.max(0.01D, section.getDouble("points-decay-per-second", base.pointsDecayPerSecond())),
                Math.max(1, section.getInt("event-duration-seconds", base.eventDurationSeconds())),
                parseEnum(ContestedBehavior.class, section.getString("contested-behavior"), base.contestedBehavior()),
                parseEnum(ProgressMode.class, section.getString("progress-mode"), base.progressMode()),
                section.getBoolean("reset-on-leave", base.resetOnLeave()),
                section.getBoolean("reset-on-death", base.resetOnDeath()),
                section.getBoolean("reset-on-disconnect", base.resetOnDisconnect()),
                section.getBoolean("reset-on-teleport", base.resetOnTeleport()),
                section.getBoolean("allow-same-team-inside", base.allowSameTeamInside()),
                Math.max(1, section.getInt("minimum-players", base.minimumPlayers())),
                parseEnum(CaptureOwnerType.class, section.getString("owner-type"), base.ownerType()),
                section.getBoolean("award-highest-progress-on-timeout", base.awardHighestProgressOnTimeout())
        );
    }

    /**
     * Overwrites the sixteen keys fromSection reads and leaves any other keys in the section
     * alone. Enum components are written by name(), the uppercase form that parseEnum accepts
     * back.
     */
    public void write(ConfigurationSection section) {
        section.set("mode", this.mode.name());
        section.set("required-seconds", this.requiredSeconds);
        section.set("required-points", this.requiredPoints);
        section.set("points-per-second", this.pointsPerSecond);
        section.set("points-decay-per-second", this.pointsDecayPerSecond);
        section.set("event-duration-seconds", this.eventDurationSeconds);
        section.set("contested-behavior", this.contestedBehavior.name());
        section.set("progress-mode", this.progressMode.name());
        section.set("reset-on-leave", this.resetOnLeave);
        section.set("reset-on-death", this.resetOnDeath);
        section.set("reset-on-disconnect", this.resetOnDisconnect);
        section.set("reset-on-teleport", this.resetOnTeleport);
        section.set("allow-same-team-inside", this.allowSameTeamInside);
        section.set("minimum-players", this.minimumPlayers);
        section.set("owner-type", this.ownerType.name());
        section.set("award-highest-progress-on-timeout", this.awardHighestProgressOnTimeout);
    }

    /**
     * A null argument keeps the current mode instead of clearing it; withContestedBehavior,
     * withProgressMode and withOwnerType follow the same rule.
     */
    public CaptureSettings withMode(CaptureMode mode) {
        return copy(mode == null ? this.mode : mode, this.requiredSeconds, this.requiredPoints, this.pointsPerSecond, this.pointsDecayPerSecond, this.eventDurationSeconds, this.contestedBehavior, this.progressMode, this.resetOnLeave, this.resetOnDeath, this.resetOnDisconnect, this.resetOnTeleport, this.allowSameTeamInside, this.minimumPlayers, this.ownerType, this.awardHighestProgressOnTimeout);
    }

    /**
     * Floors at 1 as fromSection does, so withRequiredSeconds(0) and withRequiredSeconds(-30) both
     * yield requiredSeconds 1.
     */
    public CaptureSettings withRequiredSeconds(int requiredSeconds) {
        return copy(this.mode, Math.max(1, requiredSeconds), this.requiredPoints, this.pointsPerSecond, this.pointsDecayPerSecond, this.eventDurationSeconds, this.contestedBehavior, this.progressMode, this.resetOnLeave, this.resetOnDeath, this.resetOnDisconnect, this.resetOnTeleport, this.allowSameTeamInside, this.minimumPlayers, this.ownerType, this.awardHighestProgressOnTimeout);
    }

    /**
     * Same floor of 1: withRequiredPoints(-5) yields requiredPoints 1, with every other component
     * copied.
     */
    public CaptureSettings withRequiredPoints(int requiredPoints) {
        return copy(this.mode, this.requiredSeconds, Math.max(1, requiredPoints), this.pointsPerSecond, this.pointsDecayPerSecond, this.eventDurationSeconds, this.contestedBehavior, this.progressMode, this.resetOnLeave, this.resetOnDeath, this.resetOnDisconnect, this.resetOnTeleport, this.allowSameTeamInside, this.minimumPlayers, this.ownerType, this.awardHighestProgressOnTimeout);
    }

    /**
     * Floors the gain rate at 0.01, so 0.0 becomes 0.01. Math.max returns NaN when given NaN, so a
     * NaN argument is stored as NaN.
     */
    public CaptureSettings withPointsPerSecond(double pointsPerSecond) {
        return copy(this.mode, this.requiredSeconds, this.requiredPoints, Math.max(0.01D, pointsPerSecond), this.pointsDecayPerSecond, this.eventDurationSeconds, this.contestedBehavior, this.progressMode, this.resetOnLeave, this.resetOnDeath, this.resetOnDisconnect, this.resetOnTeleport, this.allowSameTeamInside, this.minimumPlayers, this.ownerType, this.awardHighestProgressOnTimeout);
    }

    /**
     * The decay rate gets the same 0.01 floor as the gain rate, so -1.0 becomes 0.01.
     */
    public CaptureSettings withPointsDecayPerSecond(double pointsDecayPerSecond) {
        return copy(this.mode, this.requiredSeconds, this.requiredPoints, this.pointsPerSecond, Math.max(0.01D, pointsDecayPerSecond), this.eventDurationSeconds, this.contestedBehavior, this.progressMode, this.resetOnLeave, this.resetOnDeath, this.resetOnDisconnect, this.resetOnTeleport, this.allowSameTeamInside, this.minimumPlayers, this.ownerType, this.awardHighestProgressOnTimeout);
    }

    /**
     * Floors the event length at 1 second, so withEventDurationSeconds(0) gives 1.
     */
    public CaptureSettings withEventDurationSeconds(int eventDurationSeconds) {
        return copy(this.mode, this.requiredSeconds, this.requiredPoints, this.pointsPerSecond, this.pointsDecayPerSecond, Math.max(1, eventDurationSeconds), this.contestedBehavior, this.progressMode, this.resetOnLeave, this.resetOnDeath, this.resetOnDisconnect, this.resetOnTeleport, this.allowSameTeamInside, this.minimumPlayers, this.ownerType, this.awardHighestProgressOnTimeout);
    }

    public CaptureSettings withContestedBehavior(ContestedBehavior contestedBehavior) {
        return copy(this.mode, this.requiredSeconds, this.requiredPoints, this.pointsPerSecond, this.pointsDecayPerSecond, this.eventDurationSeconds, contestedBehavior == null ? this.contestedBehavior : contestedBehavior, this.progressMode, this.resetOnLeave, this.resetOnDeath, this.resetOnDisconnect, this.resetOnTeleport, this.allowSameTeamInside, this.minimumPlayers, this.ownerType, this.awardHighestProgressOnTimeout);
    }

    public CaptureSettings withProgressMode(ProgressMode progressMode) {
        return copy(this.mode, this.requiredSeconds, this.requiredPoints, this.pointsPerSecond, this.pointsDecayPerSecond, this.eventDurationSeconds, this.contestedBehavior, progressMode == null ? this.progressMode : progressMode, this.resetOnLeave, this.resetOnDeath, this.resetOnDisconnect, this.resetOnTeleport, this.allowSameTeamInside, this.minimumPlayers, this.ownerType, this.awardHighestProgressOnTimeout);
    }

    /**
     * Boolean components have no floor and no null case, so the four reset flags,
     * allowSameTeamInside and awardHighestProgressOnTimeout are stored exactly as passed.
     */
    public CaptureSettings withResetOnLeave(boolean resetOnLeave) {
        return copy(this.mode, this.requiredSeconds, this.requiredPoints, this.pointsPerSecond, this.pointsDecayPerSecond, this.eventDurationSeconds, this.contestedBehavior, this.progressMode, resetOnLeave, this.resetOnDeath, this.resetOnDisconnect, this.resetOnTeleport, this.allowSameTeamInside, this.minimumPlayers, this.ownerType, this.awardHighestProgressOnTimeout);
    }

    public CaptureSettings withResetOnDeath(boolean resetOnDeath) {
        return copy(this.mode, this.requiredSeconds, this.requiredPoints, this.pointsPerSecond, this.pointsDecayPerSecond, this.eventDurationSeconds, this.contestedBehavior, this.progressMode, this.resetOnLeave, resetOnDeath, this.resetOnDisconnect, this.resetOnTeleport, this.allowSameTeamInside, this.minimumPlayers, this.ownerType, this.awardHighestProgressOnTimeout);
    }

    public CaptureSettings withResetOnDisconnect(boolean resetOnDisconnect) {
        return copy(this.mode, this.requiredSeconds, this.requiredPoints, this.pointsPerSecond, this.pointsDecayPerSecond, this.eventDurationSeconds, this.contestedBehavior, this.progressMode, this.resetOnLeave, this.resetOnDeath, resetOnDisconnect, this.resetOnTeleport, this.allowSameTeamInside, this.minimumPlayers, this.ownerType, this.awardHighestProgressOnTimeout);
    }

    public CaptureSettings withResetOnTeleport(boolean resetOnTeleport) {
        return copy(this.mode, this.requiredSeconds, this.requiredPoints, this.pointsPerSecond, this.pointsDecayPerSecond, this.eventDurationSeconds, this.contestedBehavior, this.progressMode, this.resetOnLeave, this.resetOnDeath, this.resetOnDisconnect, resetOnTeleport, this.allowSameTeamInside, this.minimumPlayers, this.ownerType, this.awardHighestProgressOnTimeout);
    }

    public CaptureSettings withAllowSameTeamInside(boolean allowSameTeamInside) {
        return copy(this.mode, this.requiredSeconds, this.requiredPoints, this.pointsPerSecond, this.pointsDecayPerSecond, this.eventDurationSeconds, this.contestedBehavior, this.progressMode, this.resetOnLeave, this.resetOnDeath, this.resetOnDisconnect, this.resetOnTeleport, allowSameTeamInside, this.minimumPlayers, this.ownerType, this.awardHighestProgressOnTimeout);
    }

    /**
     * Floors at 1, so withMinimumPlayers(0) gives 1; a minimum of zero players cannot be set
     * through this method or through fromSection.
     */
    public CaptureSettings withMinimumPlayers(int minimumPlayers) {
        return copy(this.mode, this.requiredSeconds, this.requiredPoints, this.pointsPerSecond, this.pointsDecayPerSecond, this.eventDurationSeconds, this.contestedBehavior, this.progressMode, this.resetOnLeave, this.resetOnDeath, this.resetOnDisconnect, this.resetOnTeleport, this.allowSameTeamInside, Math.max(1, minimumPlayers), this.ownerType, this.awardHighestProgressOnTimeout);
    }

    public CaptureSettings withOwnerType(CaptureOwnerType ownerType) {
        return copy(this.mode, this.requiredSeconds, this.requiredPoints, this.pointsPerSecond, this.pointsDecayPerSecond, this.eventDurationSeconds, this.contestedBehavior, this.progressMode, this.resetOnLeave, this.resetOnDeath, this.resetOnDisconnect, this.resetOnTeleport, this.allowSameTeamInside, this.minimumPlayers, ownerType == null ? this.ownerType : ownerType, this.awardHighestProgressOnTimeout);
    }

    public CaptureSettings withAwardHighestProgressOnTimeout(boolean awardHighestProgressOnTimeout) {
        return copy(this.mode, this.requiredSeconds, this.requiredPoints, this.pointsPerSecond, this.pointsDecayPerSecond, this.eventDurationSeconds, this.contestedBehavior, this.progressMode, this.resetOnLeave, this.resetOnDeath, this.resetOnDisconnect, this.resetOnTeleport, this.allowSameTeamInside, this.minimumPlayers, this.ownerType, awardHighestProgressOnTimeout);
    }

    /**
     * Passes its sixteen arguments to the constructor in component order. Several neighbours share
     * a type, such as the five booleans from resetOnLeave to allowSameTeamInside, so a swapped
     * argument in any with-method still compiles. Every caller must therefore keep this order.
     */
    private CaptureSettings copy(CaptureMode mode, int requiredSeconds, int requiredPoints, double pointsPerSecond, double pointsDecayPerSecond, int eventDurationSeconds, ContestedBehavior contestedBehavior, ProgressMode progressMode, boolean resetOnLeave, boolean resetOnDeath, boolean resetOnDisconnect, boolean resetOnTeleport, boolean allowSameTeamInside, int minimumPlayers, CaptureOwnerType ownerType, boolean awardHighestProgressOnTimeout) {
        return new CaptureSettings(mode, requiredSeconds, requiredPoints, pointsPerSecond, pointsDecayPerSecond, eventDurationSeconds, contestedBehavior, progressMode, resetOnLeave, resetOnDeath, resetOnDisconnect, resetOnTeleport, allowSameTeamInside, minimumPlayers, ownerType, awardHighestProgressOnTimeout);
    }

    /**
     * Trims and uppercases the text before Enum.valueOf, so ' pause ' and 'Decay' both match.
     * Null, blank and unknown names such as 'halt' return the fallback instead of throwing.
     */
    private static <E extends Enum<E>> E parseEnum(Class<E> type, String value, E fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, value.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
