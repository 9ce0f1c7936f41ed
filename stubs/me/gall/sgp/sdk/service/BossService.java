// Stand-in for the maker's online SDK (not to be had): a service that ISGP only names.
package me.gall.sgp.sdk.service;

public interface BossService {
}
