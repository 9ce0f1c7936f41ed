/*
 * Empty class with no fields or methods.
 */
package me.gall.game;

public class Reserved {
}
