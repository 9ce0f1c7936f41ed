/*
 * Declares one callback that receives a reflected method, its argument array and a result object.
 */
package com.a.a.rpc;

import java.lang.reflect.Method;

public interface RequestFilter {
	void intercept(Method method, Object[] arguments, Object result);
}
