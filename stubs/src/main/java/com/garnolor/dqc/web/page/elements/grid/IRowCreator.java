// Stand-in for the host platform's grid row creator: gives a row provider new rows of the grid.
package com.garnolor.dqc.web.page.elements.grid;

import com.garnolor.dqc.web.page.elements.Table;

public interface IRowCreator {

    Table.TableRow createRow();
}
