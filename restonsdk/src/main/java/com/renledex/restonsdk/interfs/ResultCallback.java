package com.renledex.restonsdk.interfs;

/**
 * obj is untyped, so a handler must check or cast it for each method.
 */
public interface ResultCallback {
	/**
	 * 结果回调接口<br>
	 * @param method 请求的方法<br>
	 * @param obj 结果数据<br>
	 */
	public void onResult(Method method, Object obj);
}
