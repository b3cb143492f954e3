/*
 * Fills list rows from a string array and highlights at most one row, the one at the index given
 * to the constructor. getView reuses recycled row views through a ViewHolder stored in the view's
 * tag, so the TextView lookup happens once per inflated row.
 */
package br.com.dorvotia.mobponto.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.dorvotia.mobponto.R;

// Adapter class
public class CustomAdapter extends ArrayAdapter<String> {

    Context mContext;
    String[] list;
    LayoutInflater mInflater;
    /**
     * -1 means no row is highlighted, since no position matches it.
     */
    int selectedIndex = -1;

    public CustomAdapter(Context context, int textViewResourceId, String[] list, int selectedIdx) {
        super(context, textViewResourceId, list);
        mContext = context;
        this.list = list;
        mInflater = LayoutInflater.from(context);
        // A negative selectedIdx leaves the default of -1, so nothing is highlighted.
        if (selectedIdx >= 0)
            selectedIndex = selectedIdx;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new row is inflated only when no recycled view is offered. Otherwise the cached holder
        // is read back from the tag set here.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.list_locais, null);

            holder = new ViewHolder();
            holder.mTextView = (TextView) convertView.findViewById(R.id.mTextViewId);

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        holder.mTextView.setText(list[position]);

        if (position == selectedIndex) {
            holder.mTextView.setBackgroundColor(Color.rgb(161, 179, 197)); // #A1B3C5
        } else {
            // The background is reset explicitly, because a recycled view may come from the
            // highlighted row and would otherwise keep its color.
            holder.mTextView.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    class ViewHolder {
        TextView mTextView;
    }
}
