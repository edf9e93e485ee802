/*
 * Per-request state for PtpConnection: a connection-local id, the request parameters, the result
 * being built, and flags for started and finished. Response data arrives in parts and is gathered
 * in a byte stream, whose byte count the connection compares with the expected size before reading
 * getFinalResponseData. The first error recorded sticks and decides whether the operation is
 * reported as failed.
 */
package com.cynofen.ptp;

import com.cynofen.ptp.utils.Buffer;

import java.io.ByteArrayOutputStream;

public class PtpTransaction
{
  /**
   * Sent on the wire and used as the key in the connection's open map; lower ids are started
   * first.
   */
  private final int id;
  private final int operationId;
  private boolean processing = false;
  private PtpOperationParameters operationParameters;
  private PtpOperationResult operationResult;
  private boolean finished = false;
  /**
   * Created on the first appended part, so it stays null when no data arrived.
   */
  private ByteArrayOutputStream responseDataOutputStream = null;
  private int expectedResponseDataSize = 0;
  private int receivedResponseDataBytes = 0;
  private String error = null;

  public PtpTransaction(int id, PtpOperationParameters operationParameters)
  {
    this.id = id;
    this.operationId = operationParameters.getOperationId();
    this.operationParameters = operationParameters;
    operationResult = new PtpOperationResult();
    operationResult.setConnectionId(operationParameters.getConnectionId());
    operationResult.setOperationId(operationParameters.getOperationId());
  }

  public int getId()
  {
    return id;
  }

  public PtpOperationParameters getOperationParameters()
  {
    return operationParameters;
  }

  public PtpOperationResult getOperationResult()
  {
    return operationResult;
  }

  public boolean isProcessing()
  {
    return processing;
  }

  public void setProcessing(boolean processing)
  {
    this.processing = processing;
  }

  public boolean isFinished()
  {
    return finished;
  }

  public void setFinished(boolean finished)
  {
    this.finished = finished;
  }

  public void appendResultDataPart(Buffer resultDataPart)
  {
    try
    {
      if (responseDataOutputStream == null)
      {
        responseDataOutputStream = new ByteArrayOutputStream();
      }
      responseDataOutputStream.write(resultDataPart.getData(),
          resultDataPart.getDataOffset(), resultDataPart.getDataLength());
      receivedResponseDataBytes += resultDataPart.length();
    }
    catch (Exception e)
    {
      setError(e.getMessage());
    }
  }

  public int getExpectedResponseDataSize()
  {
    return expectedResponseDataSize;
  }

  public void setExpectedResponseDataSize(int expectedResponseDataSize)
  {
    this.expectedResponseDataSize = expectedResponseDataSize;
  }

  /**
   * Valid only after at least one part was appended; PtpConnection calls it only when the expected
   * size is positive and matches the bytes received.
   */
  public Buffer getFinalResponseData()
  {
    return new Buffer(responseDataOutputStream.toByteArray());
  }

  public int getReceivedResponseDataBytes()
  {
    return receivedResponseDataBytes;
  }

  public String getError()
  {
    return error;
  }

  public void setError(String error)
  {
    if (this.error != null)
    {
      // keep the initial error
      return;
    }

    this.error = error;
  }

  public int getOperationId()
  {
    return operationId;
  }
}
