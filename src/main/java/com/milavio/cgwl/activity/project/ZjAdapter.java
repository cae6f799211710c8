/*
 * Feeds a list of fund entries, each a Map from the server, to a list view as rows. getView
 * inflates the pro_list_item layout, fills in the publisher's photo, name, organization plus role
 * and creation time, builds a title line from the fund name and amount, and hands the entry's
 * photo list to a PhotoView. The adapter holds the caller's list by reference and reads it on
 * every call.
 */
package com.milavio.cgwl.activity.project;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.milavio.cgwl.R;
import com.milavio.cgwl.utils.ReadProperties;
import com.milavio.cgwl.utils.StringUtils;
import com.milavio.cgwl.views.PhotoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZjAdapter extends BaseAdapter {
    private List data;
    private LayoutInflater inflater;
    private Context context;
    private ImageLoader imageLoader;

    public ZjAdapter(Context context, List data){
        this.context = context;
        this.data = data;
        this.inflater = LayoutInflater.from(context);

        this.imageLoader = ImageLoader.getInstance();
    }
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when entries are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Map item = (Map) data.get(position);
        // A new row is inflated on every call and convertView is not reused, so no state carries
        // over from one row to another.
        View listItem = inflater.inflate(R.layout.pro_list_item, null);
        ImageView u_img = (ImageView) listItem.findViewById(R.id.user_head);
        TextView user_name = (TextView) listItem.findViewById(R.id.user_name);
        TextView user_role = (TextView) listItem.findViewById(R.id.user_role);
        TextView creatTime = (TextView) listItem.findViewById(R.id.creat_time);
        TextView title = (TextView) listItem.findViewById(R.id.pro_title);

        String manPhoto = StringUtils.toString(item.get("manPhoto"));
        if(!manPhoto.contains("http://wx.")){
            manPhoto = ReadProperties.getPropertyByStr("server.url.img") + manPhoto;
        }
        imageLoader.displayImage(manPhoto, u_img);

        user_name.setText(StringUtils.toString(item.get("publishMan")));
        // Organization and role are joined with no separator between them.
        user_role.setText(StringUtils.toString(item.get("orgName")) + StringUtils.toString(item.get("roleName")));
        creatTime.setText(StringUtils.toString(item.get("createTime")));
        // For fundName "Growth" and fundLimit "500" this builds "Growth/500万". A missing value
        // shows as the text null, and a value that is not a String fails the cast.
        title.setText((String) item.get("fundName") + "/" + (String) item.get("fundLimit") + "万");
        PhotoView photoView = (PhotoView) listItem.findViewById(R.id.photoView);
        // The entry's "phosts" list of Maps is passed on unchanged, even when it is absent.
        photoView.setUrls((ArrayList<Map>)item.get("phosts"));
        return listItem;
    }
}
