/*
 * Serializable holder for one real-time sample: heart and breath rates, status byte, wake and
 * sleep flags, raw values.
 */
package com.renledex.restonsdk.domain;

import java.io.Serializable;

public class RealTimeData implements Serializable {
	private static final long serialVersionUID = 1L;
	public short heartRate;
	public byte status;
	public byte breathRate;
	public int wakeFlag;
	public int sleepFlag;
	public int breathRaw;
	public int heartRaw;
	public int raw;
}
