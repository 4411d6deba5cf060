/*
 * Callbacks for a BLE scan: start, each found device, finish.
 */
package com.renledex.restonsdk.interfs;

import com.renledex.restonsdk.domain.BleDevice;

public interface BleScanListener {
	public void onBleScanStart();
	public void onBleScan(BleDevice device);
	public void onBleScanFinish();
}
