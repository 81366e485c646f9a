/*
 * Adapts a list of BlackListEntry objects to rows showing the company name, board number and
 * company logo. Rows are recycled through a ViewHolder stored in the view tag. The list can be
 * swapped with setData or dropped with clear, and neither call notifies the list view, so the
 * caller must refresh it.
 */
package com.quadaren.mobile.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadaren.mobile.R;
import com.quadaren.mobile.QuadaRenApp;
import com.quadaren.mobile.model.BlackListEntry;
import com.quadaren.mobile.model.Company;
import com.quadaren.mobile.model.CompanyManager;
import com.quadaren.mobile.util.Logger;

import java.util.List;

public class BlackListItemAdapter extends BaseAdapter
{

    private List<BlackListEntry> entries;
    private Activity activity;

    /**
     * Caches a row's two views so recycled rows skip findViewById.
     */
    public static class ViewHolder
    {
        public TextView text;
        public ImageView image;
    }

    public BlackListItemAdapter(Activity a, List<BlackListEntry> entries)
    {
        this.entries = entries;
        activity = a;
    }

    public void clear()
    {
        // getCount and getView dereference the list, so setData must supply a new one before the
        // list is drawn again.
        entries = null;
    }

    public void setData(List<BlackListEntry> data)
    {
        entries = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.blacklist_item, parent, false);

            holder = new ViewHolder();

            holder.text = (TextView) v.findViewById(R.id.blacklist_item_title);
            holder.image = (ImageView) v.findViewById(R.id.blacklist_item_image);

            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }

        BlackListEntry item = entries.get(position);
        if (item != null) {
            // An unknown company shows no name and the default logo. A failed logo lookup is
            // logged.
            try {
                Company c = CompanyManager.findCompany(item.CompanyId);
                // The row text has two lines: the company name, then the entry's board number.
                holder.text.setText(String.format("Компания %s\nБорт %s",
                        c != null ? c.getName() : "",
                        item.BoardNumber));

                if (c != null) {
                    Bitmap bmp = c.getLogo32x32(QuadaRenApp.getInstance().getApplicationContext());
                    holder.image.setImageBitmap(bmp);
                } else {
                    holder.image.setImageResource(R.drawable.taxi_default_64);
                }
            } catch (Exception e) {
                Logger.e(e);
            }
        }
        return v;
    }

    @Override
    public int getCount()
    {
        return entries.size();
    }

    @Override
    public Object getItem(int pos)
    {
        return pos;
    }

    @Override
    public long getItemId(int pos)
    {
        return pos;
    }

}
