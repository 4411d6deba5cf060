package com.renledex.restonsdk.interfs;

/**
 * 接收原始信号callback<br>
 */
public interface RawDataCallback extends ResultCallback {
	/**
	 * 原始信号数组<br>
	 * @param arr 原始信号数组<br>
	 */
	public void handleRawData(float[][] arr);
}
