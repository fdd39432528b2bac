package org.bukkit.entity;

/** Stand-in for the game's arrow, a kind of projectile. */
public interface Arrow {
}
