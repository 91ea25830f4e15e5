package com.mellatix.service;

import com.mellatix.utils.MellatixPropertyHandler;

import java.util.concurrent.LinkedBlockingDeque;

import org.apache.http.client.methods.HttpPost;
import org.apache.log4j.Logger;

/**
 * Drains the shared queue and posts each entry to the collector. It stops after
 * SENDER_STOP_IDLE_ITERATIONS passes, counting busy and idle passes alike, once the queue is empty.
 */
public class CITransactionThread extends Thread {

	HttpPost httpPost = null;
	String MELLATIX_COLLECTOR_URL = null;
	int SENDER_SLEEP_MS,SENDER_STOP_IDLE_ITERATIONS;
	String params = null;
	LinkedBlockingDeque<String> ciTriggerEventQueue = null;
	int nLoopCnt = 0;
	private static Logger LOG = Logger.getLogger("mellatixLogger");
	
	/**
	 * A missing or non-numeric property throws here, so no thread is created.
	 */
	public CITransactionThread(LinkedBlockingDeque<String> ciQueue) throws Throwable {
		MELLATIX_COLLECTOR_URL = MellatixPropertyHandler.getInstance().getValue("MELLATIX_COLLECTOR_URL");
		SENDER_SLEEP_MS = Integer.parseInt(MellatixPropertyHandler.getInstance().getValue("SENDER_SLEEP_MS"));
		SENDER_STOP_IDLE_ITERATIONS = Integer.parseInt(MellatixPropertyHandler.getInstance().getValue("SENDER_STOP_IDLE_ITERATIONS"));
		
		ciTriggerEventQueue = ciQueue;
	}
	
	public void run() {
		
		try {
			LOG.info("Sender is started.");
			
			while(nLoopCnt < SENDER_STOP_IDLE_ITERATIONS || ciTriggerEventQueue.size() > 0) {
				// Monitor HTTP POST Request Queue to send data to Mellatix Collector
				if(ciTriggerEventQueue.size() > 0) {
					for(int i = 0, nQueued = ciTriggerEventQueue.size(); i < nQueued; i++) {
						params = ciTriggerEventQueue.poll();
						
						if(params != null) {
							httpPost = Mellatix_CI.createConnectivity(MELLATIX_COLLECTOR_URL);
							Mellatix_CI.executeHttpRequest(params, httpPost);
						}
					}					
				} else {
					// An interrupt during this sleep ends the thread through the catch below.
					sleep(SENDER_SLEEP_MS);
				}
				
				nLoopCnt++;
			}
			
			LOG.info("Sender is completed.");
			
		} catch (Exception e) {
			LOG.error("Exception while Sending data ", e);
		} finally {
			httpPost = null;
			
			params = null;
		}
	}
	
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
