package com.renledex.restonsdk.interfs;

/**
 * Passed to ResultCallback.onResult to tell which request a result answers, so each request needs
 * its own constant.
 */
public enum Method {
	/**
	 * 连接设备
	 */
	CONNECT_DEVICE,
	
	/**
	 * 登录设备
	 */
	LOGIN,
	
	/**
	 * 登出设备
	 */
	LOGOUT,
	
	/**
	 * 获取设备固件版本
	 */
	GET_DEVICE_VERSION,
	
	/**
	 * 获取设备当前状态
	 */
	GET_DEVICE_STATUS,
	
	/**
	 * 开始采集数据
	 */
	START_COLLECT,
	
	/**
	 * 停止采集数据
	 */
	STOP_COLLECT,
	
	/**
	 * 查看实时体征
	 */
	SEE_REALTIME_DATA,
	
	/**
	 * 取消查看实时体征监听
	 */
	CLOSE_REALTIME_DATA,
	
	/**
	 * 查看底层数据
	 */
	SEE_RAW_DATA,
	
	/**
	 * 取消查看底层数据监听
	 */
	CLOSE_RAW_DATA,
	
	/**
	 * 查询历史摘要
	 */
	QUERY_HISTORY_SUMMARY,
	
	/**
	 * 查询历史详细数据
	 */
	QUERY_HISTORY_DETAIL,
	
	/**
	 * 获取设备剩余电量
	 */
	GET_DEVICE_POWER,
	
	/**
	 * 关闭低电量提醒
	 */
	CLOSE_LOWPOWER_WARNING,
	
	/**
	 * 设置自动开始
	 */
	SET_AUTO_START,
	
	/**
	 * 设置闹钟时间
	 */
	SET_ALARM_TIME,
	
	/**
	 * 获取设备ID
	 */
	GET_DEVICE_ID,
	
	/**
	 * 升级固件
	 */
	UPGRADE_FIRMWARE;
}
