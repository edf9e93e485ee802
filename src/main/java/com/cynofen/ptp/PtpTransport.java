/*
 * Carries messages for PtpConnection: connects, initializes and disconnects the link, sends
 * operation and data messages, and reports incoming traffic through the registered
 * PtpTransportEventHandler.
 */
package com.cynofen.ptp;

import com.cynofen.ptp.messages.PtpDataMessage;
import com.cynofen.ptp.messages.PtpOperationMessage;

import java.io.IOException;

public interface PtpTransport
{
  void connect() throws IOException;
  
  void initialize();
  
  void disconnect(String reason);
  
  boolean isConnected();
  
  void sendDataMessage(PtpDataMessage dataMessage);
  
  void sendOperationMessage(PtpOperationMessage operationMessage);
  
  void setTransportEventHandler(PtpTransportEventHandler transportEventHandler);
  
  PtpTransportEventHandler getTransportEventHandler();
}
