/*
 * Listener PtpConnection notifies of connection state, incoming events, and each operation's
 * single outcome, finished or failed.
 */
package com.cynofen.ptp;

public interface PtpConnectionEventHandler
{
  void onConnected();
  
  void onDisconnected(String reason);
  
  void onError(String message);
  
  void onEvent(PtpEvent event);
  
  void onOperationFinished(PtpOperationResult operationResult);
  
  void onOperationFailed(PtpOperationError operationError);
}
