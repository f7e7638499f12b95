package com.garnolor.adt.utils;

/**
 * Adapt Workflow Constants
 */
public class WfConstants {
  /** Default page size */
  public static final int PAGING_PAGE_SIZE = 20;

  /** Attribute identifying width */
  public static final String HTML_ATT_WIDTH = "width";
}
