/*
 * Shows a list of alerts in which the type string picks the icon, the text taken from the alert
 * value, and what a tap does. M alerts show plain text. V alerts open OpenUrlActivity, and P and H
 * alerts open ShowPlacesOnMapsActivity for the alert's row id with type P or H. V, P and H values
 * are pipe-separated fields that getView and the start methods split the same way. Each row is
 * inflated anew on every call.
 */
package com.CalreMex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalreMex.R;
import com.CalreMex.activity.OpenUrlActivity;
import com.CalreMex.activity.ShowPlacesOnMapsActivity;
import com.CalreMex.helper.Alert;
import com.CalreMex.utils.ServerResponseConstant;

public class EntitiesMessagesAdapter extends ArrayAdapter<Alert>{
	private static final String TAG = "EntitiesMessagesAdapter";
	private Context context;
	private int layout;


	public EntitiesMessagesAdapter(Context context, int resource) {
		super(context, resource);
		this.context = context;
		this.layout = resource;
	}

	static class ViewHolder
	{
		ImageView alertType;
		TextView alertText;
		ImageView alertArrow;
		TextView alertTime;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		 

		ViewHolder holder = new ViewHolder();
		Alert alert = getItem(position);
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		convertView = layoutInflater.inflate(layout, parent, false);

		holder.alertType = (ImageView) convertView.findViewById(R.id.alert_type);
		holder.alertArrow = (ImageView) convertView.findViewById(R.id.alert_arrow);
		holder.alertText = (TextView) convertView.findViewById(R.id.alert_text);
		holder.alertTime = (TextView) convertView.findViewById(R.id.alert_time);
		
		// A type not in ServerResponseConstant stays UNKNOWN_KEY and reaches the default branch,
		// so the row shows only its time, with the layout's icon and text.
		ServerResponseConstant enumConversion = ServerResponseConstant.UNKNOWN_KEY;
		if (ServerResponseConstant.contains(alert.getType()))
			enumConversion = ServerResponseConstant.valueOf(alert.getType()); 
		
		switch (enumConversion) {
		case M:
			holder.alertType.setImageResource(R.drawable.icon_entity_message);
			holder.alertArrow.setVisibility(View.GONE);
			// An empty value falls back to the message_confirmation string.
			if (alert.getValue().length() > 0) holder.alertText.setText(alert.getValue());
			else {
				holder.alertText.setText(context.getResources().getString(R.string.message_confirmation));
			}
			break;
		case V:
			holder.alertType.setImageResource(R.drawable.icon_entity_link);
			holder.alertArrow.setVisibility(View.VISIBLE);
			Log.d(TAG, "the value is " + alert.getValue());
			// The -1 limit keeps trailing empty fields, so x|y| gives three fields. V values need
			// at least two fields, and startV reads a third. Example: for x|y|z the row shows y,
			// and a tap opens URL x with title z.
			String[] vAlert = alert.getValue().split("\\|", -1);
			holder.alertText.setText(vAlert[1]);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startV(getItem(position));
				}
			});
			break;
		case P:
			holder.alertType.setImageResource(R.drawable.icon_entity_map);
			holder.alertArrow.setVisibility(View.VISIBLE);
			// The first field is the text shown; the map screen receives the row id, not the
			// value.
			String[] pAlert = alert.getValue().split("\\|", -1);
			holder.alertText.setText(pAlert[0]);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startP(getItem(position));
				}
			});
			break;

		case H:
			holder.alertType.setImageResource(R.drawable.icon_entity_one_place);
			holder.alertArrow.setVisibility(View.VISIBLE);
			String[] hAlert = alert.getValue().split("\\|", -1);
			holder.alertText.setText(hAlert[0]);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startH(getItem(position));
				}
			});
			break;

		default:
			break;
		}
		holder.alertTime.setText(alert.getDate());
		
		convertView.setTag(holder);
		return convertView;
	}

	
	/**
	 * The context must be an Activity for the transition call. The listener passes the item
	 * fetched from the adapter by position at tap time.
	 */
	private void startV(Alert alert) {
		Intent web = new Intent(context, OpenUrlActivity.class);
		String[] vAlert = alert.getValue().split("\\|", -1);
		web.putExtra("url", vAlert[0]);
		web.putExtra("title", vAlert[2]);
		context.startActivity(web);
		((Activity)context).overridePendingTransition(R.anim.push_left_in, R.anim.hold);
	}
	
	/**
	 * Same as startH apart from the place type P; neither passes the portrait flag that
	 * ChatArrayAdapter sets.
	 */
	private void startP(Alert alert) {
		Intent goToMap = new Intent(context, ShowPlacesOnMapsActivity.class);
		goToMap.putExtra("row-in-table", alert.get_id());
		goToMap.putExtra("type-of-place", "P");
		context.startActivity(goToMap);
		((Activity)context).overridePendingTransition(R.anim.push_left_in, R.anim.hold);
	}

	private void startH(Alert alert) {
		Intent goToMap = new Intent(context, ShowPlacesOnMapsActivity.class);
		goToMap.putExtra("row-in-table", alert.get_id());
		goToMap.putExtra("type-of-place", "H");
		context.startActivity(goToMap);
		((Activity)context).overridePendingTransition(R.anim.push_left_in, R.anim.hold);
	}
}
