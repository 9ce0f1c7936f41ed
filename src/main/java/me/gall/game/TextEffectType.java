/*
 * Picks TextEffect's mode: WORD types lines out, and MOVE_LINE slides one line.
 */
package me.gall.game;

public enum TextEffectType {

    WORD, MOVE_LINE
}
