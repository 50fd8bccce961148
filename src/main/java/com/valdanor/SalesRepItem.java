/*
 * Selectable rep row holding the name that is shown and returned on selection.
 */
package com.valdanor;

public class SalesRepItem implements RepListItem{
	public final String repName;
	
	public SalesRepItem(String repName) {
		this.repName = repName;
	}

	@Override
	public boolean isHeader() {
		return false;
	}

}
