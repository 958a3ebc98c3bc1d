/*
 * Reuses the recycled row view when there is one, else inflates the given layout, and fills its
 * name and status TextViews. Ids and strings are looked up by name at run time. A row layout that
 * lacks either view just leaves that part out.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The list of consoles of the discovery screen: each row (the given layout) shows the console's
 * name and whether it is running or resting.
 */
class CompanionUtilServerListAdapter extends ArrayAdapter<CompanionUtilServerData> {
	private final int mResource;

	CompanionUtilServerListAdapter(Context context, int resource, List<CompanionUtilServerData> list) {
		super(context, resource, list);
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates with attachToRoot false, because the list view adds the row itself.
		View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(mResource, parent, false);
		CompanionUtilServerData serverData = getItem(position);
		TextView name = (TextView) view.findViewById(resourceId("id", "com_ralverio_companionutil_id_column_name_text"));
		if (name != null) {
			name.setText(serverData.getName());
		}
		TextView status = (TextView) view.findViewById(resourceId("id", "com_ralverio_companionutil_id_column_status_text"));
		if (status != null) {
			if (serverData.getStatus() == 1) {
				status.setText(resourceId("string", "com_ralverio_companionutil_msg_comp_running"));
			} else if (serverData.getStatus() == 2) {
				status.setText(resourceId("string", "com_ralverio_companionutil_msg_comp_rest"));
			} else {
				// Cleared explicitly so that a recycled row doesn't keep the previous console's
				// status.
				status.setText("");
			}
		}
		return view;
	}

	private int resourceId(String type, String name) {
		return CompanionUtilResource.getResourceId(getContext(), type, name);
	}
}
