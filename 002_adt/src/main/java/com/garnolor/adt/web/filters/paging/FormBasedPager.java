/*
 * Renders paging controls for a list already run through a PagingValueFilterProcessor: a hidden
 * field holding the page number, a link for each other page when there are several, and a text
 * giving the shown range and total. Each link writes its number into the hidden field and submits
 * the form, so the next request reads the page from pageParameterName. All counts come from the
 * processor, so render must run after process.
 */
package com.garnolor.adt.web.filters.paging;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.FormHiddenField;
import com.garnolor.dqc.web.page.elements.Link;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.StyledText;

/**
 * FormBasedPager renders a pager whose page links submit the enclosing form
 */
public class FormBasedPager<T> {

  private PagingValueFilterProcessor<T> filterProcessor;
  private String pageParameterName;

  /**
   * Constructor of {@link FormBasedPager}
   */
  public FormBasedPager(PagingValueFilterProcessor<T> filterProcessor, String pageParameterName) {
    AssertUtil.assertNotNull(pageParameterName, "no page parameter name given");
    this.filterProcessor = filterProcessor;
    this.pageParameterName = pageParameterName;
  }

  public void render(Container c, IMessageResources res) {

    int pages = filterProcessor.getPagesCount();
    int page = filterProcessor.getPageNumber();
    if (page == 0) {
      page = 1;
    }

    // Holds the current page; a page link overwrites it before submitting.
    c.add(new FormHiddenField(pageParameterName, Integer.toString(filterProcessor.getPageNumber())));

    // With page 2, size 10 and 25 passed entries, this yields 11, 20 and 25.
    String entriesMsg = res.getMessage("wf.filter.paging.displayedEntries", new Object[]{filterProcessor.getFirstPresentedIndex(),
        filterProcessor.getLastPresentedIndex(), filterProcessor.getPassedCount()});

    Section s = new Section("");
    s.addCssClass("innerSection");
    c.add(s);
    // Later elements go into the section, not into the given container.
    c = s.getContainer();

    StyledText st = null;

    if (pages > 1) {

      st = new StyledText("$#wf.filter.paging.pages#$" + " ");
      c.add(st);
      st.addCssClass("pagerHeader");

      int current = filterProcessor.getPageNumber();

      for (int i = 1; i <= pages; i++) {
        if (current == i) {
          StyledText elem = new StyledText("" + i);
          elem.addCssClass("pagerSelectedPage");
          c.add(elem);
        } else {
          Link lnk = new Link();
          lnk.addCssClass("pagerPageLink");
          // Relies on the page's form having the id webConsoleForm; onclick sets the field before
          // the href submits the form.
          lnk.setAttribute("onclick", "javascript:document.getElementById('webConsoleForm').elements['" + pageParameterName + "'].value=" + i
              + ";");
          lnk.setLinkTo("javascript:document.getElementById('webConsoleForm').submit();");
          lnk.setLabel("" + i);
          c.add(lnk);
        }
      }

      st = new StyledText(entriesMsg);

    } else if (filterProcessor.getPassedCount() > 0) {
      st = new StyledText(entriesMsg);
    } else {
      st = new StyledText("$#wf.filter.paging.noEntries#$");
    }
    c.add(st);
    st.addCssClass("pagerElementDetails");
  }
}
