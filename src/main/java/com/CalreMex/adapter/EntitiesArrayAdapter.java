/*
 * Lists entities as rows with an image, a title and an arrow; an entity without text gets a row
 * with the image and arrow hidden.
 */
package com.CalreMex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalreMex.R;
import com.CalreMex.helper.Entity;

public class EntitiesArrayAdapter extends ArrayAdapter<Entity>{
    private Context context;
    private int layout;

   
    public EntitiesArrayAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.layout = resource;
    }
    

    static class ViewHolder
    {
        ImageView entityImage;
        TextView entityText;
        ImageView entityArrow;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // A row is inflated on every call, so views hidden for a textless entity never carry over
        // to another row.
        convertView = layoutInflater.inflate(layout, parent, false);
        
        holder.entityImage = (ImageView) convertView.findViewById(R.id.entityImage);
        holder.entityText = (TextView) convertView.findViewById(R.id.entityTitle);
        holder.entityArrow = (ImageView) convertView.findViewById(R.id.arrowList);
        
        
        // Null and empty text are handled alike: the image and arrow are hidden, the title keeps
        // its layout text, and the entity's image is not used.
        if (getItem(position).getText() == null || "".equals(getItem(position).getText())) {
        	holder.entityImage.setVisibility(View.GONE);
        	holder.entityArrow.setVisibility(View.GONE);
        }
        else {
        	holder.entityImage.setImageBitmap(getItem(position).getImage());
        	holder.entityText.setText(getItem(position).getText());
        }
        
        convertView.setTag(holder);
        return convertView;
    }
}
