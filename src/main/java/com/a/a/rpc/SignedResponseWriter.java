/*
 * Signs a response value with SignUtil under the configured key and secret and adds the result as
 * the X-SGT-Sign header; a null value gets no header.
 */
package com.a.a.rpc;

import com.a.a.sign.SignUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

public class SignedResponseWriter implements ResponseFilter {
	private static final Logger LOGGER = Logger.getLogger(SignedResponseWriter.class.getName());
	private String appKey;
	private String appSecret;
	private HttpServletResponse response;

	public SignedResponseWriter(String appKey, String appSecret, HttpServletResponse response) {
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.response = response;
	}

	@Override
	public void signResponse(Object responseValue) {
		if (responseValue != null) {
			try {
				String sign = SignUtil.sign(appKey, appSecret, responseValue);
				LOGGER.log(JsonRpcConstants.DEFAULT_LOG_LEVEL, "jsonrpc4j--服务器生成的响应签名为=" + sign);
				// Headers added after a servlet response is committed are ignored, so this must
				// run before commit; when SignUtil fails it returns an empty string, which is
				// still added.
				response.addHeader("X-SGT-Sign", sign);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
