/*
 * Holds one downloaded file's attributes as plain strings: SaxPackageHandler fills it from a FILE
 * element and PackageFileAdapter reads it for one row; being Serializable, it can be written with
 * Java serialization.
 */
package com.nordezo.jdownloaderrc_api;

import java.io.Serializable;

public class PackageInfo implements Serializable {
	String mpackageinfo_filehoster;
	String mpackageinfo_filename;
	String mpackageinfo_package;
	/**
	 * Kept as the text that was read, which may use a comma as decimal separator;
	 * PackageFileAdapter converts it for its progress bar.
	 */
	String mpackageinfo_percent;
	String mpackageinfo_speed;
	/**
	 * Read and written through getStatus and setStatus.
	 */
	String mpackageinfo_filestatus;

	public String getFilehoster() {
		return mpackageinfo_filehoster;
	}
	public void setFilehoster(String mpackageinfo_filehoster) {
		this.mpackageinfo_filehoster = mpackageinfo_filehoster;
	}
	public String getFilename() {
		return mpackageinfo_filename;
	}
	public void setFilename(String mpackageinfo_filename) {
		this.mpackageinfo_filename = mpackageinfo_filename;
	}
	public String getPackage() {
		return mpackageinfo_package;
	}
	public void setPackage(String mpackageinfo_package) {
		this.mpackageinfo_package = mpackageinfo_package;
	}
	public String getPercent() {
		return mpackageinfo_percent;
	}
	public void setPercent(String mpackageinfo_percent) {
		this.mpackageinfo_percent = mpackageinfo_percent;
	}


	public String getSpeed() {
		return mpackageinfo_speed;
	}
	public void setSpeed(String mpackageinfo_speed) {
		this.mpackageinfo_speed = mpackageinfo_speed;
	}
	public String getStatus() {
		return mpackageinfo_filestatus;
	}
	public void setStatus(String mpackageinfo_filestatus) {
		this.mpackageinfo_filestatus = mpackageinfo_filestatus;
	}

}
