/*
 * Adapts an array of Company objects to rows with name, tariff summary, logo and a favourite star,
 * and tracks one highlighted position. Each star's tag holds the company id. A click on it reaches
 * toggleButton, which flips that company's preferred flag but will not unset the only preferred
 * company. The flag is stored on the Company objects as the strings "1" and "0", so anything
 * sharing those objects sees the change.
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
import com.quadaren.mobile.activity.BaseFragment;
import com.quadaren.mobile.model.Company;
import com.quadaren.mobile.model.CompanyManager;
import com.quadaren.mobile.util.Logger;

public class CompaniesAdapter extends BaseAdapter implements View.OnClickListener
{

    private Company[] mCompanies;
    final private BaseFragment mContext;
    /**
     * -1 means no active row; any other value colours that row's name blue.
     */
    private int mActivePos = -1;

    public CompaniesAdapter(BaseFragment context, Company[] companies)
    {
        mContext = context;
        mCompanies = companies;
    }

    @Override
    public int getCount()
    {
        return mCompanies.length;
    }

    @Override
    public Company getItem(int position)
    {
        return mCompanies[position];
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids are company ids rather than positions.
        return getItem(position).getId();
    }

    public void setActivePos(int pos)
    {
        mActivePos = pos;
    }

    public Company getActiveItem()
    {
        // There is no range check, so an active position past the array end throws.
        return (mActivePos != -1) ? getItem(mActivePos) : null;
    }

    public void setPreferedCompanies(int[] companies)
    {
        // Each company is marked "1" exactly when its id appears in the given array. E.g. ids {3,
        // 7} mark companies 3 and 7 preferred and every other company "0". The list is not
        // redrawn.
        for (Company c : mCompanies) {
            boolean found = false;
            for (int companyId : companies) {
                if (companyId == c.getId()) {
                    found = true;
                    break;
                }
            }
            c.setPreferred(found ? "1" : "0");
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LinearLayout layer = null;
        // A failure while binding is logged and the row is returned as far as it got, which is
        // null if inflating failed.
        try {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layer = (LinearLayout) inflater.inflate(R.layout.partial_company, null);
            } else {
                layer = (LinearLayout) convertView;
            }
            TextView companyName = (TextView) layer.findViewById(R.id.company_name);
            TextView companyInfo = (TextView) layer.findViewById(R.id.company_info);
            ImageView companyLogo = (ImageView) layer.findViewById(R.id.company_logo);
            ImageView favourite = (ImageView) layer.findViewById(R.id.company_favourite);

            Company company = getItem(position);
            // The boxed id lets toggleButton find the company without knowing the row position.
            favourite.setTag(Integer.valueOf(company.getId()));
            favourite.setOnClickListener(this);
            if (company.getPreferred().equals("1")) {
                favourite.setImageResource(R.drawable.star5);
            } else {
                favourite.setImageResource(R.drawable.star1);
            }

            companyName.setText(company.getName());
            // Initial cost, km included and further-km cost are each rounded half up to whole
            // numbers, e.g. 50, 2 and 12.5 show as 50, 2 and 13.
            companyInfo.setText(String.format("%.0f %s / %.0f км / %.0f %s",
                    company.getTripInitialCost(),
                    company.getCurrency(),
                    company.getTripKmIncluded(),
                    company.getTripFurtherKmCost(),
                    company.getCurrency()));
            companyLogo.setImageBitmap(company.getLogo32x32(mContext.getActivity()));

            if (mActivePos == position) {
                companyName.setTextColor(Color.BLUE);
            } else {
                companyName.setTextColor(Color.BLACK);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        return layer;
    }

    public void toggleButton(ImageView v)
    {
        // The company comes from CompanyManager by the tag's id, not from mCompanies.
        Company company = CompanyManager.findCompany((Integer) v.getTag());
        if (company.getPreferred().equals("1")) {
            // Unsetting is refused while CompanyManager reports a single preferred company, so at
            // least one stays preferred.
            if (CompanyManager.getPreferedCompanies().length == 1) {
                mContext.standardAlertDialog(mContext.getString(R.string.alert), mContext.getString(R.string.companies_one_company_required), null);
            } else {
                company.setPreferred("0");
                // Only this star image changes; the adapter does not notify the list.
                v.setImageResource(R.drawable.star1);
            }

        } else {
            company.setPreferred("1");
            v.setImageResource(R.drawable.star5);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.company_favourite:
                // Errors from the toggle, such as an id CompanyManager does not find, are logged
                // and the click is dropped.
                try {
                    toggleButton((ImageView) v);
                } catch (Exception e) {
                    Logger.e(e);
                }
                break;
        }
    }
}
