package com.garnolor.adt.web.filters;

import com.garnolor.dqc.commons.util.StringUtil;

import java.util.regex.Pattern;

/**
 * Common class for text-based filter implementations
 */
public abstract class AbstractTextFilter<T> implements IEntryFilter<T> {
  private Pattern pattern;

  public AbstractTextFilter(String template) {
    if (template != null) {
      // template is given as a wildcard expression
      template = StringUtil.wildcardToRegexLoose(template);
      // UNICODE_CASE together with CASE_INSENSITIVE makes matching case-insensitive for Unicode text.
      pattern = Pattern.compile(template, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
  }

  @Override
  public boolean filterEntry(T entry) {
    if (pattern == null)
      return true;
    String filteredValue = extractFilterValue(entry);
    // Entries with no value to match always pass.
    if (filteredValue == null)
      return true;
    if (!pattern.matcher(filteredValue).matches()) {
      return false;
    }
    return true;
  }

  /**
   * Extracts the value to be matched from the entry
   */
  public abstract String extractFilterValue(T entry);
}
