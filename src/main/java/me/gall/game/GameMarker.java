/*
 * Empty marker type that only implements Refreshable, with a no-argument constructor.
 */
package me.gall.game;

public class GameMarker implements Refreshable {

    public GameMarker() {
    }
}
