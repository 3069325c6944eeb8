/*
 * Wraps a native traffic monitor. start runs startMonitor on a new background thread, stop calls
 * stopMonitor directly, and getSpeed returns native text.
 */
package com.elvalin.custom.networktraffic;

public class NetTraffic {
	
	
	public void start() {
		SpeedThread thread = new SpeedThread();		
		thread.start();
	}

	public void stop() {
		NetTraffic.stopMonitor();		
	}	
	
	public class SpeedThread extends Thread {		
		public void run() {
			NetTraffic.startMonitor();			
		}
	};
	
	
	public static native void startMonitor();
	public static native void stopMonitor();
	public static native String getSpeed();	
	
	static {
		System.loadLibrary("networktraffic");
	}
	
	
}
