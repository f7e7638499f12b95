/*
 * Wraps a SOAP fault element returned by a called service and builds its message from the
 * location, the action and the fault text.
 */
package com.garnolor.adt.pme.core;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;

import org.w3c.dom.Element;

/**
 * Exception carrying a raw SOAP fault element.
 */
public class PmeFaultException extends PmeException
{
  private static final long serialVersionUID = 2687698359259179459L;

  /*
   * SOAP fault element; its faultstring child is used in the exception message.
   */
  private final Element fault;

  /**
   * For example, a fault whose single faultstring child holds 'Bad input' gives a message ending
   * with fault response 'Bad input'.
   */
  public PmeFaultException(String msg,
                           String location,
                           String methodName,
                           Element fault)
  {
    super(
      "Calling of service at '" + location + " with action " + methodName + "' failed with following fault response '"
        + obtainFaultString(fault) + "'.");
    this.fault = fault;
  }

  /**
   * Returns the text of the fault's faultstring child when exactly one exists, and an empty string
   * when the fault is null or has no such child or several.
   */
  private static String obtainFaultString(Element fault)
  {
    if (fault == null)
    {
      return "";
    }

    Element[] faultStringEls = XmlDomUtil.getChildElementsByTagNameNS(fault, null,
      "faultstring");
    if (faultStringEls != null && faultStringEls.length == 1)
    {
      return XmlDomUtil.getTextFromChilds(faultStringEls[0]);
    }
    else
    {
      return "";
    }
  }

  public Element getFault()
  {
    return fault;
  }

  /**
   * Serialises the whole fault element; the web receiver passes this as the fault detail.
   */
  public String getErrorDetail()
  {
    return XmlDomUtil.xmlToString(fault);
  }
}
