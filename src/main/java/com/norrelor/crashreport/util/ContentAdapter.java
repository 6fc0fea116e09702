/*
 * Feeds a list widget from a list of maps, showing each map as one TextView inside a vertical
 * LinearLayout built in code. Each map must hold String values under "content" and "position". A
 * "position" of "center", in any case, gives red centered text at 20 density-pixels; any other
 * value gives left-aligned green text at 16. Rows are recycled through a ViewHolder stored as the
 * row's tag.
 */
package com.norrelor.crashreport.util;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public final class ContentAdapter extends BaseAdapter {
	
	private Context context;
	
	/**
	 * 屏幕宽度
	 */
	private int screenWidth;
	
	private float density;
	
	/**
	 * Kept by reference. Changes the caller makes to this list show after the adapter is told its
	 * data changed.
	 */
	private ArrayList<HashMap<String, Object>> items;
	
	public ContentAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
		this.context = context;
		this.items = items;
		// Density and screen width are read once here and used by every getView call.
		this.density = DeviceUtils.getDensity(context);
		this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The position doubles as the id, so ids do not follow an item that moves within the list.
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		
		if (convertView == null) {
			viewHolder = new ViewHolder();
			
			convertView = new LinearLayout(context);
			viewHolder.contentView = new TextView(context);
			((LinearLayout)convertView).setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			// Side margins are 4% of screen width using integer math, so a 720 px screen gives 28
			// px on each side. The top margin is 12 density-pixels.
			lp.setMargins(screenWidth * 4 / 100, (int)(12 * density), screenWidth * 4 / 100, 0);
			
			((LinearLayout)convertView).addView(viewHolder.contentView, lp);
			
			convertView.setTag(viewHolder);
			
		} else {
			// A recycled row already holds its TextView in the tag, so no views are created here.
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.contentView.setText((String)items.get(position).get("content"));
		// A missing "position" or "content" key, or a non-String value, makes this line or the one
		// above throw. Both branches set gravity, color and size, so a recycled row never keeps
		// the previous row's style.
		if (((String)items.get(position).get("position")).equalsIgnoreCase("center")) {
			viewHolder.contentView.setGravity(Gravity.CENTER);
			viewHolder.contentView.setTextColor(Color.RED);
			viewHolder.contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(density * 20));
		} else {
			viewHolder.contentView.setGravity(Gravity.LEFT);
			viewHolder.contentView.setTextColor(Color.rgb(89, 146, 33));
			viewHolder.contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(density * 16));
		}
		
		return convertView;
	}
	
	
	public final class ViewHolder {
		public TextView contentView; 
	}

}
