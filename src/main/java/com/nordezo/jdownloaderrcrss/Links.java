/*
 * Wraps a growable list of Link objects; getLinks returns that live list, so changes made through
 * it show in size and getLink.
 */
package com.nordezo.jdownloaderrcrss;

import java.util.ArrayList;

public class Links {

	private ArrayList<Link> mLinks = new ArrayList<Link>();
	
	public Links()
	{
		
	}
	
	public int size()
	{
		return mLinks.size();
	}
	
	public void add(Link link)
	{
		mLinks.add(link);
	}
	
	public ArrayList<Link> getLinks()
	{
		return mLinks;
	}
	
	public Link getLink(int i)
	{
		return mLinks.get(i);
	}
}
