/*
 * Stand-in for the iComet client library (not served by any registry): a channel to subscribe to.
 */
package com.kyleduo.icomet;

public class Channel {

	public String cname;
	public int seq;
	public String token;
}
