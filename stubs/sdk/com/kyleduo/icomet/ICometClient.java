/*
 * Stand-in for the iComet client library (not served by any registry): long-polls
 * host:port/url?cname=&seq=&token= over http, reads the stream one JSON object a line, and hands
 * each to the callbacks; "data" lines go to onDataMsgArrived, "noop" lines keep the stream alive,
 * others go to onErrorMsgArrived. A stream that breaks is connected again, a second later each time,
 * unless onReconnect gives up.
 */
package com.kyleduo.icomet;

import com.google.gson.Gson;
import com.kyleduo.icomet.message.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ICometClient {

	private static ICometClient instance;
	private ICometConf conf;
	private volatile HttpURLConnection connection;
	private volatile boolean stopped;
	private HttpURLConnection read;

	public static synchronized ICometClient getInstance() {
		if (null == instance) {
			instance = new ICometClient();
		}
		return instance;
	}

	public void prepare(ICometConf conf) {
		this.conf = conf;
	}

	/**
	 * Opens the stream on the channel the allocator gives; tells onSuccess or onFail.
	 */
	public void connect() {
		stopped = false;
		HttpURLConnection previous = connection;
		connection = null;
		if (null != previous) {
			previous.disconnect();
		}
		if (open()) {
			conf.iConnCallback.onSuccess();
		}
	}

	private boolean open() {
		Channel channel = conf.channelAllocator.allocate();
		try {
			HttpURLConnection opened = (HttpURLConnection) new URL(conf.host + ":" + conf.port + "/" + conf.url + "?cname="
					+ channel.cname + "&seq=" + channel.seq + "&token=" + channel.token).openConnection();
			opened.setReadTimeout(0);
			if (200 != opened.getResponseCode()) {
				opened.disconnect();
				conf.iConnCallback.onFail("status " + opened.getResponseCode());
				return false;
			}
			connection = opened;
			return true;
		} catch (IOException e) {
			conf.iConnCallback.onFail(e.toString());
			return false;
		}
	}

	/**
	 * Reads the open stream on a thread of its own until it is stopped.
	 */
	public synchronized void comet() {
		final HttpURLConnection reading = connection;
		if (null == reading || reading == read) {
			return;
		}
		read = reading;
		new Thread(new Runnable() {
			@Override
			public void run() {
				read(reading);
			}
		}, "icomet").start();
	}

	private void read(HttpURLConnection reading) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(reading.getInputStream(), "UTF-8"));
			String line;
			while (!stopped && null != (line = in.readLine())) {
				dispatch(line);
			}
		} catch (IOException e) {
		}
		if (stopped || connection != reading) {
			return;
		}
		conf.iConnCallback.onDisconnect();
		for (int times = 1; !stopped && !conf.iConnCallback.onReconnect(times); times++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			if (!stopped && open()) {
				conf.iConnCallback.onReconnectSuccess(times);
				return;
			}
		}
	}

	private void dispatch(String line) {
		Message message;
		try {
			message = new Gson().fromJson(line, Message.class);
		} catch (RuntimeException e) {
			message = null;
		}
		if (null == message || null == message.type) {
			conf.iCometCallback.onMsgFormatError();
			return;
		}
		conf.iCometCallback.onMsgArrived(message);
		if ("data".equals(message.type)) {
			conf.iCometCallback.onDataMsgArrived(message);
		} else if (!"noop".equals(message.type)) {
			conf.iCometCallback.onErrorMsgArrived(message);
		}
	}

	/**
	 * Stops handing on what arrives.
	 */
	public void stopComet() {
		stopped = true;
	}

	/**
	 * Closes the stream.
	 */
	public void stopConnect() {
		stopped = true;
		HttpURLConnection open = connection;
		connection = null;
		if (null != open) {
			open.disconnect();
		}
		if (null != conf) {
			conf.iConnCallback.onStop();
		}
	}
}
