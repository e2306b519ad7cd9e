/*
 * Lists chat partners with image, name, last connection time, and a count of their messages whose
 * read column is 1 in the messages content provider. Each row is inflated anew and runs its own
 * provider query when drawn.
 */
package com.CalreMex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalreMex.R;
import com.CalreMex.helper.Entity;
import com.CalreMex.provider.SafetyContract;

public class ChatListAdapter extends ArrayAdapter<Entity>{
    private Context context;
    private int layout;


    public ChatListAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.layout = resource;
    }


    static class ViewHolder
    {
        ImageView entityImage;
        TextView entityText;
        TextView entityTime;
        TextView notifications;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        convertView = layoutInflater.inflate(layout, parent, false);

        holder.entityImage = (ImageView) convertView.findViewById(R.id.chatListImage);
        holder.entityText = (TextView) convertView.findViewById(R.id.chatListRowText);
        holder.entityTime = (TextView) convertView.findViewById(R.id.chatListRowTime);
        holder.notifications = (TextView) convertView.findViewById(R.id.chatNotifications);

        holder.entityImage.setImageBitmap(getItem(position).getImage());
        holder.entityText.setText(getItem(position).getText());
        // The last_conexion string is put directly before the entity's last update text, with no
        // separator added.
        holder.entityTime.setText(context.getResources().getString(R.string.last_conexion).concat(getItem(position).getLastUpdate()));
        // Selects messages from this entity's email whose message_read column equals "1"; the two
        // arguments bind in order to the two placeholders.
        String whereMessage = "(message_sender_email = ?) and message_read = ? ";
        String[] selectionMessage = { getItem(position).getEmail(), "1" };
        Cursor messageCursor = context.getContentResolver().query(SafetyContract.Messages.CONTENT_URI, null, whereMessage, selectionMessage, null);
        // The count shows only when it is above zero; with no match, the notification view keeps
        // its layout text. Example: three matching rows display "3".
        if (messageCursor.getCount() > 0) {
        	holder.notifications.setText(String.valueOf(messageCursor.getCount()));
        }
        // Closed as soon as the count is read, so each drawn row releases its cursor.
        messageCursor.close();
        convertView.setTag(holder);
        return convertView;
    }
    
    
    
}
