package com.cynofen.ptp.messages;

/**
 * The start of a data phase from the device, announcing its total size in bytes.
 */
public class PtpDataStartMessage
{
  private int transactionId;
  private int totalSize;

  public int getTransactionId()
  {
    return transactionId;
  }
  public void setTransactionId(int transactionId)
  {
    this.transactionId = transactionId;
  }
  public int getTotalSize()
  {
    return totalSize;
  }
  public void setTotalSize(int totalSize)
  {
    this.totalSize = totalSize;
  }
}
