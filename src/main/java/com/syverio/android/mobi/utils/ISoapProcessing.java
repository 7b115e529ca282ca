package com.syverio.android.mobi.utils;

/**
 * Interface for processing SOAP Messages
 * 
 */
public interface ISoapProcessing {
  public int getTagId(String name);
  /**
   * Parsing of the body is driven by the given parser.
   */
  public boolean parseBodyAsSoapXml(String body, SoapProcessing.SoapXmlTagParser parser);  
}
