// Stand-in for the host platform's table element: header rows, rows and cells that hold containers.
package com.garnolor.dqc.web.page.elements;

import java.util.ArrayList;
import java.util.List;

public class Table extends AbstractPageElement {
    private final List<TableRow> rows = new ArrayList<TableRow>();

    public TableRow addTableRow() {
        TableRow row = new TableRow(false);
        rows.add(row);
        return row;
    }

    public TableHeader addTableHeader() {
        TableHeader header = new TableHeader();
        rows.add(header);
        return header;
    }

    /** The rows in order, header rows included. */
    protected List<TableRow> getRows() {
        return rows;
    }

    @Override
    public void render(StringBuilder html) {
        openTag(html, "table");
        for (TableRow row : rows) {
            row.render(html);
        }
        html.append("</table>");
    }

    /** A table row. */
    public static class TableRow extends AbstractPageElement {
        private final List<TableCell> cells = new ArrayList<TableCell>();
        private final boolean header;

        TableRow(boolean header) {
            this.header = header;
        }

        /** True for a row made by addTableHeader. */
        public boolean isHeader() {
            return header;
        }

        /** Adds an empty cell (a header cell in a header row). */
        public TableCell addCell() {
            TableCell cell = new TableCell(header);
            cells.add(cell);
            return cell;
        }

        public TableCell addCell(String text) {
            TableCell cell = addCell();
            cell.setText(text);
            return cell;
        }

        public TableCell addCell(int value) {
            return addCell(Integer.toString(value));
        }

        public TableCell addHeaderCell() {
            TableCell cell = new TableCell(true);
            cells.add(cell);
            return cell;
        }

        public TableCell addHeaderCell(String text) {
            TableCell cell = addHeaderCell();
            cell.setText(text);
            return cell;
        }

        @Override
        public void render(StringBuilder html) {
            openTag(html, "tr");
            for (TableCell cell : cells) {
                cell.render(html);
            }
            html.append("</tr>");
        }
    }

    /** A header row: its cells are header cells. */
    public static class TableHeader extends TableRow {
        TableHeader() {
            super(true);
        }
    }

    /** A table cell holding a container. */
    public static class TableCell extends AbstractPageElement {
        private final Container container = new Container();
        private final boolean header;

        TableCell(boolean header) {
            this.header = header;
        }

        public Container getContainer() {
            return container;
        }

        /** Replaces the cell's content with the text. */
        public void setText(String text) {
            container.clear();
            container.addText(text);
        }

        @Override
        public void render(StringBuilder html) {
            String tag = header ? "th" : "td";
            openTag(html, tag);
            container.render(html);
            html.append("</").append(tag).append('>');
        }
    }
}
