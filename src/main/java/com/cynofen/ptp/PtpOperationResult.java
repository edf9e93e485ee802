/*
 * Outcome of one operation: response code, parameters and data, plus four millisecond timestamps
 * that PtpConnection sets as the transaction moves from creation to sending, first data and
 * response. write serializes all of it as a bridge message, and a timestamp of 0 means that stage
 * was not reached.
 */
package com.cynofen.ptp;

import com.cynofen.ptp.utils.Buffer;
import com.cynofen.ptp.utils.PtpIpBufferWriter;
import com.cynofen.webviewbridge.BridgeMessage;

public class PtpOperationResult implements BridgeMessage
{
  private int responseCode;
  private int[] responseParameters;
  private Buffer responseData;

  private int connectionId;
  private int operationId;
  /**
   * Set when the transaction is opened; requestSendTime is set when it leaves the queue, so their
   * difference is the queueing wait.
   */
  private long creationTime = 0;
  private long requestSendTime = 0;
  /**
   * PtpConnection sets this from the first data part or, if no data came, from the response, and
   * treats 0 as not yet set.
   */
  private long firstDataReceivedTime = 0;
  private long responseReceivedTime = 0;

  public int getResponseCode()
  {
    return responseCode;
  }

  public void setResponseCode(int responseCode)
  {
    this.responseCode = responseCode;
  }

  public int[] getResponseParameters()
  {
    return responseParameters;
  }

  public void setResponseParameters(int[] responseParameters)
  {
    this.responseParameters = responseParameters;
  }

  public Buffer getResponseData()
  {
    return responseData;
  }

  public void setResponseData(Buffer responseData)
  {
    this.responseData = responseData;
  }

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

  public long getRequestSendTime()
  {
    return requestSendTime;
  }

  public void setRequestSendTime(long requestSendTime)
  {
    this.requestSendTime = requestSendTime;
  }

  public long getCreationTime()
  {
    return creationTime;
  }

  public void setCreationTime(long created)
  {
    this.creationTime = created;
  }

  public long getFirstDataReceivedTime()
  {
    return this.firstDataReceivedTime;
  }

  public void setFirstDataReceivedTime(long date)
  {
    this.firstDataReceivedTime = date;
  }

  public long getResponseReceivedTime()
  {
    return this.responseReceivedTime;
  }

  public void setResponseReceivedTime(long date)
  {
    this.responseReceivedTime = date;
  }

  @Override
  public void write(PtpIpBufferWriter buffer)
  {
    buffer.writeInt32(connectionId);
    buffer.writeInt32(operationId);
    buffer.writeInt32(responseCode);
    buffer.writeInt64(creationTime);
    buffer.writeInt64(requestSendTime);
    buffer.writeInt64(firstDataReceivedTime);
    buffer.writeInt64(responseReceivedTime);

    if (responseParameters != null)
    {
      buffer.writeInt32(responseParameters.length);
      for (int i = 0 ; i < responseParameters.length ; ++i)
      {
        buffer.writeInt32(responseParameters[i]);
      }
    }
    else
    {
      // A null array is written as count 0, the same as an empty one.
      buffer.writeInt32(0);
    }

    if (responseData != null)
    {
      buffer.writeInt32(responseData.length());
      buffer.writeBytes(responseData);
    }
    else
    {
      // Null data is written as length 0 with no bytes, so a reader cannot tell it from empty
      // data.
      buffer.writeInt32(0);
    }
  }
}
