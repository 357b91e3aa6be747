/*
 * Pairs one outgoing request with its replies. addResponse puts decoded Responses on a bounded
 * queue, getResponse(timeout) takes them, and finished marks the exchange done. The deprecated
 * methods are an older handoff in which one thread waits on a lock for up to PENDING_TIMEOUT ms
 * and another stores a response and notifies it.
 */
package net.rallerel.ihome.plugins.shangji;

import android.util.Log;

import net.rallerel.ihome.plugins.SmartDevice;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Handle {
	private Object locker = new Object();
	private boolean isPending;
	private Packet request;
	private Response response;
	private boolean finished;
	/**
	 * Holds at most 10 replies. addResponse uses offer, so a reply arriving while the queue is
	 * full is dropped without an error.
	 */
	private ArrayBlockingQueue<Response> queue = new ArrayBlockingQueue<Response>(10);
	@Deprecated
	public void pending() {
		synchronized (locker) {
			isPending = true;
			try {
				locker.wait(SmartDevice.PENDING_TIMEOUT);
			} catch (InterruptedException e) {
				Log.e("iHomeClient", Log.getStackTraceString(e), e);
			}
		}
	}
	@Deprecated
	public void response(Response response) {
		setResponse(response);
		response();
	}
	@Deprecated
	public void response() {
		// Checks isPending before locking, so no notify is sent unless pending() has set the flag.
		if(isPending) {
			synchronized (locker) {
				locker.notify();
				isPending = false;
			}
		}
	}
	
	/**
	 * @return the request
	 */
	public Packet getRequest() {
		return request;
	}
	/**
	 * @param request the request to set
	 */
	public void setRequest(Packet request) {
		this.request = request;
	}
	/**
	 * @return the response
	 */
	public Response getResponse() {
		return response;
	}
	/**
	 * @param response the response to set
	 */
	public void setResponse(Response response) {
		this.response = response;
	}
	/**
	 * @return the finished
	 */
	public boolean isFinished() {
		return finished;
	}
	/**
	 * @param finished the finished to set
	 */
	public void setFinished(boolean finished) {
		this.finished = finished;
	}
	
	public void addResponse(Response response) {
		queue.offer(response);
	}
	
	/**
	 * Blocks up to timeout ms and returns null if nothing arrived. An interrupt throws instead.
	 */
	public Response getResponse(int timeout) throws InterruptedException {
		return queue.poll(timeout, TimeUnit.MILLISECONDS);
	}
	
}
