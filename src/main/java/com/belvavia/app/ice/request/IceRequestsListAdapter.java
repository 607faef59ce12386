/*
 * Shows each ICE request as a row with its author's full name and its creation date and time,
 * formatted with the device's settings. The list is kept in its own field and not passed to
 * ArrayAdapter, so getCount and getView read only that field while the base adapter's own storage
 * stays empty.
 */
package com.belvavia.app.ice.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvavia.R;
import com.belvavia.model.session.ICERequest;
import com.belvavia.utils.PrefUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class IceRequestsListAdapter extends ArrayAdapter<ICERequest> {
    private static final String TAG = IceRequestsListAdapter.class.getSimpleName();

    private List<ICERequest> objects;
    private java.text.DateFormat dateFormat;
    private java.text.DateFormat timeFormat;

    public IceRequestsListAdapter(Context context, List<ICERequest> objects) {
        super(context, android.R.layout.simple_list_item_1);
        this.objects = objects;
        PrefUtils.getUserID(getContext());
        dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
        timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return objects == null ? 0 : objects.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as it is; only a missing row is inflated.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.ice_request_list_row, parent, false);
        }

        TextView nameView = (TextView) convertView.findViewById(R.id.connection_name);
        TextView adressView = (TextView) convertView.findViewById(R.id.connection_adress);

        ICERequest request = objects.get(position);

        nameView.setText(request.getAuthor().getFullName());

        // The timestamp is taken as seconds; multiplying by 1000L gives milliseconds in long
        // arithmetic, so 1500000000 becomes 1500000000000.
        Date createDate = new Date(request.getDeviceTimestamp()*1000L);
        // The date and the time are joined by one space, each in the device's own format.
        adressView.setText(dateFormat.format(createDate) + " " + timeFormat.format(createDate));

        return convertView;
    }

}
