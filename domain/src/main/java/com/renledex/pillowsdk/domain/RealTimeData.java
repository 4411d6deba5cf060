/*
 * Plain mutable serializable record of one reading's raw values, status, rates and sleep/wake
 * flags, without behavior.
 */
package com.renledex.pillowsdk.domain;

import java.io.Serializable;

public class RealTimeData implements Serializable {
	/**
	 * Fixed version id lets serialized copies load as long as the field layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	public int raw;
	public int breathRaw;
	public int heartRaw;
	public byte status;
	public byte breathRate;
	public short heartRate;
	public int sleepFlag;
	public int wakeFlag;
}
