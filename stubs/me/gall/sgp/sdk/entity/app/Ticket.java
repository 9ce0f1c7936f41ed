// Stand-in for the maker's online SDK (not to be had): an entity that ISGP only names.
package me.gall.sgp.sdk.entity.app;

public class Ticket {
}
