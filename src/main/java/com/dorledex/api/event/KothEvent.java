/*
 * Abstract base for the KOTH events, holding the Koth that each subclass passes to its
 * constructor.
 */
package com.dorledex.api.event;

import com.dorledex.model.Koth;

import org.bukkit.event.Event;

public abstract class KothEvent extends Event {
    private final Koth koth;

    protected KothEvent(Koth koth) {
        this.koth = koth;
    }

    public Koth koth() {
        return koth;
    }
}
