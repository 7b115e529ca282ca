/*
 * Callback through which ConnectivityStatusReceiver reports a flip in combined connectivity.
 */
package com.syverio.android.mobi;

public interface IConnectivityChangeListener {
  void onCircConnectivityChanged(boolean isConnected, int connectType);
}
