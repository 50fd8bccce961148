/*
 * Non-selectable header row whose title SalesRepAdapter shows above a group of reps.
 */
package com.valdanor;

public class SectionHeaderItem implements RepListItem {
	private final String title;

	public SectionHeaderItem(String title) {
		this.title = title;
	}

	@Override
	public boolean isHeader() {
		return true;
	}

	public String getTitle() {
		return title;
	}

}
