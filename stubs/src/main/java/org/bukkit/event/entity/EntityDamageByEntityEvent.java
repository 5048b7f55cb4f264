// Stand-in for the Paper API (not the real server): event: an entity is damaged by another (shares EntityDamageEvent's handlers).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee) {
        super(damagee);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
