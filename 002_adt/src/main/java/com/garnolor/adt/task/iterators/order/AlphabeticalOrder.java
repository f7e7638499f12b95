/*
 * Orders resources by their absolute path with a locale-aware collator. The optional locale name
 * picks the collator, and the JVM default locale is used when it is unset.
 */
package com.garnolor.adt.task.iterators.order;

import com.garnolor.dqc.commons.annotations.ValueList;
import com.garnolor.dqc.commons.util.LocaleUtil;
import com.garnolor.dqc.resources.IResource;

import java.util.Comparator;
import java.util.Locale;

/**
 * Alphabetical order of files.
 */
public class AlphabeticalOrder extends OrderBase {
  /** Name of used collator locale */
  private String locale;

  @ValueList(validateMethod = "com.garnolor.dqc.commons.util.LocaleUtil.isAvailable", source = "com.garnolor.dqc.commons.util.LocaleUtil.getAvailableLocales")
  public String getLocale() {
    return locale;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

  @Override
  protected Comparator<IResource> createBaseComparator() {
    // A null name means the JVM default locale; any other name is resolved through LocaleUtil.
    Locale loc = (locale == null) ? Locale.getDefault() : LocaleUtil.getLocale(locale);
    Comparator<String> comparator = LocaleUtil.createCollator(loc);
    // Compares whole absolute paths, so folder names take part in the ordering, not only file
    // names.
    return (resource1, resource2) -> comparator.compare(resource1.getAbsolutePath(), resource2.getAbsolutePath());
  }
}
