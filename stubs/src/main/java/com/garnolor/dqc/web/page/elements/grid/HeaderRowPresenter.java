// Stand-in for the host platform's grid row presenter: header rows stay as they are, data rows get alternating classes.
package com.garnolor.dqc.web.page.elements.grid;

import com.garnolor.dqc.web.page.elements.Table;

public class HeaderRowPresenter {

    /** Styles a data row; {@code dataIndex} counts data rows from 0. */
    public void presentRow(Table.TableRow row, int dataIndex) {
        row.addCssClass(dataIndex % 2 == 0 ? "evenRow" : "oddRow");
    }
}
