/*
 * Feeds audit records to a list view, one row per record, in ascending order of the tool's arm
 * time. The constructor sorts the given list in place, so the caller's list is reordered too.
 * getView inflates a new row on every call and ignores the recycled view. It then fills in the
 * serial, date and QA summary and tints the card by QA result.
 */
package com.cyletec.coreorientation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AuditAdapter extends BaseAdapter {
    List<AuditRecord> _records;
    LayoutInflater inflater;
    Context _context;

    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

    public AuditAdapter(Context context, List<AuditRecord> records) {
        _context = context;
        inflater = LayoutInflater.from(context);
        _records = records;
        Collections.sort(_records);
    }

    @Override
    public int getCount() {
        return _records.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Grab a fresh instance of the view
        View listViewItem = inflater.inflate(R.layout.audit_list_item, null);

        // Pick up variables
        TextView listSerial = listViewItem.findViewById(R.id.list_serial);
        TextView listDate = listViewItem.findViewById(R.id.list_date);
        TextView listPassfail = listViewItem.findViewById(R.id.list_passfail);
        LinearLayout cardView = listViewItem.findViewById(R.id.list_card);

        // Depth and dip print with two decimals in the default locale: depth 12.345, name AB1 and
        // dip -45.678 give "12.35m AB1 Dip -45.68".
        listSerial.setText(String.format("%.2fm %s Dip %.2f",_records.get(i).Tool.Depth, _records.get(i).Tool.DeviceName, _records.get(i).Dip));
        listDate.setText(dateFormat.format(_records.get(i).Tool.MarkTime));
        listPassfail.setText(_records.get(i).QASummary);

        // Manage card views
        switch (_records.get(i).QAPass) {
            case -1:
                cardView.setBackgroundResource(R.drawable.rect_error);
                break;
            case 1:
                cardView.setBackgroundResource(R.drawable.rect_caution);
                break;
        }

        return listViewItem;
    }
}
