/*
 * Queues requested operations as numbered transactions, sends at most maxParallelTransactions of
 * them to the transport at a time, and reports each outcome to a PtpConnectionEventHandler.
 * startOperation opens a transaction and then starts the lowest-numbered waiting one. Transport
 * callbacks reach the connection through transportEventHandler, find the transaction by its id,
 * collect its response data and, when a response message arrives, finish it. Finishing, cancelling
 * or disconnecting removes the transaction from openTransactions, frees its slot and starts the
 * next waiting one before the outcome is reported. activeTransactions and openTransactions are the
 * state shared by the public methods and the callbacks.
 */
package com.cynofen.ptp;

import com.cynofen.ptp.messages.PtpDataMessage;
import com.cynofen.ptp.messages.PtpDataStartMessage;
import com.cynofen.ptp.messages.PtpEventMessage;
import com.cynofen.ptp.messages.PtpOperationMessage;
import com.cynofen.ptp.messages.PtpResponseMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PtpConnection
{
  /**
   * Upper bound on transactions started but not yet finished; with 1, each operation message waits
   * until the previous transaction has finished.
   */
  private int maxParallelTransactions=1;
  /**
   * Count of transactions that are processing and not finished; startTransaction raises it and
   * finishTransaction lowers it.
   */
  private int activeTransactions=0;
  /**
   * Ids are handed out in increasing order, so the lowest id among waiting transactions is the
   * oldest request.
   */
  private int nextTransactionId=0;
  /**
   * Stamped into each operation message sent.
   */
  private int sessionId=0;
  /**
   * Transactions keyed by transaction id, from opening until finished; transport messages for ids
   * not in this map are ignored.
   */
  private Map<Integer, PtpTransaction> openTransactions=new HashMap<Integer, PtpTransaction>();
  private PtpTransport transport=null;
  /**
   * Adapter handed to the transport: connection-state callbacks go straight to eventHandler, and
   * message callbacks go to the private onTransport methods.
   */
  private PtpTransportEventHandler transportEventHandler=new PtpTransportEventHandler()
  {
    public void onConnected()
    {
      // Transaction ids restart at 0 for each connection, before the handler can start one.
      nextTransactionId=0;
      eventHandler.onConnected();   
    }
    public void onError(String error)
    {
      eventHandler.onError(error);
    }
    public void onDisconnected(String reason)
    {
      eventHandler.onDisconnected(reason);   
      // The listener learns of the disconnect first, then gets onOperationFailed with reason
      // "Disconnected" for every transaction still open.
      finishAllTransactions("Disconnected");
    }
    public void onDataReceived(PtpDataMessage message)
    {
      onTransportDataReceived(message);        
    }
    public void onDataStarted(PtpDataStartMessage message)
    {
      onTransportDataStarted(message);              
    }
    public void onResponseReceived(PtpResponseMessage message)
    {
      onTransportResponseReceived(message);      
    }
    public void onEventReceived(PtpEventMessage message)
    {
      onTransportEventReceived(message);
    }
  };
  private PtpConnectionEventHandler eventHandler=null;
  
  
  public PtpConnection(PtpTransport transport, PtpConnectionEventHandler eventHandler)
  {
    this.transport=transport;
    this.eventHandler=eventHandler;
    // Every transport callback reaches this connection through the adapter registered here.
    transport.setTransportEventHandler(transportEventHandler);         
  }
  
  public void connect() throws IOException
  {
    transport.connect();
  }
  
  public void initialize()
  {
    transport.initialize();        
  }
  
  public void disconnect(String reason)
  {
    transport.disconnect(reason);
  }
  
  public void startOperation(PtpOperationParameters parameters)
  {
    // The new transaction only waits in openTransactions; the next call sends it if a slot is
    // free, otherwise it starts when a running one finishes.
    openTransaction(parameters); 
    startWaitingTransactions();
  }
  
  public void cancelOperation(int operationId, String reason)
  {
    PtpTransaction transaction = findTransactionForOperationId(operationId);
    
    if(transaction == null)
      return;
    
    // Cancelling is local: no message goes to the transport, the listener gets onOperationFailed
    // with the reason (default "Cancelled"), and a running transaction frees its slot. A later
    // response for its id finds no transaction and is dropped.
    finishTransaction(transaction, reason == null ? "Cancelled" : reason);
  }
  
  private PtpTransaction findTransactionForOperationId(int operationId)
  {
    // Linear scan; if two open transactions share an operation id, which one is found depends on
    // HashMap order. Returns null once the operation has finished.
    for(PtpTransaction transaction : openTransactions.values())
    {
      if(transaction.getOperationId() == operationId)
      {
        return transaction;
      }
    }

    return null;
  }
  
  private PtpTransaction openTransaction(PtpOperationParameters parameters)
  {
    // Creation time is stamped here, before the transaction may wait in the queue, so creation
    // time to request-send time is the queueing delay.
    PtpTransaction transaction=new PtpTransaction(nextTransactionId++,parameters);
    
    transaction.getOperationResult().setCreationTime(System.currentTimeMillis());
    
    openTransactions.put(transaction.getId(), transaction);
    
    return transaction;
  }
  
  private synchronized void finishAllTransactions(String reason)
  {
    // Iterates over a copy and empties the map first, so finishing one starts none of the others.
    ArrayList<PtpTransaction> transactions=new ArrayList<PtpTransaction>(openTransactions.values());
    openTransactions.clear();
    for(PtpTransaction transaction : transactions)
    {
      finishTransaction(transaction,reason);           
    }
  }

  
  private synchronized void finishTransaction(PtpTransaction transaction, String error)
  {
    // A second finish, for example a cancel after the response, is a no-op, so the listener hears
    // once and activeTransactions drops once.
    if(transaction.isFinished())
      return;
    
    transaction.setFinished(true);
    // setError keeps an earlier error, so the null passed after a normal response does not clear a
    // size-mismatch or data-append error.
    transaction.setError(error);    
    
    // only transactions that were started count as active
    if(transaction.isProcessing())
      activeTransactions--;
    // After removal, later transport messages for this id are dropped.
    openTransactions.remove(transaction.getId());
   
    // A waiting transaction takes the freed slot before the listener is told, so a listener that
    // calls startOperation queues behind it.
    startWaitingTransactions();
    
    // Any recorded error reports failure, tagged with the request's connection and operation ids;
    // otherwise the result built on the transaction is delivered.
    if(transaction.getError() != null)
    {
      PtpOperationParameters parameters=transaction.getOperationParameters();
      
      PtpOperationError operationError=new PtpOperationError();
      operationError.setConnectionId(parameters.getConnectionId());
      operationError.setOperationId(parameters.getOperationId());
      operationError.setMessage(transaction.getError());
      eventHandler.onOperationFailed(operationError);
    }
    else
    {
      eventHandler.onOperationFinished(transaction.getOperationResult());
    }
  }
  
  private synchronized void startWaitingTransactions()
  {
    // Fills every free slot, each pass starting the lowest-id transaction that is neither
    // processing nor finished. Example: limit 1, ids 3, 4 and 5 open with 3 running; 3 finishes,
    // active drops to 0, 4 starts, active is 1 and the loop ends.
    while (activeTransactions < maxParallelTransactions)
    {
     PtpTransaction transactionForStart=null;
     
     for (PtpTransaction transaction : openTransactions.values())
     {
       if (!transaction.isProcessing() && !transaction.isFinished())
       {
         // Keeping the smaller id starts transactions in the order they were opened.
         if (transactionForStart==null || transactionForStart.getId() > transaction.getId())
         {
           transactionForStart=transaction;
         }
       }
     }        
     
     if (transactionForStart==null)
       return;
     
     startTransaction(transactionForStart);
   }    
 }
  
  private synchronized void startTransaction(PtpTransaction transaction)
  {
    // Stops a transaction from being counted twice in activeTransactions.
    if(transaction.isProcessing())
      return;
        
    transaction.getOperationResult().setRequestSendTime(System.currentTimeMillis());
    
    // Marking it processing takes it out of the waiting set that startWaitingTransactions scans.
    transaction.setProcessing(true);
    activeTransactions++;
    
    // The operation message goes first, then the data phase if the request carries data.
    sendOperationMessage(transaction);
    sendDataMessage(transaction);
  }
  
  private void sendOperationMessage(PtpTransaction transaction)
  {
    PtpOperationMessage message=new PtpOperationMessage(); 
    message.setOperationCode(transaction.getOperationParameters().getOperationCode());
    message.setParameters(transaction.getOperationParameters().getRequestParameters());
    message.setTransactionId(transaction.getId());
    message.setSessionId(sessionId);
    
    transport.sendOperationMessage(message);
  }
  
  private void sendDataMessage(PtpTransaction transaction)
  {
    // Operations without request data send only the operation message.
    if(transaction.getOperationParameters().getRequestData() == null)
      return;
    
    PtpDataMessage dataMessage=new PtpDataMessage();
    dataMessage.setTransactionId(transaction.getId());
    dataMessage.setData(transaction.getOperationParameters().getRequestData());
    transport.sendDataMessage(dataMessage);
  }
  
  private PtpTransaction getTransaction(int transactionId)
  {
    return openTransactions.get(transactionId);
  }
  
  private void onTransportDataReceived(PtpDataMessage message)
  {
    PtpTransaction transaction=getTransaction(message.getTransactionId());
        
    // Messages for finished, cancelled or unknown ids are dropped.
    if(transaction==null)
      return;
    
    // 0 means unset, so only the arrival time of the first part is kept.
    if(transaction.getOperationResult().getFirstDataReceivedTime()==0)
    {
      transaction.getOperationResult().setFirstDataReceivedTime(System.currentTimeMillis());
    }
    
    transaction.appendResultDataPart(message.getData());
  }
  
  private void onTransportDataStarted(PtpDataStartMessage message)
  {
    PtpTransaction transaction=getTransaction(message.getTransactionId());
    if(transaction==null)
      return;
        
    // Response data is checked against this total when the response arrives.
    transaction.setExpectedResponseDataSize(message.getTotalSize());
  }
  
  private void onTransportResponseReceived(PtpResponseMessage message)
  {
    PtpTransaction transaction=getTransaction(message.getTransactionId());
    if(transaction==null)
      return;
    
    // With no data phase, first-data time takes the response arrival time, so it is not left at 0.
    if (transaction.getOperationResult().getFirstDataReceivedTime()==0)
    {
      transaction.getOperationResult().setFirstDataReceivedTime(System.currentTimeMillis());
    }
    transaction.getOperationResult().setResponseReceivedTime(System.currentTimeMillis());
        
    // Data is checked and copied into the result only when a data-start message gave a positive
    // size; otherwise the result carries no response data. Example: expected 1000, parts of 600
    // and 300 received: 900 differs, so the error is set and the operation fails whatever the
    // response code.
    if(transaction.getExpectedResponseDataSize()>0)
    {
      if(transaction.getReceivedResponseDataBytes()!=transaction.getExpectedResponseDataSize())
      {
        transaction.setError("Received unexpected amount of data");
      }
      else
      {
        transaction.getOperationResult().setResponseData(transaction.getFinalResponseData());
      }
    }
    
    transaction.getOperationResult().setResponseCode(message.getResponseCode());
    transaction.getOperationResult().setResponseParameters(message.getParameters());
    // Null keeps any error set above or while data was collected, and finishTransaction reports
    // failure or success from that.
    finishTransaction(transaction, null);
  }
  
  private void onTransportEventReceived(PtpEventMessage message)
  {
    // Events belong to no transaction and go straight to the listener.
    PtpEvent event=new PtpEvent();
    event.setEventCode(message.getEventCode());
    event.setEventParameters(message.getParameters());
    eventHandler.onEvent(event);
  }
}
