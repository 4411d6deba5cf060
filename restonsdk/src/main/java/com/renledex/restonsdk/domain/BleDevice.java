/*
 * Serializable holder for a scanned BLE device's ID, name, address and model; toString shows only
 * ID, name and address.
 */
package com.renledex.restonsdk.domain;

import java.io.Serializable;

public class BleDevice implements Serializable {
	private static final long serialVersionUID = 1L;
	public String deviceId;
	public String deviceName;
	public String address;
	public String modelName;

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("[");
		str.append("deviceId:").append(deviceId).append(",");
		str.append("name:").append(deviceName).append(",");
		str.append("addr:").append(address).append("]");
		return str.toString();
	}
}
