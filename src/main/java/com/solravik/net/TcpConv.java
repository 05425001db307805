package com.solravik.net;

import com.solravik.message.MessageDealer;

/**
 * The shared request channel of the hotel list. A request runs on its own thread and its reply
 * goes to the dealer, from that thread. Only one request is pending at a time: a new send or a
 * cancel drops the reply of the one before.
 */
public class TcpConv {

	private static TcpConv instance = null;
	private Object pending = null;

	private TcpConv() {
	}

	public static synchronized TcpConv getInstance() {
		if (instance == null)
			instance = new TcpConv();
		return instance;
	}

	/** data and flag are not used. */
	public void send(final String url, String data, final MessageDealer dealer, boolean flag) {
		final Object request = new Object();
		synchronized (this) {
			pending = request;
		}
		new Thread(new Runnable() {
			public void run() {
				String result = NetUtil.getInstance().doGet(url);
				synchronized (TcpConv.this) {
					if (pending != request)
						return;
					pending = null;
				}
				if (result == null) {
					dealer.onError("request failed: " + url);
				} else {
					dealer.parseResult(result);
				}
			}
		}).start();
	}

	/** The pending request's reply, if any, is dropped without a callback. */
	public synchronized void cancel() {
		pending = null;
	}
}
