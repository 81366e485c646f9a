/*
 * Adapts an array of History records to list rows. Each row shows company name and logo, the date,
 * the price or a cancelled label, and a star image with the rating number. The company is looked
 * up through CompanyManager by the record's processed company id on every bind. Rows reuse
 * convertView without a holder, so each bind finds all six views again. One position can be marked
 * active so that its name is shown in blue.
 */
package com.quadaren.mobile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadaren.mobile.R;
import com.quadaren.mobile.model.Company;
import com.quadaren.mobile.model.CompanyManager;
import com.quadaren.mobile.model.History;
import com.quadaren.mobile.util.Logger;

public class OrderHistoryAdapter extends BaseAdapter
{

    private History[] mHistory;
    final private Context mContext;
    private int mActivePos = -1;

    public OrderHistoryAdapter(Context context, History[] history)
    {
        mContext = context;
        mHistory = history;
    }

    @Override
    public int getCount()
    {
        return mHistory.length;
    }

    @Override
    public History getItem(int position)
    {
        return mHistory[position];
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public void setActivePos(int pos)
    {
        mActivePos = pos;
    }

    public History getActiveItem()
    {
        // -1 means no active row; a position past the array end throws.
        return (mActivePos != -1) ? getItem(mActivePos) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LinearLayout layer;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layer = (LinearLayout) inflater.inflate(R.layout.partial_user_history, null);
        } else {
            layer = (LinearLayout) convertView;
        }
        TextView companyName = (TextView) layer.findViewById(R.id.user_history_name);
        ImageView companyLogo = (ImageView) layer.findViewById(R.id.user_history_logo);
        TextView orderDate = (TextView) layer.findViewById(R.id.user_history_date);
        TextView orderPrice = (TextView) layer.findViewById(R.id.user_history_price);
        ImageView rating = (ImageView) layer.findViewById(R.id.user_history_favourite);
        TextView orderRating = (TextView) layer.findViewById(R.id.user_history_rating);

        History history = getItem(position);
        // Null for an id CompanyManager does not know, which is handled below.
        Company company = CompanyManager.findCompany(history.getProcessedCompanyId());

        // For an unknown company the default logo and no name are shown.
        if (company != null) {
            // A name or logo failure is logged, and the row still gets its date, price and rating.
            try {
                companyName.setText(company.getName());
                companyLogo.setImageBitmap(company.getLogo32x32(mContext));
            } catch (Exception e) {
                Logger.e(e);
            }
        } else {
            companyName.setText("");
            companyLogo.setImageResource(R.drawable.taxi_default_64);
        }
        
        orderDate.setText(history.getDate());
        // A cost of zero or less shows the cancelled label. A positive cost is rounded half up,
        // e.g. 250.5 shows as 251 followed by the currency.
        if (history.getCost() > 0) {
            orderPrice.setText(String.format("%.0f %s", history.getCost(), history.getCurrency()));
        } else {
            orderPrice.setText(mContext.getString(R.string.cancelled));
        }
       
        // The rating string is parsed as an int. 1 to 5 pick the matching star image and any other
        // number falls back to star1. A non-numeric rating throws here, since this part is outside
        // any try.
        switch (Integer.valueOf(history.getRating())) {
            case 1:
                rating.setBackgroundResource(R.drawable.star1);
                break;
            case 2:
                rating.setBackgroundResource(R.drawable.star2);
                break;
            case 3:
                rating.setBackgroundResource(R.drawable.star3);
                break;
            case 4:
                rating.setBackgroundResource(R.drawable.star4);
                break;
            case 5:
                rating.setBackgroundResource(R.drawable.star5);
                break;
            default:
                rating.setBackgroundResource(R.drawable.star1);
                break;
        }
        // The raw rating text is shown beside the star.
        orderRating.setText(history.getRating());

        // Both branches set the colour because a recycled row would otherwise keep the colour of
        // its previous position.
        if (mActivePos == position) {
            companyName.setTextColor(Color.BLUE);
        } else {
            companyName.setTextColor(Color.BLACK);
        }
        return layer;
    }
}
