/*
 * Failure report for one operation, carrying the connection and operation ids from its request
 * plus the error text, serialized as a bridge message.
 */
package com.cynofen.ptp;

import com.cynofen.ptp.utils.PtpIpBufferWriter;
import com.cynofen.webviewbridge.BridgeMessage;

public class PtpOperationError implements BridgeMessage
{
  private int connectionId;
  private int operationId;
  private String message;

  public int getConnectionId()
  {
    return connectionId;
  }

  public void setConnectionId(int connectionId)
  {
    this.connectionId = connectionId;
  }

  public int getOperationId()
  {
    return operationId;
  }

  public void setOperationId(int operationId)
  {
    this.operationId = operationId;
  }

  public String getMessage()
  {
    return message;
  }

  public void setMessage(String message)
  {
    this.message = message;
  }

  @Override
  public void write(PtpIpBufferWriter buffer)
  {
    buffer.writeInt32(connectionId);
    buffer.writeInt32(operationId);
    buffer.writeString(message);
  }
}
