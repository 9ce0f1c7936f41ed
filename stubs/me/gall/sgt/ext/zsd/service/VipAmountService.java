// Stand-in for the maker's online SDK (not to be had): a service of the game's server extension; the game calls none of its methods.
package me.gall.sgt.ext.zsd.service;

public interface VipAmountService {
}
