/*
 * Plain holder for one link's title, URL and type, filled through its setters.
 */
package com.nordezo.jdownloaderrcrss;

public class Link {
	String mtitle;
	String mlink;
	/**
	 * The type names the icon drawable that LinksAdapter shows, "http" or another drawable name.
	 */
	String mtype;
	
	public Link()
	{
		
	}
	
	public String getTitle() {
        return mtitle;
    }

    public void setTitle(String title) {
    	mtitle = title;
    }

    public String getType() {
        return mtype;
    }

    public void setType(String mtype) {
    	this.mtype = mtype;
    }


    public String getLink() {
        return mlink;
    }

    public void setLink(String link) {
    	mlink = link;
    }
}
