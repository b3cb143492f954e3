/*
 * Shows each string of the given list as one text row, reusing recycled rows through a holder kept
 * in the view tag. Only the row at the chosen index gets a grey-blue background, and every other
 * row is set transparent.
 */
package br.com.dorvotia.mobponto.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.dorvotia.mobponto.R;

import java.util.List;

public class ListViewAdapter extends ArrayAdapter<String>
{
	List<String> list;
	Context mContext;
	LayoutInflater mInflater;
	/**
	 * Stays -1 when the constructor receives a negative index, and -1 matches no position, so then
	 * no row is highlighted.
	 */
	int selectedIndex = -1;
	
	public ListViewAdapter(Context ctx, int textViewResourceId, List<String> items,int selectedIndex)
	{
		super(ctx, textViewResourceId, items);
		this.mContext = ctx;
		this.list = items;
		this.mInflater = LayoutInflater.from(ctx);
		
		if(selectedIndex >= 0){ this.selectedIndex = selectedIndex; }
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.list_view_adapter, null);
			viewHolder = new ViewHolder();
			viewHolder.mTextView = (TextView) convertView.findViewById(R.id.mTextViewId);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Position comes from the list widget and is expected to be within the list's size.
		viewHolder.mTextView.setText(list.get(position));
		
		// The background is set on every call because a recycled view may still carry the
		// highlight of the row it showed before.
		if(position == selectedIndex)
		{
			viewHolder.mTextView.setBackgroundColor(Color.rgb(161, 179, 197));
		}
		else
		{
			viewHolder.mTextView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		return convertView;
	}
	
	class ViewHolder
	{
		TextView mTextView;
	}
}
