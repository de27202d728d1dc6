/*
 * Stand-in for the iComet client library: hears how the connection goes. onReconnect returns true
 * to give up reconnecting.
 */
package com.kyleduo.icomet;

public interface IConnCallback {

	void onDisconnect();

	void onFail(String message);

	boolean onReconnect(int times);

	void onReconnectSuccess(int times);

	void onStop();

	void onSuccess();
}
