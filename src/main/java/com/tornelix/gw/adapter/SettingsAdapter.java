package com.tornelix.gw.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornelix.companycar.R;
import com.tornelix.gw.activity.SettingsActivity;
import com.tornelix.gw.model.MenuEntry;
import com.tornelix.gw.util.AppUtils;

import java.util.ArrayList;

/**
 * Feeds the settings list from a list of MenuEntry items. Each row shows a title in the entry's
 * colour, an icon looked up by name among the app's drawables, and a snippet line. Tapping a row
 * passes its position to SettingsActivity.navigateTo, so the activity given to the constructor
 * must be a SettingsActivity. An empty list still produces one row reading "No Data".
 */
public class SettingsAdapter extends BaseAdapter implements View.OnClickListener {
	 
    MenuEntry selectedEntry = null;
    int position = 0;
    
    private Activity activity;
    private ArrayList items;
    /**
     * Because the inflater is static, all instances share one, and each construction replaces it
     * with one from the latest activity.
     */
    private static LayoutInflater inflater = null;
    public Resources resources;
     
    public SettingsAdapter(Activity activity, ArrayList items, Resources resources)
    {
        this.activity = activity;
        this.items = items;
        this.resources = resources;
        inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    public int getCount()
    {
        // Reports one row for an empty list so the "No Data" placeholder can be drawn. For
        // example, zero items give 1 and four items give 4.
        return items.size()<=0? 1:items.size();
    }
 
    /**
     * Returns the position itself, not the MenuEntry at that position.
     */
    public Object getItem(int position) { return position; }
     
    public long getItemId(int position) { return position; }
     
    public static class SettingsRowHolder
    {
        public TextView titleView;
        public ImageView iconView;
        public ImageView arrowView;
        public TextView snippetView;
    }
     
    public View getView(int position, View convertView, ViewGroup parent) {
         
        View vi = convertView;
        SettingsRowHolder holder;
        
        if(convertView==null) {

        	vi = inflater.inflate(R.layout.settings_row, null);
        	holder = new SettingsRowHolder();
        	holder.titleView = (TextView) vi.findViewById(R.id.tvAction);
        	holder.iconView = (ImageView) vi.findViewById(R.id.ivIcon);
        	holder.arrowView = (ImageView) vi.findViewById(R.id.ivArrow);
        	holder.snippetView = (TextView) vi.findViewById(R.id.tvSnippet);
            vi.setTag(holder);
            
        } else {
        	
        	holder = (SettingsRowHolder)vi.getTag();
        	
        }
		
        // For the placeholder row, only the title text is set and no click listener is attached.
        if (items.size()<=0)
        {
        	holder.titleView.setText("No Data");
  
        } else {
            selectedEntry = null;
            selectedEntry = (MenuEntry)items.get(position);
             
            holder.titleView.setText(selectedEntry.getTitle());
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // each entry's colour must be in a form such as "#RRGGBB".
            holder.titleView.setTextColor(Color.parseColor(selectedEntry.getColor()));
            // Builds "<packageName>:drawable/<iconName>" for getIdentifier. A name with no
            // matching resource yields 0.
            String uri = AppUtils.packageName + ":drawable/" + selectedEntry.getIconName();
            int imageResource = resources.getIdentifier(uri, null, null);
            holder.iconView.setImageResource(imageResource);
            // The snippet is the second line of text under the title and comes straight from the
            // entry.
            holder.snippetView.setText(selectedEntry.getSnippet());
            // A new listener is set on every bind because recycled rows come back at other
            // positions. Each listener captures the position it was bound for.
            vi.setOnClickListener(new SettingsRowClickListener(position));
        }
         
        return vi;
    }
     
    @Override
    public void onClick(View v) { }
    
    /**
     * Carries one row's position to SettingsActivity.navigateTo when that row is tapped.
     */
    private class SettingsRowClickListener implements View.OnClickListener {            
        private int position;
        
        SettingsRowClickListener(int pos) {
            position = pos;
        } 
       
        @Override
        public void onClick(View view) {
        	((SettingsActivity)activity).navigateTo(position);
        }               
    }
   
}
