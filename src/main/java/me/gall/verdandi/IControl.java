package me.gall.verdandi;

/**
 * Control utilities, loaded by APIBridge from impl.Control.
 */
public interface IControl {
}
