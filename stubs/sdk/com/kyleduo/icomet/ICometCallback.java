/*
 * Stand-in for the iComet client library: receives what arrives on the channel.
 */
package com.kyleduo.icomet;

import com.kyleduo.icomet.message.Message;

public interface ICometCallback {

	void onDataMsgArrived(Message message);

	void onErrorMsgArrived(Message message);

	void onMsgArrived(Message message);

	void onMsgFormatError();
}
