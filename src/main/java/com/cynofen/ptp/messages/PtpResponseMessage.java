/*
 * Carries the device's response ending a transaction: its code, parameters, transaction id and
 * session id, as settable fields with no checks. getParameters returns the stored array itself,
 * not a copy.
 */
package com.cynofen.ptp.messages;

/**
 * The device's response that ends a transaction.
 */
public class PtpResponseMessage
{
  private int responseCode;
  private int[] parameters;
  private int transactionId;
  private int sessionId;

  public int getResponseCode()
  {
    return responseCode;
  }
  public void setResponseCode(int responseCode)
  {
    this.responseCode = responseCode;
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
