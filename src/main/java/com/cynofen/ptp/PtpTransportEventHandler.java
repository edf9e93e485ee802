/*
 * Callbacks a PtpTransport raises for link state and incoming messages; PtpConnection's adapter
 * matches response, data-start and data messages to open transactions by transaction id and passes
 * events straight on.
 */
package com.cynofen.ptp;

import com.cynofen.ptp.messages.PtpDataMessage;
import com.cynofen.ptp.messages.PtpDataStartMessage;
import com.cynofen.ptp.messages.PtpEventMessage;
import com.cynofen.ptp.messages.PtpResponseMessage;

public interface PtpTransportEventHandler
{
  void onConnected();

  void onError(String message);

  void onDisconnected(String reason);

  void onDataReceived(PtpDataMessage dataMessage);

  void onResponseReceived(PtpResponseMessage responseMessage);

  void onEventReceived(PtpEventMessage eventMessage);

  void onDataStarted(PtpDataStartMessage dataStartMessage);
}
