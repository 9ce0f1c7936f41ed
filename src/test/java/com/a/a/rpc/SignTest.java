/*
 * Checks the signing layer with servlet request and response objects faked by dynamic proxies
 * whose headers live in plain maps. The first test computes the expected sign by hand as the
 * 32-digit lowercase hex MD5 of key, secret and the response's JSON text. It then expects both
 * SignUtil and the writer's header to match that value. The second test feeds tokens through the
 * request filter and reads what it echoes into the response headers.
 */
package com.a.a.rpc;

import static org.junit.Assert.*;

import com.a.a.sign.SignUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class SignTest {
	public static class Response {
		public String result = "ok";
		public String jsonrpc = "2.0";
		public int id = 1;
	}

	/** A request or response whose headers live in the given map. */
	static Object fake(Class type, final Map<String, String> headers) {
		// The handler reads getHeader from the map, records addHeader into it and returns null for
		// every other method, so only methods with object or void results may be called on the
		// fakes.
		return Proxy.newProxyInstance(SignTest.class.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] a) {
				if (m.getName().equals("addHeader"))
					headers.put((String) a[0], (String) a[1]);
				return m.getName().equals("getHeader") ? headers.get(a[0]) : null;
			}
		});
	}

	@Test
	public void signedResponseCarriesTheSign() throws Exception {
		// The sign covers this exact text, so SignUtil must write the fields as id, jsonrpc,
		// result rather than in their declared order.
		String json = "{\"id\":1,\"jsonrpc\":\"2.0\",\"result\":\"ok\"}";
		byte[] md5 = MessageDigest.getInstance("MD5").digest(("key" + "secret" + json).getBytes("US-ASCII"));
		// Signum 1 makes the digest positive, and %032x pads it with leading zeros, so the hex is
		// always 32 characters.
		String expected = String.format("%032x", new BigInteger(1, md5));
		assertEquals(expected, SignUtil.sign("key", "secret", new Response()));

		Map<String, String> headers = new HashMap<String, String>();
		ResponseFilter writer = new SignedResponseWriter("key", "secret", (HttpServletResponse) fake(HttpServletResponse.class, headers));
		// A null result must add no header at all.
		writer.signResponse(null);
		assertTrue(headers.isEmpty());
		writer.signResponse(new Response());
		assertEquals(expected, headers.get("X-SGT-Sign"));
	}

	@Test
	public void tokenIsEchoedOnceAndNeverBlank() {
		Map<String, String> request = new HashMap<String, String>();
		Map<String, String> response = new HashMap<String, String>();
		RequestFilter filter = new TokenHeaderFilter((HttpServletRequest) fake(HttpServletRequest.class, request),
				(HttpServletResponse) fake(HttpServletResponse.class, response));
		// A token of only spaces counts as absent, so nothing is echoed.
		request.put("X-SGT-Token", "  ");
		filter.intercept(null, null, null);
		assertNull(response.get("X-SGT-Token"));
		request.put("X-SGT-Token", "t1");
		filter.intercept(null, null, null);
		// The second intercept must not call addHeader again, or t2 would overwrite t1 in the map.
		request.put("X-SGT-Token", "t2");
		filter.intercept(null, null, null);
		assertEquals("t1", response.get("X-SGT-Token"));
	}
}
