/*
 * Serializable holder for parallel history arrays: heart and breath rates, status values, sleep
 * stage, curve and events.
 */
package com.renledex.restonsdk.domain;

import java.io.Serializable;

public class Detail implements Serializable {
	private static final long serialVersionUID = 1L;
	public short[] heartRate;
	public byte[] breathRate;
	public byte[] status;
	public byte[] statusValue;
	public byte[] sleepStage;
	public float[] Sleep_Curve;
	public short[] Sleep_Event;
}
