package com.cynofen.ptp;

/**
 * A device event passed through from the transport, with its parameters as received.
 */
public class PtpEvent
{
  private int eventCode;
  private int[] eventParmeters;
  
  public int getEventCode()
  {
    return eventCode;
  }
  public void setEventCode(int eventCode)
  {
    this.eventCode = eventCode;
  }
  public int[] getEventParmeters()
  {
    return eventParmeters;
  }
  public void setEventParmeters(int[] eventParmeters)
  {
    this.eventParmeters = eventParmeters;
  }
  
  
}
