/*
 * Declares the contract of an exchange store: fetching the stored entry for an exchange, issuing
 * or sending requests, transferring between two exchanges, setting a listener, and closing.
 */
package print.io;

import java.io.IOException;

public abstract interface ExchangeStore
{
  public abstract StoredEntry fetch(Exchange paramExchange)
    throws IOException;
  
  public abstract Exchange request(ExchangeRequest paramExchangeRequest)
    throws IOException;
  
  public abstract void close();
  
  public abstract void setListener(ExchangeListener paramExchangeListener);
  
  public abstract void transfer(Exchange paramExchange1, Exchange paramExchange2)
    throws IOException;
  
  public abstract void send(ExchangeRequest paramExchangeRequest)
    throws IOException;
}
