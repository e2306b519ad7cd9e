package com.CalreMex.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.CalreMex.R;
import com.CalreMex.helper.Tag;

import java.util.ArrayList;

/**
 * The tag buttons of an entity. Each is a TextView, not a Button, so the GridView's item click
 * listener receives the click.
 */
public class TagButtonsAdapter extends ArrayAdapter<Tag> {
	private Context context;

	public TagButtonsAdapter(Context context, ArrayList<Tag> tags) {
		super(context, 0, tags);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView button = (TextView) convertView;
		if (button == null) {
			button = new TextView(context);
			int padding = context.getResources().getDimensionPixelSize(R.dimen.size_10dp);
			button.setPadding(padding, padding, padding, padding);
			button.setGravity(Gravity.CENTER);
			button.setBackgroundResource(R.drawable.bg_button_selector);
			button.setTextColor(context.getResources().getColor(R.color.white));
		}
		button.setText(getItem(position).getName());
		return button;
	}
}
