package com.dorlevo.searchjobs.model;

import java.util.Date;

/**
 * An offer the user has opened. The date is kept as epoch milliseconds.
 */
public class VisitedOffer {
	long id;
	String idHash;
	long date;

	public VisitedOffer() {
	}

	/**
	 * A visit made now.
	 */
	public VisitedOffer(String idHash) {
		this.idHash = idHash;
		this.date = new Date().getTime();
	}

	public void setId(long id) {
		this.id = id;
	}
	public String getIdHash() {
		return idHash;
	}
	public void setIdHash(String idHash) {
		this.idHash = idHash;
	}
	public Date getDate() {
		return new Date(date);
	}
	public void setDate(Date date) {
		this.date = date == null ? 0 : date.getTime();
	}
}
