/*
 * Stand-in for the iComet client library: where and how to connect.
 */
package com.kyleduo.icomet;

public class ICometConf {

	public String host;
	public String port;
	public String url;
	public IConnCallback iConnCallback;
	public ICometCallback iCometCallback;
	public ChannelAllocator channelAllocator;
}
