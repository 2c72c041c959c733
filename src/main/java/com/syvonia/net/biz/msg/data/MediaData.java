/*
 * Holds one media item: a media-type string, a description and raw bytes, which getData returns as
 * the very array the constructor received, without copying.
 */
package com.syvonia.net.biz.msg.data;

/**
 * MediaMessage 中的一项：媒体类型、描述与数据
 */
public class MediaData {
	private String mediaType;
	private String describe;
	private byte[] data;
	
	public MediaData(String mediaType, String describe, byte[] data) {
		this.mediaType = mediaType;
		this.describe = describe;
		this.data = data;
	}

	public String getMediaType() {
		return mediaType;
	}

	public String getDescribe() {
		return describe;
	}

	public byte[] getData() {
		return data;
	}
}
