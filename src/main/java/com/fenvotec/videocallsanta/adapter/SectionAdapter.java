/*
 * Backs the name list with three row kinds held in one list. Headers inflate list_section_header
 * and are not clickable. Name and group rows share list_name_row and differ only in their label,
 * the personalize_buy or personalize_saved string. setRows replaces the whole list and redraws,
 * and getItem returns Row objects so a click handler can tell the kinds apart with instanceof.
 */
package com.fenvotec.videocallsanta.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvotec.videocallsanta.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The name list: section headers, name rows (a name to choose or buy) and group rows (the saved
 * names under "Select name"). Name and group rows are R.id.personalize_items views.
 */
public class SectionAdapter extends BaseAdapter {

    /**
     * The text each row shows; the subclasses only mark the kind.
     */
    public abstract static class Row {
        public final String text;

        Row(String text) {
            this.text = text;
        }
    }

    public static class HeaderRow extends Row {
        public HeaderRow(String text) {
            super(text);
        }
    }

    public static class NameRow extends Row {
        public NameRow(String text) {
            super(text);
        }
    }

    public static class GroupRow extends Row {
        public GroupRow(String text) {
            super(text);
        }
    }

    /**
     * Held by reference, not copied, so changes to the passed list show only after another setRows
     * or notifyDataSetChanged.
     */
    private List<Row> rows = new ArrayList<>();

    public void setRows(List<Row> rows) {
        this.rows = rows;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Row getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a header and type 1 covers both other kinds, matching the two layouts so that
        // a recycled view always has the right layout.
        return getItem(position) instanceof HeaderRow ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are disabled, so the list delivers no clicks for them.
        return getItemViewType(position) == 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = getItem(position);
        boolean header = row instanceof HeaderRow;
        View view = convertView;
        // A recycled view always comes from the same view type, so it is reused as it is and only
        // its text is reset.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(
                    header ? R.layout.list_section_header : R.layout.list_name_row, parent, false);
        }
        // The label is set on every bind because a view from a name row may be reused for a group
        // row, and the other way round.
        if (header) {
            ((TextView) view).setText(row.text);
        } else {
            ((TextView) view.findViewById(R.id.personalize_names)).setText(row.text);
            ((TextView) view.findViewById(R.id.personalize_buy)).setText(
                    row instanceof GroupRow ? R.string.personalize_saved : R.string.personalize_buy);
        }
        return view;
    }
}
