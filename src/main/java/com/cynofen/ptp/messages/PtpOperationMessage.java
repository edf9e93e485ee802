/*
 * Carries one operation request: its code, parameters, transaction id and session id, as settable
 * fields with no checks. The parameter array is kept by reference, so changing it after
 * setParameters changes the message.
 */
package com.cynofen.ptp.messages;

/**
 * An operation request as PtpConnection hands it to the transport.
 */
public class PtpOperationMessage
{
  private int operationCode;
  private int[] parameters;
  private int transactionId;
  private int sessionId;

  public int getOperationCode()
  {
    return operationCode;
  }
  public void setOperationCode(int operationCode)
  {
    this.operationCode = operationCode;
  }
  public int[] getParameters()
  {
    return parameters;
  }
  public void setParameters(int[] parameters)
  {
    this.parameters = parameters;
  }
  public int getTransactionId()
  {
    return transactionId;
  }
  public void setTransactionId(int transactionId)
  {
    this.transactionId = transactionId;
  }
  public int getSessionId()
  {
    return sessionId;
  }
  public void setSessionId(int sessionId)
  {
    this.sessionId = sessionId;
  }
}
