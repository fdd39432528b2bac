package org.bukkit.entity;

/** Stand-in for the game's fireball, a kind of projectile. */
public interface Fireball {
}
