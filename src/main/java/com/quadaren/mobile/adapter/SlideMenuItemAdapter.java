/*
 * Supplies the rows of a side menu list from an array of SideMenuItem, using one of two layouts
 * per row. Row 3 is a rating bar that reads and writes the minimum driver rating held by
 * QuadaRenApp. Every other row shows the item's text and image. Holders stored in each view's tag
 * let recycled rows skip findViewById, and getItemViewType keeps the two layouts apart when views
 * are reused.
 */
package com.quadaren.mobile.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quadaren.mobile.R;
import com.quadaren.mobile.QuadaRenApp;

public class SlideMenuItemAdapter extends BaseAdapter{

	/**
	 * getCount and getItemId index into this array, so it must be non-null whenever the list
	 * queries the adapter.
	 */
	private SideMenuItem[] entries;
	private Activity activity;

	public SlideMenuItemAdapter(Activity a, SideMenuItem[] items) {
		entries = items;
		activity = a;
	}

	/**
	 * Drops the array reference; getCount reads entries.length, so setData must supply an array
	 * before the list asks for rows again.
	 */
	public void clear(){
		entries = null;
	}

	public void setData(SideMenuItem []items) {
		entries = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		RatingViewHolder ratingHolder;
		// Position 3 always gets the rating layout, whatever entries[3] holds. The rating bar is
		// set up only when a new view is inflated; a recycled rating view is returned as is.
		if(position==3)
		{
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.sidemenu_rating_item, parent, false);
				ratingHolder = new RatingViewHolder();//saves a reference to the views for later
				ratingHolder.ratingBar = (RatingBar) view.findViewById(R.id.sidemenu_rating_ratingbar);
				// The stored minimum rating is a string parsed as a float, so "4" shows four
				// stars.
				ratingHolder.ratingBar.setRating(Float.parseFloat(QuadaRenApp.getInstance().getMinDriverRating()));
				ratingHolder.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					
					@Override
					public void onRatingChanged(RatingBar ratingbar, float rating,
							boolean fromUser) {
						// Math.round turns a half-star value into a whole number before it is
						// stored as a string, so 3.5 becomes "4".
						QuadaRenApp.getInstance().setMinDriverRating(String.valueOf(Math.round(rating)));
					}
				});
				view.setTag(ratingHolder);
			}
		}
		else
		{
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.sidemenu_item, parent, false);
				holder = new ViewHolder();//saves a reference to the views for later
				holder.text = (TextView) view.findViewById(R.id.sidemenu_item_title);
				holder.image = (ImageView) view.findViewById(R.id.sidemenu_item_image);	
				view.setTag(holder);
			} 
			else {

				holder = (ViewHolder) view.getTag();
			}

			// A null item leaves a recycled view showing the text and image it had before.
			SideMenuItem item = entries[position];
			if (item != null) {
				holder.text.setText(item.text);
				holder.image.setImageResource(item.imageId);
			}
		}
		return view;
	}
	
	public static class RatingViewHolder {
		public RatingBar ratingBar;
		public Button butSave;
	}
	
	
	public static class ViewHolder {
		public TextView text;
		public ImageView image;
	}
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	@Override
	public int getItemViewType(int position) {
		// Row 3's rating layout is recycled only for row 3.
		return position == 3 ? 1 : 0;
	}
	@Override
	public int getCount() {
		return entries.length;
	}
	@Override
	public Object getItem(int pos) {
		// Returns the position itself, boxed, not the SideMenuItem.
		return pos;
	}
	@Override
	public long getItemId(int pos) {
		return entries[pos].id;
	}
}
