/*
 * Renders a chat conversation. A message goes in a right-side row when its sender matches the
 * signed-in account's email, ignoring case, and in a left-side row otherwise. A row whose message
 * has an H value and an _id other than -1 shows an icon and opens ShowPlacesOnMapsActivity for
 * that row when tapped. isEnabled makes every row report as disabled, so only these per-row
 * listeners react to taps.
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
import com.CalreMex.activity.ShowPlacesOnMapsActivity;
import com.CalreMex.helper.ChatMessage;
import com.CalreMex.utils.ServerRequestConstant;

public class ChatArrayAdapter extends ArrayAdapter<ChatMessage> implements ServerRequestConstant {
	private static final String TAG = "ChatArrayAdapter";
	private Context context;
	private String my_email;

	public ChatArrayAdapter(Context ctx, int resource) {
		super(ctx, resource);
		context = ctx;
		// Read once at construction from the connectionPrefs preferences; if the key is absent,
		// the empty default is used for every sender comparison.
		my_email = context.getSharedPreferences("connectionPrefs",Context.MODE_PRIVATE).getString(PARAM_CUENTA, "");
	}


	@Override
	public boolean isEnabled(int position) {
		return false;
	}


	static class ViewHolder {
		TextView hourText;
		TextView messageText;
		ImageView messageH;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A row is inflated on every call and convertView is ignored, so a recycled row can never
		// bring the other side's layout or a stale click listener.
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		ViewHolder holder = new ViewHolder();
		if (getItem(position).getSender().equalsIgnoreCase(my_email)) {
			convertView = layoutInflater.inflate(R.layout.chat_conversation_row_right, parent, false);
			holder.messageText = (TextView) convertView.findViewById(R.id.chat_conversation_row_message_right);
			holder.hourText = (TextView) convertView.findViewById(R.id.chat_conversation_row_time_right);
			holder.messageH = (ImageView) convertView.findViewById(R.id.chat_conversation_row_right_h);
		}
		else {
			convertView = layoutInflater.inflate(R.layout.chat_conversation_row_left, parent, false);
			holder.messageText = (TextView) convertView.findViewById(R.id.chat_conversation_row_message_left);
			holder.hourText = (TextView) convertView.findViewById(R.id.chat_conversation_row_time_left);
			holder.messageH = (ImageView) convertView.findViewById(R.id.chat_conversation_row_left_h);
		}

		// An _id of -1 is treated like a missing H value: the icon is hidden and no listener is
		// set.
		if (getItem(position).getH() != null && -1 != getItem(position).get_id()) {
			Log.d(TAG, "this is clickable");
			holder.messageH.setVisibility(View.VISIBLE);
			
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The context must be an Activity for the transition call that follows. The
					// map screen gets the message's row id, the place type "MH" and the portrait
					// flag.
					Intent goToMap = new Intent(context, ShowPlacesOnMapsActivity.class);
					goToMap.putExtra("row-in-table", getItem(position).get_id());
					goToMap.putExtra("type-of-place", "MH");
					goToMap.putExtra("portrait-orientation", true);
					context.startActivity(goToMap);
					((Activity)context).overridePendingTransition(R.anim.push_left_in, R.anim.hold);
				}
			});
		}
		else {
			holder.messageH.setVisibility(View.GONE);
		}
		
		holder.hourText.setText(getItem(position).getDate());
		holder.messageText.setText(getItem(position).getMessage());


		convertView.setTag(holder);
		return convertView;
	}



}
