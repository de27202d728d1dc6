/*
 * The replacement server's long-poll channels (GET /sub/stream?cname=<uid>): each open stream gets,
 * one JSON object a line, {"type":"data","cname","seq","content"} for every message published on
 * its channel, and {"type":"noop"} while there is none. A stream ends only when its client goes.
 */
package together.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

class Comet {

	private static final long NOOP_SECONDS = 10;
	private final Map<String, List<BlockingQueue<String>>> channels = new ConcurrentHashMap<String, List<BlockingQueue<String>>>();
	private final AtomicLong seq = new AtomicLong();

	private List<BlockingQueue<String>> streams(String cname) {
		List<BlockingQueue<String>> streams = channels.get(cname);
		if (null == streams) {
			channels.putIfAbsent(cname, new CopyOnWriteArrayList<BlockingQueue<String>>());
			streams = channels.get(cname);
		}
		return streams;
	}

	void publish(String cname, String content) {
		JsonObject line = new JsonObject();
		line.addProperty("type", "data");
		line.addProperty("cname", cname);
		line.addProperty("seq", String.valueOf(seq.incrementAndGet()));
		line.addProperty("content", content);
		for (BlockingQueue<String> stream : streams(cname)) {
			stream.offer(line.toString());
		}
	}

	/**
	 * Serves one stream until its client closes it.
	 */
	void stream(HttpExchange exchange, String cname) throws IOException {
		BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
		streams(cname).add(queue);
		try {
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			while (true) {
				String line = queue.poll(NOOP_SECONDS, TimeUnit.SECONDS);
				out.write(((null == line ? "{\"type\":\"noop\"}" : line) + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException gone) {
		} finally {
			streams(cname).remove(queue);
		}
	}
}
