/*
 * Lists pending invitations, one row per invitation with a name and two buttons, and opens an
 * AddFriendDialogFragment when either button is pressed. The add button passes 1 and the reject
 * button passes 0 as the dialog's choice. Both also pass this adapter, the row's item and
 * position, and the constructor's handler, so the dialog can send its message and remove the row.
 */
package com.CalreMex.adapter;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.CalreMex.R;
import com.CalreMex.helper.Entity;

public class AddRejectFriendAdapter extends ArrayAdapter<Entity> {
	private FragmentActivity activity;
	private int layout;
	private Handler handler;
	/**
	 * Set to this in the constructor so the anonymous click listeners can hand the adapter itself
	 * to the dialog, since inside them this is the listener.
	 */
	private ArrayAdapter<Entity> adapter;
	
	public AddRejectFriendAdapter(FragmentActivity activity, int resource, Handler handler) {
		super(activity, resource);
		this.activity = activity;
		this.layout = resource;
		this.handler = handler;
		this.adapter = this;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// A recycled row keeps its ViewHolder in the tag, which saves the three findViewById
		// lookups.
		if(convertView==null)
		{
			LayoutInflater layoutInflater = LayoutInflater.from(activity);
			convertView = layoutInflater.inflate(layout, parent, false);
			
			holder = new ViewHolder();
			holder.entityText = (TextView) convertView.findViewById(R.id.pending_request_name);
			holder.addButton = (Button) convertView.findViewById(R.id.pending_request_add);
			holder.rejectButton = (Button) convertView.findViewById(R.id.pending_request_reject);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		

		holder.entityText.setText(getItem(position).getText());
		
		// Listeners are set again on every call because a recycled row's buttons still carry the
		// listeners for its previous position.
		holder.rejectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AddFriendDialogFragment dialog = new AddFriendDialogFragment(activity, adapter, getItem(position), 0,position, handler);
				dialog.show(activity.getSupportFragmentManager(), "");
			}
		});
		
		holder.addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AddFriendDialogFragment dialog = new AddFriendDialogFragment(activity, adapter, getItem(position), 1,position, handler);
				dialog.show(activity.getSupportFragmentManager(), "");
			}
		});
		
		return convertView;
	}

	static class ViewHolder
	{
		TextView entityText;
		Button addButton;
		Button rejectButton;
	}
	
}
