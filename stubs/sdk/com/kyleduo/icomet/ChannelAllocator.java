/*
 * Stand-in for the iComet client library: gives the channel to subscribe to on each connect.
 */
package com.kyleduo.icomet;

public interface ChannelAllocator {

	Channel allocate();
}
