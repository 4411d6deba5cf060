package com.renledex.restonsdk.interfs;

/**
 * 升级回调接口<br>
 */
public interface UpgradeCallback extends ResultCallback {
	/**
	 * 升级进度回调<br>
	 * @param percent 已升级百分比<br>
	 */
	public void onUpgrade(int percent);
}
