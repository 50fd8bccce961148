/*
 * Plain holder for one transaction's description, points and display date as strings, filled by
 * TransactionHistory and read by HistoryAdapter and the detail launch.
 */
package com.velnelin;

class HistoryEntry {
	
	String description;
	String points;
	String date;
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getPoints() {
		return points;
	}
	public void setPoints(String points) {
		this.points = points;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
}
