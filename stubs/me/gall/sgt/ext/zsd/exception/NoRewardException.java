// Stand-in for the maker's online SDK (not to be had): the exception its reward service throws.
package me.gall.sgt.ext.zsd.exception;

public class NoRewardException extends RuntimeException {
	public NoRewardException(String message) {
		super(message);
	}
}
