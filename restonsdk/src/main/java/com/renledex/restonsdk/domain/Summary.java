package com.renledex.restonsdk.domain;

import java.io.Serializable;

public class Summary implements Serializable {
	private static final long serialVersionUID = 1L;
	public String deviceId; 	//设备ID
	public int source; 			//设备型号
	public int startTime; 		//起始时间
	/**
	 * Float so zones offset by part of an hour fit, e.g. 5.5.
	 */
	public float timezone; 		//设备时区
	public int recordCount; 	//记录总条数
	public int stopMode; 		//结束模式
	public int timeStep; 		// 数据时间间隔
	public int userId;			// 记录的用户id
}
