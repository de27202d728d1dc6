/*
 * Stand-in for the iComet client library: one line of the stream.
 */
package com.kyleduo.icomet.message;

public class Message {

	public String type;
	public String cname;
	public String seq;
	public String content;

	@Override
	public String toString() {
		return "{type=" + type + ", cname=" + cname + ", seq=" + seq + ", content=" + content + "}";
	}
}
