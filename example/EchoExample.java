/*
 * Runs a UDP messenger server and one client request in the same process to show a round trip. The
 * server's handler rebuilds each incoming JsonMessage with every value upper-cased. The request
 * sends the words from the command line to that server on localhost. A CompletableFuture carries
 * the reply, or null on timeout, from the request's listeners back to main, which prints the
 * values, stops the server and exits with 0 on an answer or 1 on a timeout. The server is started
 * before the request is sent.
 */
import com.syvonia.net.biz.UDPMessagerServer;
import com.syvonia.net.biz.msg.BasicMessage;
import com.syvonia.net.biz.msg.data.JsonData;
import com.syvonia.net.biz.msg.impl.JsonMessage;
import com.syvonia.net.request.ClientRequest;
import com.syvonia.net.request.ClientRequestImpl;
import com.syvonia.net.udp.UDPPacketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Echo example: a server answers a JsonMessage with each value upper-cased.
 * Run after the build: java -cp target/classes example/EchoExample.java [port] [word ...]
 */
public class EchoExample {
	public static void main(String[] args) throws Exception {
		// Without arguments the library's default port and the words hello and world are used;
		// with "9000 a b" the server listens on 9000 and the words are a and b.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : UDPPacketServer.DEFAULT_PORT;
		List<String> words = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : Arrays.asList("hello", "world");

		UDPMessagerServer server = new UDPMessagerServer(port);
		server.setMessageHandler((message, clientId, addr) -> {
			List<JsonData> items = new ArrayList<>();
			// The handler assumes every request is a JsonMessage; each item keeps its type and
			// only its value is upper-cased, so "hello" comes back as "HELLO".
			for (JsonData jd : ((JsonMessage) message).getJsonDataList()) {
				items.add(new JsonData(jd.getType(), jd.getValue().toUpperCase()));
			}
			return new JsonMessage(items);
		});
		server.startMessenger();

		List<JsonData> items = new ArrayList<>();
		for (String word : words) {
			items.add(new JsonData("word", word));
		}
		CompletableFuture<BasicMessage> reply = new CompletableFuture<>();
		ClientRequest request = new ClientRequestImpl();
		request.setClientId(1);
		request.setData(new JsonMessage(items));
		request.setTimeout(5000);
		request.setOnRequestCompleteListener(reply::complete);
		request.setOnRequestTimeoutListener(() -> {
			System.out.println("timeout");
			// Completing with null instead of failing lets reply.get() return, so the exit code
			// below can report the timeout.
			reply.complete(null);
		});
		request.send(new InetSocketAddress("localhost", port));

		// This wait has no bound of its own; the 5000 ms request timeout is what ends it when no
		// reply comes.
		BasicMessage answer = reply.get();
		if (answer != null) {
			for (JsonData jd : ((JsonMessage) answer).getJsonDataList()) {
				System.out.println(jd.getValue());
			}
		}
		server.stopMessenger();
		System.exit(answer != null ? 0 : 1);
	}
}
