/*
 * Fills a list with one row per Link, showing its URL, an add button and an icon. The add button
 * hands the link to the client fragment's addLinks and shows a connection-error message when that
 * returns false. The icon comes from the link type: "http" uses the http drawable, and any other
 * type is looked up as a drawable of that name. Recycled rows are rebound in getView.
 */
package com.nordezo.jdownloaderrcrss;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordezo.jdownloaderrc.JDownloaderRCClientFragment;
import com.nordezo.jdownloaderrc.R;
import com.nordezo.jdownloaderrc.Tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class LinksAdapter extends BaseAdapter{
	 
    /*********** Declare Used Variables ********/
    private Context mContext;
    /**
     * Held by reference, so the caller's later edits to the list appear once the view is redrawn.
     */
    private ArrayList<Link> mLinks;
     
    private LayoutInflater mInflater;
 
    public LinksAdapter(Context c, ArrayList<Link> aLinks) {
        mContext  = c;
        mLinks = aLinks;
     
        mInflater=LayoutInflater.from(mContext);
    }
    
    @Override
    public int getCount() {
        return mLinks.size();
    }
 
    @Override
    public Object getItem(int position) {
        return mLinks.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	final LinearLayout layoutItem;

    	// convertView is a row the ListView recycles; reusing it avoids inflating item_link for
    	// every position.
    	if (convertView == null) {
    		layoutItem = (LinearLayout) mInflater.inflate(R.layout.item_link, parent, false);
    	} else {
    		layoutItem = (LinearLayout) convertView;
    	}
    	
    	final String link = mLinks.get(position).getLink();
    	TextView tv_link = (TextView) layoutItem.findViewById(R.id.TextViewLink);
    	tv_link.setText(link);
    	
    	Button buttonAdd = (Button) layoutItem.findViewById(R.id.ButtonAddLink);
    	// A fresh listener is set on each bind, so a recycled row's button sends the link now
    	// shown rather than the one it showed before.
    	buttonAdd.setOnClickListener(new View.OnClickListener() {
    		 @Override
    		 public void onClick(View v) {
    			    try {
					// The link is URL-encoded as ISO-8859-1 before it is passed on. An encoding
					// failure is only logged; a link the server did not take is told.
					if (!JDownloaderRCClientFragment.addLinks(URLEncoder.encode(link,"ISO-8859-1")))
						Tools.quickMessage(mContext, mContext.getString(R.string.message_error_connexion));
    		    } catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

    		    }
    		});
    	
    	// Add icone
    	ImageView iv = (ImageView) layoutItem.findViewById(R.id.ImageViewIcon);
    	if (mLinks.get(position).getType().equals("http")) {
    		iv.setImageResource(R.drawable.http);
    	}
    	else {
    		  // For a type such as "ftp" this looks up a drawable named ftp in this package;
    		  // getIdentifier returns 0 when none exists.
    		  Resources res = mContext.getResources();
			int resID =
				res.getIdentifier(mLinks.get(position).getType() , "drawable", mContext.getPackageName());        
			iv.setImageResource(resID);	
    	}
    	
    	return layoutItem;
	}
}
