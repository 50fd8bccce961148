/*
 * Tells the rep list adapter whether a row is a section header.
 */
package com.valdanor;

public interface RepListItem {
	boolean isHeader();
}
