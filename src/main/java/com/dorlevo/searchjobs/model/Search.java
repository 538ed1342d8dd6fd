/*
 * Carries a search between screens as a Parcelable. MainActivity builds one either from the typed
 * what and where or from a web link's path kept in reverseUri. The refine fields start null and
 * are filled through setters. The Parcel constructor and writeToParcel must keep one field order,
 * and CREATOR is how Android rebuilds the object.
 */
package com.dorlevo.searchjobs.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A search sent to the results screen and the search service. What, where and reverseUri are
 * never null: callers test them with isEmpty(). The refine values join their choices with ^.
 * The execution date is kept as epoch milliseconds.
 */
public class Search implements Parcelable {
	String what = "";
	String where = "";
	String country;
	/**
	 * Empty means none. For a web link, MainActivity stores the encoded path plus any query, e.g.
	 * path /jobs/nurse with query l=leeds gives "/jobs/nurse?l=leeds".
	 */
	String reverseUri = "";
	String company;
	String title;
	String jobType;
	String category;
	String location;
	String salary;
	String date;
	long executionDate;

	/**
	 * A null what or where becomes ""; country is stored as given.
	 */
	public Search(String what, String where, String country) {
		this.what = what == null ? "" : what;
		this.where = where == null ? "" : where;
		this.country = country;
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
	public String getReverseUri() {
		return reverseUri;
	}
	public void setReverseUri(String reverseUri) {
		this.reverseUri = reverseUri;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getJobType() {
		return jobType;
	}
	public void setJobType(String jobType) {
		this.jobType = jobType;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getSalary() {
		return salary;
	}
	public void setSalary(String salary) {
		this.salary = salary;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	/**
	 * Null stores 0.
	 */
	public void setExecutionDate(Date executionDate) {
		this.executionDate = executionDate == null ? 0 : executionDate.getTime();
	}

	public Search(Parcel in) {
		// Read back in exactly the order writeToParcel writes. A field added to one must go to the
		// same place in the other, or every later field reads the wrong value.
		what = in.readString();
		where = in.readString();
		country = in.readString();
		reverseUri = in.readString();
		company = in.readString();
		title = in.readString();
		jobType = in.readString();
		category = in.readString();
		location = in.readString();
		salary = in.readString();
		date = in.readString();
		executionDate = in.readLong();
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Same field order as the Parcel constructor.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(what);
		dest.writeString(where);
		dest.writeString(country);
		dest.writeString(reverseUri);
		dest.writeString(company);
		dest.writeString(title);
		dest.writeString(jobType);
		dest.writeString(category);
		dest.writeString(location);
		dest.writeString(salary);
		dest.writeString(date);
		dest.writeLong(executionDate);
	}

	/**
	 * Android finds this field by its name to rebuild a Search from a Parcel.
	 */
	public static final Parcelable.Creator<Search> CREATOR = new Parcelable.Creator<Search>() {
		public Search createFromParcel(Parcel in) {
			return new Search(in);
		}

		public Search[] newArray(int size) {
			return new Search[size];
		}
	};
}
