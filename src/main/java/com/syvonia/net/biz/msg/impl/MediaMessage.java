/*
 * Converts a list of MediaData entries to and from a length-prefixed layout: a 4-byte UInt32 total
 * that counts itself, then per entry a media type string, a description string and raw data bytes,
 * each preceded by a 4-byte length. toBytes rewrites the total after joining each entry; fromBytes
 * reads entries until the running length reaches the total and stores them as the list.
 */
package com.syvonia.net.biz.msg.impl;

import com.syvonia.net.biz.msg.BasicMessage;
import com.syvonia.net.biz.msg.data.MediaData;
import com.syvonia.net.biz.pack.datatype.UInt32;
import com.syvonia.net.common.PredefineConstant;
import com.syvonia.net.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MediaMessage implements BasicMessage {
	private List<MediaData> mediaDataList;
	
	public MediaMessage(byte[] bytes) {
		this.fromBytes(bytes);
	}
	
	public MediaMessage() {
		
	}

	public MediaMessage(List<MediaData> mediaDataList) {
		this.mediaDataList = mediaDataList;
	}

	@Override
	public byte[] toBytes() {
		// An empty or null list encodes to null rather than a bare header.
		if(mediaDataList == null || mediaDataList.size() == 0) return null;
		// Placeholder header, overwritten with the running total after every entry.
		byte[] bytes = new byte[4];
		
		for(int i = 0;i < mediaDataList.size();i++) {
			MediaData md = mediaDataList.get(i);
			String type = md.getMediaType();
			int typeLength = type.getBytes().length;
			String describe = md.getDescribe();
			int describeLength = describe.getBytes().length;
			byte[] value = md.getData();
			int valueLength = value.length;
			// Type "img", an empty description and 5 data bytes give 4+3+4+0+4+5 = 20 bytes; the
			// strings are measured in the platform default charset, the data as is.
			byte[] mediaBytes = new byte[4 + typeLength + 4 + describeLength + 4 + valueLength];
			
			ByteBuffer bf = ByteBuffer.wrap(mediaBytes);
			UInt32 tLength = new UInt32(typeLength);
			UInt32 dLength = new UInt32(describeLength);
			UInt32 vLength = new UInt32(valueLength);
			bf.put(tLength.getBytes());
			bf.put(type.getBytes());
			bf.put(dLength.getBytes());
			bf.put(describe.getBytes());
			bf.put(vLength.getBytes());
			bf.put(value);
			
			byte[] res = bf.array();
			bytes = ByteArray.joinTwoArray(bytes, res);
			
			// For that single entry the total becomes 4 + 20 = 24.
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
	
	public List<MediaData> getMediaDataList() {
		return mediaDataList;
	}

	public void setMediaDataList(List<MediaData> mediaDataList) {
		this.mediaDataList = mediaDataList;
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
		List<MediaData> mediaList = new ArrayList<>();
		
		// A total of 24 ends the loop after the 20-byte example entry; a total of 4 or less gives
		// an empty list.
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
			
			byte[] describeLengthBytes = new byte[4];
			try {
				bai.read(describeLengthBytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
			long describeLength = new UInt32(describeLengthBytes).getLong();
			
			byte[] describeBytes = new byte[(int)describeLength];
			try {
				bai.read(describeBytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			byte[] valueLengthBytes = new byte[4];
			try {
				bai.read(valueLengthBytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
			long valueLength = new UInt32(valueLengthBytes).getLong();

			// The data field is kept as raw bytes; only type and description become strings.
			byte[] valueBytes = new byte[(int)valueLength];
			try {
				bai.read(valueBytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			String type = new String(typeBytes);
			String describe = new String(describeBytes);
			MediaData mediaData = new MediaData(type, describe, valueBytes);
			mediaList.add(mediaData);
			
			// The three 4L terms are the three length prefixes; this sum must match what toBytes
			// writes for the loop to stop at the total.
			currentLength = currentLength + 4L + typeLength + 4L + describeLength + 4L + valueLength;
		}
		// Replaces any earlier list, which is how the byte-array constructor fills the object.
		setMediaDataList(mediaList);
	}

	@Override
	public byte getMessageType() {
		return PredefineConstant.data_type.MEDIA;
	}

	
}
