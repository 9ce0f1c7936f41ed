// Stand-in for the maker's online SDK (not to be had): the error the server answers with.
package me.gall.sgp.node.exception;

public class SgpException extends Exception {
	public SgpException(String message) {
		super(message);
	}
}
