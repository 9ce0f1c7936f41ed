/*
 * Declares an empty public class named Stub with no members.
 */
package me.gall.game;

public class Stub {
}
