package me.gall.game;

/**
 * Marks the game's classes that read the shared layout constants without a qualifier.
 */
public interface Refreshable extends GameConstants {
}
