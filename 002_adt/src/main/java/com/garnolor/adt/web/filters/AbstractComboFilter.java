package com.garnolor.adt.web.filters;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.web.page.elements.FormCombo;

/**
 * Abstract filter class backed with combo
 */
public abstract class AbstractComboFilter<T, S> implements IEntryFilter<T> {
  /**
   * Item values carry this prefix so that "V_" alone can stand for an empty name, as the no-group
   * item does.
   */
  protected static final String DEFAULT_VALUE_PREFIX = "V_";

  /**
   * Common description of combo item
   */
  public static class ComboItem {
    private String label;
    private String value;

    public ComboItem(String label, String value) {
      this.label = label;
      this.value = value;
    }

    public String getLabel() {
      return label;
    }

    public String getValue() {
      return value;
    }
  }

  protected String selectedValue;
  protected ComboItem[] items;
  protected boolean doFilter;

  protected AbstractComboFilter(S input, String selectedValue, String noFilterValue) {
    this.selectedValue = StringUtil.trimToNull(selectedValue);
    // The raw selection is compared here, before trimming, so a value padded with spaces still
    // counts as a filter.
    this.doFilter = !ObjectUtils.objectsEqual(selectedValue, noFilterValue);
    this.items = collectItems(input);
  }

  /**
   * Collects items from given data in input form
   */
  protected abstract ComboItem[] collectItems(S input);

  /**
   * Converts input item to combo value
   */
  protected abstract String adaptToComboValue(T value);

  /**
   * Sets up combo items and selects the item matching the selected value
   */
  public void setupCombo(FormCombo formCombo) {
    for (int i = 0; i < items.length; i++) {
      formCombo.addComboItem(items[i].value, items[i].label);
      // Values are trimmed before comparing, matching the trimming of selectedValue in the
      // constructor.
      if (ObjectUtils.objectsEqual(selectedValue, StringUtil.trimToNull(items[i].value))) {
        formCombo.setSelected(i);
      }
    }
  }

  @Override
  public boolean filterEntry(T value) {
    if (!doFilter)
      return true;
    // A null selection never equals a prefixed value, so filtering on it passes nothing.
    return ObjectUtils.objectsEqual(selectedValue, adaptToComboValue(value));
  }
}
