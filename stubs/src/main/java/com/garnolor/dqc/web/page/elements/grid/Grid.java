// Stand-in for the host platform's grid: a table whose rows may come from a row provider and get styled by a presenter.
package com.garnolor.dqc.web.page.elements.grid;

import com.garnolor.dqc.web.page.elements.Table;

public class Grid extends Table {
    private IRowProvider rowProvider;
    private HeaderRowPresenter rowPresenter;

    public Grid() {
        addCssClass("gridTable");
    }

    /** The provider is asked for its rows once, when the grid is rendered. */
    public void setRowProvider(IRowProvider rowProvider) {
        this.rowProvider = rowProvider;
    }

    public void setRowPresenter(HeaderRowPresenter rowPresenter) {
        this.rowPresenter = rowPresenter;
    }

    @Override
    public void render(StringBuilder html) {
        if (rowProvider != null) {
            IRowProvider provider = rowProvider;
            rowProvider = null;
            provider.createRows(new IRowCreator() {
                @Override
                public Table.TableRow createRow() {
                    return addTableRow();
                }
            });
        }
        if (rowPresenter != null) {
            int dataIndex = 0;
            for (Table.TableRow row : getRows()) {
                if (!row.isHeader()) {
                    rowPresenter.presentRow(row, dataIndex++);
                }
            }
        }
        super.render(html);
    }
}
