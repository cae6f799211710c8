/*
 * Turns a list of leader maps into rows built from pro_list_item, each showing the publisher's
 * head image, name, organisation and role, the time, the leaderName title and a photo strip. The
 * adapter reads the caller's list in place, so the owner changes that list and then calls
 * notifyDataSetChanged. getItem returns the raw map and getItemId is just the position.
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

/**
 * Rows of the leader list, one Map per leader, titled with leaderName.
 */
public class LxAdapter extends BaseAdapter {

    private Context context;
    /**
     * Assigned directly from the constructor argument, so it is the caller's own list.
     */
    private List data;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;

    public LxAdapter(Context context, List data) {
        this.context = context;
        this.data = data;
        inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map map = (Map) data.get(position);
        // A new row is inflated on every call, so nothing from an earlier row carries over.
        convertView = inflater.inflate(R.layout.pro_list_item, null);
        ImageView userHead = (ImageView) convertView.findViewById(R.id.user_head);
        TextView userName = (TextView) convertView.findViewById(R.id.user_name);
        TextView userRole = (TextView) convertView.findViewById(R.id.user_role);
        TextView creatTime = (TextView) convertView.findViewById(R.id.creat_time);
        TextView title = (TextView) convertView.findViewById(R.id.pro_title);

        String headUrl = StringUtils.toString(map.get("manPhoto"));
        if (!headUrl.contains("http://wx.")) {
            headUrl = ReadProperties.getPropertyByStr("server.url.img") + headUrl;
        }
        imageLoader.displayImage(headUrl, userHead);
        userName.setText(StringUtils.toString(map.get("publishMan")));
        // Organisation and role are joined with no separator, e.g. orgName A and roleName B show
        // as AB.
        userRole.setText(StringUtils.toString(map.get("orgName")) + StringUtils.toString(map.get("roleName")));
        creatTime.setText(StringUtils.toString(map.get("createTime")));
        title.setText((String) map.get("leaderName"));

        PhotoView photoView = (PhotoView) convertView.findViewById(R.id.photoView);
        // The phosts entry of the row map goes to the photo strip as it is.
        photoView.setUrls((ArrayList) map.get("phosts"));
        return convertView;
    }

}
