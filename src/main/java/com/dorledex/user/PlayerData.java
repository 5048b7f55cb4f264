/*
 * Holds one player's language and event statistics as mutable state. The setters clamp each
 * counter to zero or more, so values passed in never leave negative totals. The record methods
 * apply game events one step at a time. A win raises the win count, the completed captures and the
 * streak, and stamps the time; a death ends the streak.
 */
package com.dorledex.user;

import java.time.Instant;
import java.util.UUID;

public final class PlayerData {
    private final UUID playerId;
    private String playerName;
    private String language;
    private int wins;
    private int participations;
    private int capturesStarted;
    private int capturesCompleted;
    private long totalCaptureSeconds;
    private int consecutiveWins;
    private Instant lastWin;
    private int points;
    private int deathsDuringEvents;
    private int killsInsideZones;

    public PlayerData(UUID playerId, String playerName, String language) {
        this.playerId = playerId;
        // The player name is never null: a null is stored as an empty string, both here and in the
        // setter. Language, by contrast, may stay null.
        this.playerName = playerName == null ? "" : playerName;
        this.language = language;
    }

    public UUID playerId() {
        return playerId;
    }

    public String playerName() {
        return playerName;
    }

    public void playerName(String playerName) {
        this.playerName = playerName == null ? "" : playerName;
    }

    public String language() {
        return language;
    }

    public void language(String language) {
        this.language = language;
    }

    public int wins() {
        return wins;
    }

    public void wins(int wins) {
        // Negative inputs become zero, so wins(-3) stores 0; the same clamp applies to every
        // counter setter below.
        this.wins = Math.max(0, wins);
    }

    public int participations() {
        return participations;
    }

    public void participations(int participations) {
        this.participations = Math.max(0, participations);
    }

    public int capturesStarted() {
        return capturesStarted;
    }

    public void capturesStarted(int capturesStarted) {
        this.capturesStarted = Math.max(0, capturesStarted);
    }

    public int capturesCompleted() {
        return capturesCompleted;
    }

    public void capturesCompleted(int capturesCompleted) {
        this.capturesCompleted = Math.max(0, capturesCompleted);
    }

    public long totalCaptureSeconds() {
        return totalCaptureSeconds;
    }

    public void totalCaptureSeconds(long totalCaptureSeconds) {
        this.totalCaptureSeconds = Math.max(0L, totalCaptureSeconds);
    }

    public int consecutiveWins() {
        return consecutiveWins;
    }

    public void consecutiveWins(int consecutiveWins) {
        this.consecutiveWins = Math.max(0, consecutiveWins);
    }

    public Instant lastWin() {
        return lastWin;
    }

    public void lastWin(Instant lastWin) {
        this.lastWin = lastWin;
    }

    public int points() {
        return points;
    }

    public void points(int points) {
        this.points = Math.max(0, points);
    }

    public int deathsDuringEvents() {
        return deathsDuringEvents;
    }

    public void deathsDuringEvents(int deathsDuringEvents) {
        this.deathsDuringEvents = Math.max(0, deathsDuringEvents);
    }

    public int killsInsideZones() {
        return killsInsideZones;
    }

    public void killsInsideZones(int killsInsideZones) {
        this.killsInsideZones = Math.max(0, killsInsideZones);
    }

    public void recordParticipation() {
        participations++;
    }

    public void recordCaptureStarted() {
        capturesStarted++;
    }

    /**
     * Negative earnings add nothing: recordCapturePoints(-5) leaves points unchanged, while 10
     * raises 40 to 50.
     */
    public void recordCapturePoints(int earnedPoints) {
        points += Math.max(0, earnedPoints);
    }

    /**
     * Each win also counts as a completed capture, so capturesCompleted moves with wins when both
     * come from this method. lastWin records the current instant.
     */
    public void recordWin(int awardedPoints) {
        wins++;
        capturesCompleted++;
        consecutiveWins++;
        points += Math.max(0, awardedPoints);
        lastWin = Instant.now();
    }

    /**
     * A death during an event resets the win streak to zero but leaves wins and lastWin unchanged.
     */
    public void recordDeath() {
        deathsDuringEvents++;
        consecutiveWins = 0;
    }

    public void recordKill() {
        killsInsideZones++;
    }
}
