/*
 * Exercises the messenger library over loopback UDP. Each test binds its own free port and starts
 * servers or clients through helpers that record them. It then drives them either with
 * ClientRequest round trips or with a raw DatagramSocket that sends hand-made packets and reads
 * the acknowledgement headers that come back. The messengers list is the only state the helpers
 * share, and the @After method walks it to stop everything a test started. Replies and handler
 * calls cross threads through futures, latches and blocking queues with bounded waits, so a broken
 * path fails by timeout instead of hanging.
 */
package com.syvonia.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvonia.net.biz.MessageHandler;
import com.syvonia.net.biz.Messenger;
import com.syvonia.net.biz.UDPMessagerClient;
import com.syvonia.net.biz.UDPMessagerServer;
import com.syvonia.net.biz.msg.BasicMessage;
import com.syvonia.net.biz.msg.data.JsonData;
import com.syvonia.net.biz.msg.data.MediaData;
import com.syvonia.net.biz.msg.impl.JsonMessage;
import com.syvonia.net.biz.msg.impl.MediaMessage;
import com.syvonia.net.biz.msg.impl.SerializableMessage;
import com.syvonia.net.biz.pack.Pack;
import com.syvonia.net.biz.pack.header.PackageHeader;
import com.syvonia.net.request.ClientRequest;
import com.syvonia.net.request.ClientRequestImpl;
import com.syvonia.net.udp.UDPPacketClient;
import com.syvonia.net.udp.UDPPacketServer;

import java.io.Serializable;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs end to end on loopback: requests, messengers, message kinds, raw transport, and the
 * rules a running server keeps.
 */
public class MessengerTest {

	/**
	 * Returns the received message unchanged, so the reply carries the request's own content back
	 * to the sender.
	 */
	private static final MessageHandler ECHO = (message, clientId, addr) -> message;

	/**
	 * Each messenger a test starts is added here, so stopMessengers frees its port even when the
	 * test fails.
	 */
	private final List<Messenger> messengers = new ArrayList<>();

	@After
	public void stopMessengers() {
		for (Messenger m : messengers) {
			m.stopMessenger();
		}
	}

	/**
	 * Lets the system choose an ephemeral UDP port, then closes the socket so the test can bind
	 * that port number itself.
	 */
	private static int freePort() throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			return s.getLocalPort();
		}
	}

	private UDPMessagerServer startServer(int port, MessageHandler handler) throws Exception {
		UDPMessagerServer server = new UDPMessagerServer(port);
		server.setMessageHandler(handler);
		server.startMessenger();
		messengers.add(server);
		return server;
	}

	private static JsonMessage json(String... values) {
		List<JsonData> items = new ArrayList<>();
		for (String v : values) {
			items.add(new JsonData("word", v));
		}
		return new JsonMessage(items);
	}

	/**
	 * Assumes a JsonMessage and returns its values in list order, so json("one", "two") gives
	 * [one, two].
	 */
	private static List<String> values(BasicMessage message) {
		List<String> result = new ArrayList<>();
		for (JsonData jd : ((JsonMessage) message).getJsonDataList()) {
			result.add(jd.getValue());
		}
		return result;
	}

	/** The data numbers of the acknowledgements that reach the socket within the given time. */
	private static List<Long> acks(DatagramSocket raw, long millis) throws Exception {
		List<Long> acks = new ArrayList<>();
		long end = System.currentTimeMillis() + millis;
		try {
			// Each round shrinks the socket timeout to the time left, so the call lasts about
			// millis however many packets arrive; the final SocketTimeoutException is the normal
			// way out of the loop.
			for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
				raw.setSoTimeout((int) left);
				DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
				raw.receive(p);
				// Only the first 33 bytes, the header length checked in RulesTest, are decoded; a
				// packet whose header type is -1 counts as an acknowledgement, and its data number
				// is kept.
				PackageHeader header = PackageHeader.fromBytes(Arrays.copyOf(p.getData(), 33));
				if (header.getPackageType() == -1) {
					acks.add(header.getDataNumber());
				}
			}
		} catch (SocketTimeoutException over) {
		}
		return acks;
	}

	/** A copy of the first packet of a message, with its last byte changed. */
	private static byte[] corrupt(byte[] packet) {
		byte[] copy = packet.clone();
		// Only the last byte changes, so the header still parses while the content differs; the
		// tests expect such a packet to get no acknowledgement.
		copy[copy.length - 1]++;
		return copy;
	}

	/** Sends one request and waits for its reply; a timeout fails with TimeoutException. */
	private static BasicMessage request(int port, long clientId, BasicMessage message) throws Exception {
		// The reply or a TimeoutException arrives through the listeners; the 10 second bound on
		// get exceeds the 5000 ms request timeout, so a lost reply normally surfaces as that
		// TimeoutException wrapped in an ExecutionException.
		CompletableFuture<BasicMessage> reply = new CompletableFuture<>();
		ClientRequest request = new ClientRequestImpl();
		request.setClientId(clientId);
		request.setData(message);
		request.setTimeout(5000);
		request.setOnRequestCompleteListener(reply::complete);
		request.setOnRequestTimeoutListener(() -> reply.completeExceptionally(new TimeoutException()));
		request.send(new InetSocketAddress("127.0.0.1", port));
		return reply.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void requestGetsTheHandlersAnswer() throws Exception {
		int port = freePort();
		CompletableFuture<Long> seenClient = new CompletableFuture<>();
		CompletableFuture<List<String>> seenValues = new CompletableFuture<>();
		startServer(port, (message, clientId, addr) -> {
			seenClient.complete(clientId);
			seenValues.complete(values(message));
			return json("answer");
		});

		// Client id 42 and both values must reach the handler as sent, and the handler's own
		// answer, not the request, must come back.
		BasicMessage reply = request(port, 42, json("one", "two"));

		assertEquals(Long.valueOf(42), seenClient.get(1, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("one", "two"), seenValues.get(1, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("answer"), values(reply));
	}

	@Test
	public void requestToASilentPortTimesOut() throws Exception {
		CountDownLatch timedOut = new CountDownLatch(1);
		AtomicBoolean completed = new AtomicBoolean();
		ClientRequest request = new ClientRequestImpl();
		request.setClientId(1);
		request.setData(json("nobody"));
		// With 300 ms and a port nothing binds, the timeout listener must fire while the complete
		// listener stays silent.
		request.setTimeout(300);
		request.setOnRequestCompleteListener(reply -> completed.set(true));
		request.setOnRequestTimeoutListener(timedOut::countDown);
		request.send(new InetSocketAddress("127.0.0.1", freePort()));

		assertTrue(timedOut.await(5, TimeUnit.SECONDS));
		assertFalse(completed.get());

		try (DatagramSocket silent = new DatagramSocket()) {
			ClientRequest unheard = new ClientRequestImpl();
			unheard.setData(json("nobody"));
			unheard.setTimeout(300);
			unheard.send(new InetSocketAddress("127.0.0.1", silent.getLocalPort()));
			// The sleep outlasts the 300 ms timeout, and the drain loop empties whatever was
			// resent before it. A further 600 ms of silence is then required: the
			// SocketTimeoutException is the pass, while any packet that reaches fail means
			// resending went on after the timeout.
			Thread.sleep(800);
			while (true) {
				try {
					silent.setSoTimeout(50);
					silent.receive(new DatagramPacket(new byte[4096], 4096));
				} catch (SocketTimeoutException drained) {
					break;
				}
			}
			silent.setSoTimeout(600);
			silent.receive(new DatagramPacket(new byte[4096], 4096));
			fail("resent after the timeout");
		} catch (SocketTimeoutException stopped) {
		}
	}

	@Test
	public void clientMessengerReceivesBothAnswers() throws Exception {
		int port = freePort();
		startServer(port, ECHO);
		BlockingQueue<String> answers = new LinkedBlockingQueue<>();
		UDPMessagerClient client = new UDPMessagerClient();
		client.setMessageHandler((message, clientId, addr) -> {
			answers.addAll(values(message));
			return null;
		});
		client.startMessenger();
		messengers.add(client);

		SocketAddress server = new InetSocketAddress("127.0.0.1", port);
		client.sendMessage(5, json("first"), server);
		client.sendMessage(5, json("second"), server);

		// A set is compared because the two replies may arrive in either order.
		HashSet<String> received = new HashSet<>();
		received.add(answers.poll(5, TimeUnit.SECONDS));
		received.add(answers.poll(5, TimeUnit.SECONDS));
		assertEquals(new HashSet<>(Arrays.asList("first", "second")), received);

		try (DatagramSocket raw = new DatagramSocket()) {
			// The packet this send delivers reveals the client messenger's own address, which the
			// raw socket then targets with packets that pose as an incoming message.
			client.sendMessage(5, json("to raw"), new InetSocketAddress("127.0.0.1", raw.getLocalPort()));
			DatagramPacket first = new DatagramPacket(new byte[4096], 4096);
			raw.setSoTimeout(5000);
			raw.receive(first);
			// Data number 300 marks this message, so the single acknowledgement expected after the
			// intact copy must carry 300, while the corrupted copy sent first gets none.
			byte[] packet = Pack.makePackages(5, 300, json("third"))[0];
			byte[] bad = corrupt(packet);
			raw.send(new DatagramPacket(bad, bad.length, first.getSocketAddress()));
			assertEquals(Arrays.asList(), acks(raw, 500));
			raw.send(new DatagramPacket(packet, packet.length, first.getSocketAddress()));
			assertEquals(Arrays.asList(300L), acks(raw, 500));
		}
		// The intact packet holds the whole small message, so the client's handler receives its
		// value.
		assertEquals("third", answers.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void largeMessageGoesInSeveralPacketsAndComesBackWhole() throws Exception {
		int port = freePort();
		startServer(port, ECHO);
		// 10000 characters cycling a to z make Pack.makePackages split the message, which the
		// assertion checks before the round trip relies on reassembly.
		char[] chars = new char[10000];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) ('a' + i % 26);
		}
		String big = new String(chars);
		JsonMessage message = json(big);
		assertTrue(Pack.makePackages(1, 1, message).length > 1);

		assertEquals(Arrays.asList(big), values(request(port, 1, message)));
	}

	@Test
	public void requestSentBeforeTheServerStartsIsResent() throws Exception {
		int port = freePort();
		// The server starts about 500 ms after the request is sent, so the first packets reach a
		// closed port and only resends within the 5000 ms request timeout can get the answer.
		Thread late = new Thread(() -> {
			try {
				Thread.sleep(500);
				startServer(port, ECHO);
			} catch (Exception e) {
				return;
			}
		});
		late.start();

		BasicMessage reply = request(port, 1, json("late"));
		late.join();

		assertEquals(Arrays.asList("late"), values(reply));
	}

	@Test
	public void unacknowledgedPacketIsResentThirtyTimes() throws Exception {
		// The silent socket receives but never acknowledges, so every packet it sees is the first
		// send or a resend; reading stops at the first one-second gap.
		try (DatagramSocket silent = new DatagramSocket()) {
			silent.setSoTimeout(1000);
			UDPMessagerClient client = new UDPMessagerClient();
			client.startMessenger();
			messengers.add(client);
			client.sendMessage(1, json("unanswered"), new InetSocketAddress("127.0.0.1", silent.getLocalPort()));

			int received = 0;
			try {
				for (; received < 100; received++) {
					silent.receive(new DatagramPacket(new byte[4096], 4096));
				}
			} catch (SocketTimeoutException end) {
			}
			// 31 packets are the first send plus thirty resends.
			assertEquals(31, received);
		}
	}

	@Test
	public void mediaAndSerializableMessagesComeBackEqual() throws Exception {
		int port = freePort();
		startServer(port, ECHO);
		// The bytes include zero, -1 and both byte extremes, so any sign or range mishandling in
		// the media encoding would show.
		byte[] bytes = {0, 1, -1, 127, -128};
		MediaMessage media = new MediaMessage(Arrays.asList(new MediaData("image/png", "a picture", bytes)));
		// A list of String, Integer and Double uses only java.lang and java.util classes, so
		// SerializableUtil's filter lets it be rebuilt and compared equal.
		ArrayList<Object> object = new ArrayList<>(Arrays.asList("text", 7, 2.5));

		MediaData back = ((MediaMessage) request(port, 1, media)).getMediaDataList().get(0);
		SerializableMessage serial = (SerializableMessage) request(port, 1, new SerializableMessage("save", object));
		// Note's class lies outside the prefixes SerializableUtil admits, so decoding yields a
		// null object while the exchange itself still completes.
		SerializableMessage other = (SerializableMessage) request(port, 1, new SerializableMessage("save", new Note()));

		assertEquals("image/png", back.getMediaType());
		assertEquals("a picture", back.getDescribe());
		assertArrayEquals(bytes, back.getData());
		assertEquals("save", serial.getCmd());
		assertEquals(object, serial.getSerializable());
		assertNull(other.getSerializable());
	}

	/** A class of the caller's own, which the receiving end refuses to rebuild. */
	static class Note implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	@Test
	public void packetServerGetsTheBytesAndTheSendersAddress() throws Exception {
		int port = freePort();
		UDPPacketServer server = new UDPPacketServer(port);
		BlockingQueue<byte[]> atServer = new LinkedBlockingQueue<>();
		// The server answers through itself to the sender address it was handed, so the client
		// receiving "back" shows that address is the client's.
		server.setPacketServiceHandler((data, from) -> {
			atServer.add(data);
			server.sendData("back".getBytes(), from);
		});
		UDPPacketClient client = new UDPPacketClient();
		BlockingQueue<byte[]> atClient = new LinkedBlockingQueue<>();
		client.setPacketServiceHandler((data, from) -> atClient.add(data));
		server.startService();
		client.startService();
		// These two services are not in the messengers list, so they are stopped here.
		try {
			client.sendData(new byte[] {1, 2, 3}, new InetSocketAddress("127.0.0.1", port));

			assertArrayEquals(new byte[] {1, 2, 3}, atServer.poll(5, TimeUnit.SECONDS));
			assertArrayEquals("back".getBytes(), atClient.poll(5, TimeUnit.SECONDS));
		} finally {
			client.stopService();
			server.stopService();
		}
	}

	@Test
	public void serverStoppedAndStartedAgainOnThePortAnswers() throws Exception {
		int port = freePort();
		// Stopping must free the port for the next start; the list is cleared so @After does not
		// stop the first server a second time.
		startServer(port, ECHO).stopMessenger();
		messengers.clear();
		startServer(port, ECHO);
		try {
			// The constructor binds the port, so a second server on the taken port fails there
			// with BindException.
			new UDPMessagerServer(port);
			fail("a second server on the same port");
		} catch (BindException taken) {
		}

		assertEquals(Arrays.asList("again"), values(request(port, 1, json("again"))));
	}

	@Test
	public void serverDropsShortCorruptAndRepeatedPackets() throws Exception {
		int port = freePort();
		BlockingQueue<String> handled = new LinkedBlockingQueue<>();
		startServer(port, (message, clientId, addr) -> {
			handled.addAll(values(message));
			// Every value the server passes to the handler is recorded, letting the last
			// assertions count handler calls.
			return values(message).contains("proper") ? message : null;
		});
		InetSocketAddress server = new InetSocketAddress("127.0.0.1", port);
		try (DatagramSocket raw = new DatagramSocket()) {
			// Ten bytes are fewer than the 33-byte header, so this packet must be dropped without
			// an acknowledgement.
			raw.send(new DatagramPacket(new byte[10], 10, server));
			byte[] intact = Pack.makePackages(1, 100, json("corrupt"))[0];
			byte[] bad = corrupt(intact);
			raw.send(new DatagramPacket(bad, bad.length, server));
			assertEquals(Arrays.asList(), acks(raw, 500));
			raw.send(new DatagramPacket(intact, intact.length, server));
			// The same packet with data number 200 is sent twice. Each copy is acknowledged,
			// giving 100, 200, 200 once sorted, but the handler must see "twice" only once, which
			// the final size of 3 proves.
			byte[] twice = Pack.makePackages(1, 200, json("twice"))[0];
			raw.send(new DatagramPacket(twice, twice.length, server));
			raw.send(new DatagramPacket(twice, twice.length, server));
			List<Long> acks = acks(raw, 500);
			acks.sort(null);
			assertEquals(Arrays.asList(100L, 200L, 200L), acks);

			// A normal request afterwards shows the bad packets left the server answering.
			assertEquals(Arrays.asList("proper"), values(request(port, 1, json("proper"))));
			Thread.sleep(200);
		}
		assertEquals(new HashSet<>(Arrays.asList("corrupt", "twice", "proper")), new HashSet<>(handled));
		assertEquals(3, handled.size());
	}
}
