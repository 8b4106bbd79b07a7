/*
 * One stored proximity change: near or far, with its time in milliseconds.
 */
package com.pritebex.quickflashlight;

class ProximitySample
{
	final boolean near;
	final long timestamp;

	ProximitySample(boolean near, long timestamp) {
		this.near = near;
		this.timestamp = timestamp;
	}
}
