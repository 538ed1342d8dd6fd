/*
 * Plain holder for a saved offer: its identifiers, display fields, country code and the time it
 * was saved. The time is kept as epoch milliseconds and converted to and from Date in its
 * accessors.
 */
package com.dorlevo.searchjobs.model;

import java.util.Date;

public class Favourite {
	long id;
	String idHash;
	String offTitle;
	String offCompany;
	String offLocation;
	String country;
	long favouriteDate;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getOffTitle() {
		return offTitle;
	}

	public void setOffTitle(String offTitle) {
		this.offTitle = offTitle;
	}

	public String getIdHash() {
		return idHash;
	}

	public void setIdHash(String idHash) {
		this.idHash = idHash;
	}

	public String getOffCompany() {
		return offCompany;
	}

	public void setOffCompany(String offCompany) {
		this.offCompany = offCompany;
	}

	public String getOffLocation() {
		return offLocation;
	}

	public void setOffLocation(String offLocation) {
		this.offLocation = offLocation;
	}

	/**
	 * Builds a fresh Date each call, so callers cannot change the stored value; an unset time
	 * reads back as the epoch.
	 */
	public Date getFavouriteDate() {
		return new Date(favouriteDate);
	}

	/**
	 * Null is stored as 0, so it reads back as a Date at the epoch rather than as null.
	 */
	public void setFavouriteDate(Date favouriteDate) {
		if (favouriteDate == null) this.favouriteDate = 0;
		else this.favouriteDate = favouriteDate.getTime();
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
