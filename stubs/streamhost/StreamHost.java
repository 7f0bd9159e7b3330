package com.mivorio.alkitab.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the remote track host and a SHOUTcast (v1) server, which can't be had here. On
 * 127.0.0.1 it serves /tracks/NAME (the audio files of a folder, found by file name), /live (an
 * endless audio/mpeg stream made of one track's bytes, sent at the declared bitrate), /7.html (the
 * SHOUTcast status line, its figures counted from its own /live connections) and /feed.xml (an
 * RSS 2.0 podcast feed of the tracks).
 *
 * Run: java stubs/streamhost/StreamHost.java [port] [folder] (defaults 8765 and stubs/streamhost/tracks).
 */
public final class StreamHost {

	public static final int DEFAULT_PORT = 8765;
	/** Listeners /live takes at once; further ones are refused, as a full server does. */
	public static final int MAX_LISTENERS = 32;
	/** The bitrate /live declares, in kbit/s, and is throttled to. */
	public static final int BITRATE = 128;

	private final Map<String, File> tracks = new TreeMap<String, File>();
	private final HttpServer server;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private final Set<InetAddress> clients = new HashSet<InetAddress>();
	private int listeners;
	private int peakListeners;

	public StreamHost(File folder, int port) throws IOException {
		collect(folder);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(threads);
		server.createContext("/tracks/", this::track);
		server.createContext("/live", this::live);
		server.createContext("/7.html", this::status);
		server.createContext("/feed.xml", this::feed);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		threads.shutdownNow();
	}

	/** Name of the track /live sends: the first .mp3 by name. */
	public String getSong() {
		for (String name : tracks.keySet()) {
			if (name.endsWith(".mp3")) {
				return name;
			}
		}
		return "";
	}

	private void collect(File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				collect(file);
			} else if (!type(file.getName()).equals("application/octet-stream")) {
				tracks.put(file.getName(), file);
			}
		}
	}

	private static String type(String name) {
		if (name.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (name.endsWith(".wav")) {
			return "audio/wav";
		} else if (name.endsWith(".ogg")) {
			return "audio/ogg";
		}
		return "application/octet-stream";
	}

	private void track(HttpExchange exchange) throws IOException {
		File file = tracks.get(exchange.getRequestURI().getPath().substring("/tracks/".length()));
		if (file == null) {
			send(exchange, 404, "text/plain", "no such track");
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type(file.getName()));
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	private void live(HttpExchange exchange) throws IOException {
		String song = getSong();
		if (song.isEmpty()) {
			send(exchange, 404, "text/plain", "nothing to send");
			return;
		}
		synchronized (this) {
			if (listeners >= MAX_LISTENERS) {
				send(exchange, 503, "text/plain", "server full");
				return;
			}
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			clients.add(exchange.getRemoteAddress().getAddress());
		}
		try (OutputStream out = exchange.getResponseBody()) {
			byte[] bytes = Files.readAllBytes(tracks.get(song).toPath());
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			exchange.sendResponseHeaders(200, 0);
			// A tenth of a second's worth of bytes every tenth of a second.
			int chunk = BITRATE * 1000 / 8 / 10;
			for (int at = 0; ; at = (at + chunk) % bytes.length) {
				out.write(bytes, at, Math.min(chunk, bytes.length - at));
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// The listener left, or the host is stopping.
		} finally {
			synchronized (this) {
				listeners--;
			}
		}
	}

	private void status(HttpExchange exchange) throws IOException {
		String line;
		synchronized (this) {
			String song = getSong();
			line = listeners + "," + (song.isEmpty() ? 0 : 1) + "," + peakListeners + "," + MAX_LISTENERS
				+ "," + clients.size() + "," + BITRATE + "," + song;
		}
		send(exchange, 200, "text/html",
			"<html><body>" + line + "</body></html>");
	}

	private void feed(HttpExchange exchange) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rss version=\"2.0\"><channel><title>Stream host</title>"
			+ "<link>http://localhost:" + getPort() + "/</link><description>Tracks of the stream host</description>\n");
		for (File file : tracks.values()) {
			String name = escape(file.getName());
			xml.append("<item><title>").append(name.replaceFirst("\\.[^.]*$", ""))
				.append("</title><description>").append(name).append(", ").append(file.length())
				.append(" bytes</description><enclosure url=\"http://localhost:").append(getPort())
				.append("/tracks/").append(name.replace(" ", "%20")).append("\" length=\"").append(file.length())
				.append("\" type=\"").append(type(file.getName())).append("\"/></item>\n");
		}
		send(exchange, 200, "application/rss+xml", xml.append("</channel></rss>\n").toString());
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File folder = new File(args.length > 1 ? args[1] : "stubs/streamhost/tracks");
		StreamHost host = new StreamHost(folder, port);
		System.out.println("Stream host on http://localhost:" + host.getPort() + "/ with "
			+ host.tracks.size() + " tracks: /tracks/NAME /live /7.html /feed.xml");
	}
}
