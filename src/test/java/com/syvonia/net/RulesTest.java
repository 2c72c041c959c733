/*
 * Checks the pieces below the messengers directly, without sockets: reassembly of numbered
 * packets, the 33-byte header round trip, choosing a message class from a type byte, long-to-bytes
 * conversion in two utility classes, and the debug switch of Log. Each test builds its input by
 * hand and compares exact values, so a change to any byte layout shows up here.
 */
package com.syvonia.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvonia.net.biz.msg.BasicMessage;
import com.syvonia.net.biz.msg.MessageFactory;
import com.syvonia.net.biz.msg.data.JsonData;
import com.syvonia.net.biz.msg.data.MediaData;
import com.syvonia.net.biz.msg.impl.JsonMessage;
import com.syvonia.net.biz.msg.impl.MediaMessage;
import com.syvonia.net.biz.msg.impl.SerializableMessage;
import com.syvonia.net.biz.pack.PackBytesArray;
import com.syvonia.net.biz.pack.header.PackageHeader;
import com.syvonia.net.log.Log;
import com.syvonia.net.util.DataNumberGenerator;
import com.syvonia.net.util.DataType64BitUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the jobs rest on: packet reassembly, header layout, message decoding, 64-bit
 * conversion and debug printing.
 */
public class RulesTest {

	@Test
	public void packBytesArrayCompletesOnlyWithEveryPacketInOrder() {
		PackBytesArray array = new PackBytesArray(1, 2, 3);
		// Packets arrive out of order, with numbers 3 and -1 outside the joined parts 0 to 2; the
		// result holding no 9 proves those two are ignored, and until number 1 arrives the array
		// is incomplete and gives null.
		array.addPackage(2, new byte[] {5});
		array.addPackage(3, new byte[] {9});
		array.addPackage(-1, new byte[] {9});
		array.addPackage(0, new byte[] {1, 2});
		assertFalse(array.isCompletion());
		assertNull(array.getCompletionBytes());

		array.addPackage(1, new byte[] {3, 4});
		assertTrue(array.isCompletion());
		// Parts join by package number, not arrival order: {1,2} then {3,4} then {5}.
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, array.getCompletionBytes());
	}

	@Test
	public void packageHeaderFieldsSurviveBytesAndBack() {
		long dataNumber = DataNumberGenerator.makeSerialNumber();
		// A negative client id and a checksum above Integer.MAX_VALUE check that no field loses
		// its sign or high bits on the way through the bytes.
		PackageHeader header = new PackageHeader(-5, (byte) 2, dataNumber, 3, 4, 0xFFFFFFFEL, 4063);

		PackageHeader back = PackageHeader.fromBytes(header.getBytes());

		assertEquals(33, header.getBytes().length);
		assertEquals(-5, back.getClientId());
		assertEquals(2, back.getPackageType());
		assertEquals(dataNumber, back.getDataNumber());
		assertEquals(3, back.getPackageNumber());
		assertEquals(4, back.getTotalPackageCount());
		assertEquals(0xFFFFFFFEL, back.getChecksum());
		assertEquals(4063, back.getPackageBodyLength());
	}

	@Test
	public void messageFactoryPicksTheClassByTypeByte() {
		// Type byte 0 decodes as JSON, 1 as media and 2 as a serialized object; the Long 12 passes
		// the java.lang filter.
		BasicMessage json = MessageFactory.fromBytes(
				new JsonMessage(Arrays.asList(new JsonData("k", "v"))).toBytes(), (byte) 0);
		BasicMessage media = MessageFactory.fromBytes(
				new MediaMessage(Arrays.asList(new MediaData("t", "d", new byte[] {7}))).toBytes(), (byte) 1);
		BasicMessage serial = MessageFactory.fromBytes(new SerializableMessage("c", 12L).toBytes(), (byte) 2);

		assertEquals("v", ((JsonMessage) json).getJsonDataList().get(0).getValue());
		assertArrayEquals(new byte[] {7}, ((MediaMessage) media).getMediaDataList().get(0).getData());
		assertEquals(12L, ((SerializableMessage) serial).getSerializable());
		// An unknown type byte such as 9 yields null, not an exception.
		assertNull(MessageFactory.fromBytes(new byte[] {0, 0, 0, 4}, (byte) 9));
	}

	@Test
	public void longsSurviveEightBytesAndOtherLengthsAreRefused() {
		// Zero, -1, both extremes and a mixed byte pattern test sign and byte order in both
		// converters.
		long[] values = {0, -1, Long.MIN_VALUE, Long.MAX_VALUE, 0x0123456789ABCDEFL};
		for (long v : values) {
			assertEquals(v, DataType64BitUtil.getLongFromBytes(DataType64BitUtil.getBytesFromLong(v)));
			assertEquals(v, DataNumberGenerator.getLongFromBytes(DataNumberGenerator.getBytesFromLong(v)));
		}
		try {
			// Only exactly eight bytes are accepted: seven and nine both raise
			// NumberFormatException.
			DataType64BitUtil.getLongFromBytes(new byte[7]);
			fail();
		} catch (NumberFormatException expected) {
		}
		try {
			DataNumberGenerator.getLongFromBytes(new byte[9]);
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void logPrintsOnlyWhileDebugIsOpen() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// System.out is swapped for a capture stream and restored in finally, and debug is closed
		// again there so later tests print nothing.
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try {
			Log.d("tag", "hidden");
			Log.setDebugOpen(true);
			Log.d("tag", "shown");
		} finally {
			Log.setDebugOpen(false);
			System.setOut(out);
		}
		// Other tests' threads may print while debug is open, so only this tag's lines are read.
		String text = captured.toString("UTF-8");
		// Log.d writes the tag, the separator "——" and the message on one line.
		assertTrue(text.contains("tag——shown" + System.lineSeparator()));
		assertFalse(text.contains("hidden"));
	}
}
