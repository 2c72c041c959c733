/*
 * Converts a list of JsonData type/value string pairs to and from a length-prefixed layout: a
 * 4-byte UInt32 total that counts itself, then per pair a 4-byte type length, type bytes, a 4-byte
 * value length and value bytes. toBytes rewrites the total after joining each entry; fromBytes
 * reads entries until the running length reaches it.
 */
package com.syvonia.net.biz.msg.impl;

import com.syvonia.net.biz.msg.BasicMessage;
import com.syvonia.net.biz.msg.data.JsonData;
import com.syvonia.net.biz.pack.datatype.UInt32;
import com.syvonia.net.common.PredefineConstant;
import com.syvonia.net.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class JsonMessage implements BasicMessage {
	private List<JsonData> jsonDataList;
	
	public JsonMessage(byte[] bytes) {
		fromBytes(bytes);
	}
	
	public JsonMessage(List<JsonData> jsonDataList) {
		this.jsonDataList = jsonDataList;
	}
	
	public JsonMessage() {
		
	}

	@Override
	public byte[] toBytes() {
		// An empty or null list encodes to null rather than a bare header.
		if(jsonDataList == null || jsonDataList.size() == 0) return null;
		// Placeholder header, overwritten with the running total after every entry.
		byte[] bytes = new byte[4];
		for(int i = 0;i < jsonDataList.size();i++) {
			JsonData jd = jsonDataList.get(i);
			String type = jd.getType();
			int typeLength = type.getBytes().length;
			String value = jd.getValue();
			int valueLength = value.getBytes().length;
			// Lengths count String.getBytes() bytes in the platform default charset, which
			// fromBytes also uses; type "ab" with value "xyz" gives 4+2+4+3 = 13 bytes.
			byte[] jsonBytes = new byte[4 + typeLength + 4 + valueLength];
			
			ByteBuffer bf = ByteBuffer.wrap(jsonBytes);
			UInt32 tLength = new UInt32(typeLength);
			UInt32 vLength = new UInt32(valueLength);
			bf.put(tLength.getBytes());
			bf.put(type.getBytes());
			bf.put(vLength.getBytes());
			bf.put(value.getBytes());
			byte[] res = bf.array();
			bytes = ByteArray.joinTwoArray(bytes, res);
			// For that single entry the header becomes 4 + 13 = 17.
			UInt32 u32 = new UInt32(bytes.length);
			updateTotalLength(bytes, u32.getBytes());
		}
		
		return bytes;
	}

	private void updateTotalLength(byte[] source, byte[] totalLength) {
		source[0] = totalLength[0];
		source[1] = totalLength[1];
		source[2] = totalLength[2];
		source[3] = totalLength[3];
	}
	
	public List<JsonData> getJsonDataList() {
		return jsonDataList;
	}

	public void setJsonDataList(List<JsonData> jsonDataList) {
		this.jsonDataList = jsonDataList;
	}

	@Override
	public void fromBytes(byte[] bytes) {
		ByteArrayInputStream bai = new ByteArrayInputStream(bytes);
		byte[] totalLengthBytes = new byte[4];
		try {
			bai.read(totalLengthBytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
		long totalLength = new UInt32(totalLengthBytes).getLong();
		// Starts at 4 because the total includes the header's own four bytes.
		long currentLength = 4;
		List<JsonData> jsonList = new ArrayList<>();
		
		// A 17-byte total ends the loop after one 13-byte entry; a total of 4 or less gives an
		// empty list.
		while(currentLength < totalLength) {
			byte[] typeLengthBytes = new byte[4];
			try {
				bai.read(typeLengthBytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
			long typeLength = new UInt32(typeLengthBytes).getLong();
			
			byte[] typeBytes = new byte[(int)typeLength];
			try {
				bai.read(typeBytes);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			byte[] valueLengthBytes = new byte[4];
			try {
				bai.read(valueLengthBytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
			long valueLength = new UInt32(valueLengthBytes).getLong();

			byte[] valueBytes = new byte[(int)valueLength];
			try {
				bai.read(valueBytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			String type = new String(typeBytes);
			String value = new String(valueBytes);
			JsonData jd = new JsonData(type, value);
			jsonList.add(jd);
			
			currentLength = currentLength + 4L + typeLength + 4L + valueLength;
		}
		// Replaces any earlier list, which is how the byte-array constructor fills the object.
		setJsonDataList(jsonList);
	}

	@Override
	public byte getMessageType() {
		return PredefineConstant.data_type.JSON;
	}

}
