/*
 * Request filter that copies the X-SGT-Token request header onto the servlet response; intercept
 * ignores its method, arguments and result.
 */
package com.a.a.rpc;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TokenHeaderFilter implements RequestFilter {
	private HttpServletRequest request;
	private HttpServletResponse response;

	public TokenHeaderFilter(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	@Override
	public void intercept(Method method, Object[] arguments, Object result) {
		String requestToken = request.getHeader("X-SGT-Token");
		String responseToken = response.getHeader("X-SGT-Token");
		// Echo the request token back unless the response already carries one
		if (responseToken == null && requestToken != null && requestToken.trim().length() > 0) {
			// addHeader appends rather than replaces, hence the check for an existing response
			// token; the value is copied untrimmed, and only tokens that are all whitespace are
			// skipped.
			response.addHeader("X-SGT-Token", requestToken);
		}
	}
}
