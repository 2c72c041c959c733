/*
 * Holds one type/value string pair with no setters, the item a JsonMessage carries in its list.
 */
package com.syvonia.net.biz.msg.data;

/**
 * JsonMessage 中的一项：类型与值
 */
public class JsonData {
	private String type;
	private String value;
	
	public JsonData(String type, String value) {
		this.type = type;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
