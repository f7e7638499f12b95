package com.garnolor.adt.web.pages;

import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.dqc.web.page.elements.Table;

/**
 * Row styles of the console tables.
 */
public class StylesHelper {

	/**
	 * Marks the row of a failed task with the error style; other rows get defaultClass, if given.
	 */
	public static void colorizeRow(Table.TableRow row, String defaultClass, EwfTaskStatus status) {
		// Failure wins: a failed row gets errorRow only, never defaultClass as well.
		if (status == EwfTaskStatus.FINISHED_FAILURE) {
			row.addCssClass("errorRow");
		} else if (defaultClass != null) {
			row.addCssClass(defaultClass);
		}
	}
}
