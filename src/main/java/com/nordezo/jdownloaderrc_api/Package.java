/*
 * Serializable container for the download packages returned by a list request, in insertion order;
 * getPackages exposes the live list, and getFile throws for an out-of-range index.
 */
package com.nordezo.jdownloaderrc_api;

import java.io.Serializable;
import java.util.ArrayList;

public class Package implements Serializable{

	/**
     * ID Série
     */
    private static final long serialVersionUID = 1L;
	
	// ArrayList>files<
	private ArrayList <DownloadPackage> mpackages = new  ArrayList<DownloadPackage>();
	
	// methode
	public void addPackage (DownloadPackage p) {
		mpackages.add(p);
	}
	
	public ArrayList <DownloadPackage> getPackages() {
		return mpackages;
	}
	
	public DownloadPackage getFile(int i) {
		return mpackages.get(i);
	}
}
