// Stand-in for the maker's online SDK (not to be had): the exception its reward service throws.
package me.gall.sgt.ext.zsd.exception;

public class RewardedException extends RuntimeException {
	public RewardedException(String message) {
		super(message);
	}
}
