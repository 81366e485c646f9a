/*
 * Shows the blacklist entries held by BlackListManager and lets the user remove one. Loading and
 * removal both run through LoaderActivity started for a result, with request codes 900 and 1000.
 * onActivityResult looks only at the result code, so an OK from either request rebuilds the
 * adapter from BlackListManager's current entries. A cancel that carries a "message" extra shows
 * that message in an alert. Tapping a row asks for confirmation before removal starts.
 */
package com.quadaren.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quadaren.mobile.R;
import com.quadaren.mobile.adapter.BlackListItemAdapter;
import com.quadaren.mobile.model.BlackListEntry;
import com.quadaren.mobile.model.BlackListManager;

public class BlackListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView entriesList;
    /**
     * Null until the first OK result arrives, which is why onResume checks it.
     */
    private BlackListItemAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View _viewRoot = inflater.inflate(R.layout.activity_blacklist, null);

        entriesList = (ListView) _viewRoot.findViewById(R.id.blacklist_list);
        entriesList.setOnItemClickListener(this);
        this.setHeaderTitle(getString(R.string.action_blacklist));

        // Loading starts as soon as the view is created; the list stays empty until LoaderActivity
        // returns OK.
        loadBlacklist();

        return _viewRoot;
    }

    private void initAdapter() {
        adapter = new BlackListItemAdapter(getActivity(), BlackListManager.getEntries());
        entriesList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void loadBlacklist() {
        Intent intent = new Intent(getActivity(), LoaderActivity.class);
        startActivityForResult(intent, 900);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other result codes are ignored, and a cancel without a "message" extra passes silently.
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                if (data != null && data.hasExtra("message"))
                    standardAlertDialog(getString(R.string.alert), data.getExtras().getString("message"), null);
                break;
            case Activity.RESULT_OK:
                initAdapter();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int pos, long id) {
        // The bounds check guards against a stale position if the manager's entries have shrunk
        // since the list was drawn; the entry is kept final so the listener can use it.
        if (!BlackListManager.isEmpty() && pos < BlackListManager.getEntries().size()) {
            final BlackListEntry entry = BlackListManager.getEntries().get(pos);

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button starts removal; the negative button just closes the
                    // dialog.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            Intent intent = new Intent(getActivity(), LoaderActivity.class);
                            // The company and driver ids tell LoaderActivity which entry to
                            // remove; its OK result then reloads the list through
                            // onActivityResult.
                            intent.putExtra("company_id", entry.CompanyId);
                            intent.putExtra("driver_id", entry.DriverId);
                            startActivityForResult(intent, 1000);

                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setPositiveButton("Да", dialogClickListener)
                    .setNegativeButton("Нет", dialogClickListener);

            LinearLayout layout = new LinearLayout(this.getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);

            ImageView image = new ImageView(this.getActivity());
            image.setImageResource(R.drawable.dialog_question);
            image.setPadding(0,20,0,0);

            TextView text = new TextView(this.getActivity());
            // The question text is formatted with the entry's BoardNumber in place of %s.
            text.setText(String.format("Удалить борт %s из черного списка?", entry.BoardNumber));
            text.setGravity(Gravity.CENTER);
            text.setTextSize(20);

            layout.addView(image);
            layout.addView(text);
            builder.setView(layout);

            builder.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped before the first successful load, when no adapter exists yet; otherwise the list
        // views are refreshed each time the fragment resumes.
        if (adapter != null) {
            adapter.notifyDataSetInvalidated();
        }
    }
}
