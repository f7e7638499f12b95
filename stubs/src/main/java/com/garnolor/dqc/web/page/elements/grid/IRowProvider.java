// Stand-in for the host platform's grid row provider: fills a grid's rows when the grid is rendered.
package com.garnolor.dqc.web.page.elements.grid;

public interface IRowProvider {

    void createRows(IRowCreator creator);
}
