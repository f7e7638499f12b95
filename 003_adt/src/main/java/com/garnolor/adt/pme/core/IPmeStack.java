/*
 * Variable storage for step execution with named, current and root variables plus push and pop;
 * replace swaps an existing value for a new one.
 */
package com.garnolor.adt.pme.core;

import org.w3c.dom.Element;

public interface IPmeStack
{
  Element getVariable(String name);
  
  Element getCurrentVariable();
  
  void setVariable(Element val,
                   String name);
  
  void setCurrentVariable(Element val);
  
  void pop();
  
  void push();
  
  Element getRootVariable();
  
  void setRootVariable(Element val);
  
  /**
   * Replaces old variable.
   */
  void replace(Element old,
               Element val);
}
