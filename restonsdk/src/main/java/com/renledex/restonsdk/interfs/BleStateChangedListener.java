/*
 * Single callback that receives the new Bluetooth state as an int.
 */
package com.renledex.restonsdk.interfs;

public interface BleStateChangedListener {
	/**
	 * 蓝牙状态变更回调接口<br>
	 */
	public void onStateChanged(int state);
}
