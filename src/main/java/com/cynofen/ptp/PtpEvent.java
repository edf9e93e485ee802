/*
 * Holds one event's code and parameters, copied by PtpConnection from a transport event message
 * before it is passed to the listener.
 */
package com.cynofen.ptp;

public class PtpEvent
{
  private int eventCode;
  private int[] eventParameters;
  
  public int getEventCode()
  {
    return eventCode;
  }
  public void setEventCode(int eventCode)
  {
    this.eventCode = eventCode;
  }
  public int[] getEventParameters()
  {
    return eventParameters;
  }
  public void setEventParameters(int[] eventParameters)
  {
    this.eventParameters = eventParameters;
  }
  
  
}
