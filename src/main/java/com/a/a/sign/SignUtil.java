/*
 * Builds signatures for the RPC layer. A value is serialized to JSON by one static ObjectMapper,
 * prefixed with the key and secret, and hashed by Md5Util.
 */
package com.a.a.sign;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.a.a.rpc.JsonRpcConstants;

import java.util.logging.Logger;

public final class SignUtil {
	private static final Logger LOGGER = Logger.getLogger(SignUtil.class.getName());
	private static ObjectMapper mapper = new ObjectMapper();
	static {
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Alphabetical bean property order keeps the JSON, and so the signature, independent of
		// field declaration order; this feature does not reorder map keys.
		mapper.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);
	}

	// The signature is the MD5 of appKey + appSecret + the JSON form of the value
	public static String sign(String appKey, String appSecret, Object request) {
		String sign = "";
		try {
			String body = mapper.writeValueAsString(request);
			String signSource = appKey + appSecret + body;
			// The secret is masked in the log, but the key and the full body are logged.
			LOGGER.log(JsonRpcConstants.DEFAULT_LOG_LEVEL,
					"jsonrpc4j--生成签名的原始数据为[" + appKey + "******" + body + "]");
			sign = Md5Util.md5Hex(signSource);
		} catch (Exception e) {
			System.out.println("生成签名出错：" + e.getMessage());
			e.printStackTrace();
		}
		return sign;
	}
}
