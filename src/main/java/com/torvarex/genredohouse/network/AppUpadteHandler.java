package com.torvarex.genredohouse.network;

public interface AppUpadteHandler {
	/**
	 * 检测更新版本返回
	 * @param hasNewVersion 是否有新版本
	 * @param newVersion 新版本值
	 * @param downloadUrl 下载地址
	 */
	void checkUpdate(boolean hasNewVersion, String newVersion, String downloadUrl);
}
