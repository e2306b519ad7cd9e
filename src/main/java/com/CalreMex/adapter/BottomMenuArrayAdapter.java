/*
 * Backs a bottom menu list of entities, with an image and text per row and one highlighted row.
 * Callers can set an entity's image or look up its index by email; both matches ignore case and
 * stop at the first hit.
 */
package com.CalreMex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalreMex.R;
import com.CalreMex.helper.Entity;

public class BottomMenuArrayAdapter extends ArrayAdapter<Entity>{

	private Context context;
	private int layout;
	/**
	 * -1 means no row is highlighted; any other value that is not a row index also highlights
	 * none.
	 */
	public int selectedPosition;

	public BottomMenuArrayAdapter(Context context, int resource) {
		super(context, resource);
		this.context = context;
		this.layout = resource;
		
		selectedPosition = -1;
	}

	/**
	 * Only stores the index; nothing is redrawn until the views are rebuilt, for example after
	 * notifyDataSetChanged.
	 */
	public void setSelectedPosition(int pos){
		if(selectedPosition != pos) {
			selectedPosition = pos;
		}
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void addImageToEntity(String email, Bitmap entityImage) {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getEmail().equalsIgnoreCase(email)) {
				getItem(i).setImage(entityImage);
				break;
			}
		}
		// Runs even when no email matches, so the list redraws either way.
		notifyDataSetChanged();
	}

	/**
	 * Example: with emails a@x and B@x, looking up b@X returns 1, and an email not in the list
	 * returns -1.
	 */
	public int entityAtPosition(String email) {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getEmail().equalsIgnoreCase(email)) {
				return i;
			}
		}
		return -1;	
	}

	static class ViewHolder
	{
		ImageView bottomMenuImage;
		TextView bottomMenuText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if(convertView==null)
		{
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			convertView = layoutInflater.inflate(layout, parent, false);

			holder = new ViewHolder();
			
			holder.bottomMenuImage = (ImageView) convertView.findViewById(R.id.bottomMenuImage);
			holder.bottomMenuText = (TextView) convertView.findViewById(R.id.bottomMenuText);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// Only the row at selectedPosition gets the bg_button_bottom background; a recycled row loses it.
		if (position == selectedPosition) {
			convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_button_bottom));
		}
		else {
			convertView.setBackgroundDrawable(null);
		}

		holder.bottomMenuImage.setImageBitmap(getItem(position).getImage());
		holder.bottomMenuText.setText(getItem(position).getText());
		return convertView;
	}

}
