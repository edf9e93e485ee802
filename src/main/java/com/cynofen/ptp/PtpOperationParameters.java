/*
 * Describes one requested operation: ids that identify it to the caller, the operation code and
 * parameters sent to the transport, and optional request data. read fills it from a
 * PtpIpBufferReader, and PtpConnection turns it into a transaction and its outgoing messages.
 */
package com.cynofen.ptp;

import com.cynofen.ptp.utils.Buffer;
import com.cynofen.ptp.utils.PtpIpBufferReader;

public class PtpOperationParameters
{
  private int connectionId;
  private int operationId;
  
  private int operationCode;
  private int[] requestParameters;
  private Buffer requestData;
  
  public int getOperationCode()
  {
    return operationCode;
  }
  public void setOperationCode(int operationCode)
  {
    this.operationCode = operationCode;
  }
  public int[] getRequestParameters()
  {
    return requestParameters;
  }
  public void setRequestParameters(int[] requestParameters)
  {
    this.requestParameters = requestParameters;
  }
  public Buffer getRequestData()
  {
    return requestData;
  }
  public void setRequestData(Buffer requestData)
  {
    this.requestData = requestData;
  }
  /**
   * Reads in fixed order: connection id, operation id, operation code, parameter count and that
   * many int32 parameters, then a data length and that many bytes. Example: a count of 2 reads two
   * int32 values before the length.
   */
  public void read(PtpIpBufferReader buffer)
  {
    connectionId = buffer.readInt32();
    operationId = buffer.readInt32();
    operationCode = buffer.readInt32();
    
    int parameterCount = buffer.readInt32();
    
    requestParameters = new int[parameterCount];
    for (int i = 0 ; i < parameterCount ; ++i)
    {
      requestParameters[i] = buffer.readInt32();
    }
    
    int requestDataLength = buffer.readInt32();
    
    // A length of 0 or less leaves requestData as it was, null on a new object, so no data message
    // is sent.
    if (requestDataLength > 0)
    {
      requestData = buffer.readBytes(requestDataLength);
    }
    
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
}
