/*
 * Sends one message through a newly started messenger and reports at most one outcome. A reply
 * goes to the complete listener, or the timeout listener fires if none arrives before the timeout.
 * send builds and starts the messenger, sends the message, then starts a sleeping thread. The
 * reply handler and that thread race on isCallbacked under the request's lock, and whichever wins
 * stops the messenger. Call the setters before send, because send and the later callbacks read
 * those fields.
 */
package com.syvonia.net.request;

import com.syvonia.net.biz.MessageHandler;
import com.syvonia.net.biz.Messenger;
import com.syvonia.net.biz.UDPMessagerClient;
import com.syvonia.net.biz.msg.BasicMessage;
import com.syvonia.net.log.Log;

import java.net.SocketAddress;

public class ClientRequestImpl implements ClientRequest {
	
	private long clientId = 0;
	private BasicMessage basicMessage;
	private RequestCompleteListener requestCompleteListener;
	private RequestTimeoutListener requestTimeoutListener;
	private Messenger messenger;
	/**
	 * Milliseconds, as passed to Thread.sleep, so 30 * 1000 waits 30 seconds.
	 */
	private long timeout = 30 * 1000;//响应包接收的超时时间
	/**
	 * Set, under the request's lock, by the reply handler or the timeout check, whichever comes
	 * first. The other one then skips its callback.
	 */
	private boolean isCallbacked = false;

	@Override
	public void setData(BasicMessage dat) {
		basicMessage = dat;
	}

	@Override
	public void setOnRequestCompleteListener(
			RequestCompleteListener requestCompleteListener) {
		this.requestCompleteListener = requestCompleteListener;
	}

	@Override
	public void send(SocketAddress addr) {
		// Each send replaces the messenger field with a newly started messenger that carries its
		// own reply handler.
		initRequest();
		if(messenger != null){
			Log.d("biz", "发送业务包开始!");
			messenger.sendMessage(clientId, basicMessage, addr);
			// The timeout clock starts only after sendMessage returns.
			Thread thread = new Thread(new Sleeper());
			thread.start();
		}
	}
	
	public void initRequest(){
		messenger = new UDPMessagerClient();
		messenger.setMessageHandler(new MessageHandler() {
			
			@Override
			public BasicMessage handleMessage(BasicMessage bm, long clientId,
					SocketAddress addr) {
				// The check and the set happen together under the lock, so the timeout path cannot
				// also run. The listener is called after the lock is released.
				synchronized (ClientRequestImpl.this) {
					if(isCallbacked)
						return null;
					isCallbacked = true;
				}
				if(requestCompleteListener!=null)
					requestCompleteListener.requestComplete(bm);
				// Stopping here ends the request after the first reply, and any later reply is
				// dropped by the flag.
				messenger.stopMessenger();
				return null;
			}
		});
		messenger.startMessenger();
	}
	
	/**
	 * Runs on its own thread, sleeps for timeout, then takes the timeout path unless a reply has
	 * already won.
	 */
	public class Sleeper implements Runnable{
		public void run() {
			try {
				Thread.sleep(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// An interrupted sleep is only printed, and the timeout path still runs at once.
			runCallback();
		}
		
		public void runCallback(){
			synchronized (ClientRequestImpl.this) {
				if(isCallbacked)
					return;
				isCallbacked = true;
			}
			// The reply handler is detached before the timeout listener is called.
			messenger.setMessageHandler(null);
			if(requestTimeoutListener != null){
				requestTimeoutListener.requestTimeout();
			}
			messenger.stopMessenger();
		}
	}

	@Override
	public void setOnRequestTimeoutListener(
			RequestTimeoutListener requestTimeoutListener) {
		this.requestTimeoutListener = requestTimeoutListener;
	}

	@Override
	public void setTimeout(long timeout) {
		// The sleeper reads this when its thread begins, so set it before send.
		this.timeout = timeout;
	}

	@Override
	public void setClientId(long clientId) {
		this.clientId = clientId;
	}

}
