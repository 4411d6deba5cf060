package com.renledex.restonsdk.interfs;

import com.renledex.restonsdk.domain.RealTimeData;

/**
 * 接收实时数据的回调接口 <br>
 */
public interface RealtimeDataCallback extends ResultCallback {
	/**
	 * 实时数据 <br>
	 * @param data 实时数据 <br>
	 */
	public void handleRealtimeData(RealTimeData data);
}
