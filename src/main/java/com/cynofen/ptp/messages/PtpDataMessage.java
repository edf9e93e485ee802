package com.cynofen.ptp.messages;

import com.cynofen.ptp.utils.Buffer;

/**
 * A part of a data phase, in either direction.
 */
public class PtpDataMessage
{
  private int transactionId;
  private Buffer data;

  public int getTransactionId()
  {
    return transactionId;
  }
  public void setTransactionId(int transactionId)
  {
    this.transactionId = transactionId;
  }
  public Buffer getData()
  {
    return data;
  }
  public void setData(Buffer data)
  {
    this.data = data;
  }
}
