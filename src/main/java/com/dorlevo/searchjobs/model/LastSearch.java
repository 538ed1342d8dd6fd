/*
 * Plain holder of one history entry, with no Android types. Keeping the date as a long makes a
 * null date store as 0, and getExecutionDate gives that back as the epoch start.
 */
package com.dorlevo.searchjobs.model;

import java.util.Date;

/**
 * A row of the search history. The execution date is kept as epoch milliseconds.
 */
public class LastSearch {
	long id;
	String what;
	String where;
	String country;
	long executionDate;

	public LastSearch() {
	}

	public LastSearch(String what, String where, String country, Date executionDate) {
		this.what = what;
		this.where = where;
		this.country = country;
		setExecutionDate(executionDate);
	}

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getWhat() {
		return what;
	}
	public void setWhat(String what) {
		this.what = what;
	}
	public String getWhere() {
		return where;
	}
	public void setWhere(String where) {
		this.where = where;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public Date getExecutionDate() {
		// A new Date on each call, so a caller that changes it doesn't change the stored value.
		return new Date(executionDate);
	}
	public void setExecutionDate(Date executionDate) {
		// Null stores 0, which reads back as 1 January 1970.
		this.executionDate = executionDate == null ? 0 : executionDate.getTime();
	}
}
