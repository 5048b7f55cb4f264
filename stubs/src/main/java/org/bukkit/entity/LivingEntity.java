// Stand-in for the Paper API (not the real server): a living entity.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    Player getKiller();

    boolean isInvisible();

    void setHealth(double health);
}
