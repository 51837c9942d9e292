package com.torvarex.genredohouse.network;

public abstract class ImageUploadHandler {
	/**
	 * 上传进度
	 * @param objKey
	 * @param bytes
	 * @param totalBytes
	 */
	public abstract void onUploadProgress(final String objKey, int bytes, int totalBytes);
	/**
	 * 上传成功
	 * @param objName 源文件名
	 * @param url 网络绝对路径
	 */
	public abstract void onUploadSuccess(String objName, String url);
	/**
	 * 上传失败
	 * @param objName 源文件名
	 * @param errorCode 错误代码
	 */
	public abstract void onUploadFailure(String objName, int errorCode, String errorInfo);
}
