/*
 * Holds a device event's code and parameter array as plain fields; the array is stored and
 * returned as given, without a copy.
 */
package com.cynofen.ptp.messages;

/**
 * A device event as the transport received it.
 */
public class PtpEventMessage
{
  private int eventCode;
  private int[] parameters;

  public int getEventCode()
  {
    return eventCode;
  }
  public void setEventCode(int eventCode)
  {
    this.eventCode = eventCode;
  }
  public int[] getParameters()
  {
    return parameters;
  }
  public void setParameters(int[] parameters)
  {
    this.parameters = parameters;
  }
}
