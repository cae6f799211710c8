/*
 * Turns each map in the given list into one course row: poster photo, name, organisation plus
 * role, creation time, title, time, address and a sign-up count. getItem hands back the raw map,
 * and the list's click handler reads entityId from it.
 */
package com.milavio.cgwl.activity.college;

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

import java.util.List;
import java.util.Map;

public class EventAdapter extends BaseAdapter {
    private Context context;
    private ImageLoader imageLoader;
    private List<Map> data;
    private LayoutInflater inflater;

    /**
     * Keeps the caller's list reference rather than a copy, so rows the owner adds or clears
     * appear after notifyDataSetChanged.
     */
    public EventAdapter(Context context, List<Map> data) {
        this.context = context;
        this.data = data;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = ImageLoader.getInstance();
    }


    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * Row ids are just positions, so they change whenever the list is cleared and reloaded.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, String> map = data.get(position);
        // A new row is inflated on every call, and convertView is not reused.
        View view = inflater.inflate(R.layout.col_event_item, null);
        ImageView userHead = (ImageView) view.findViewById(R.id.user_head);
        TextView userName = (TextView) view.findViewById(R.id.user_name);
        TextView userRole = (TextView) view.findViewById(R.id.user_role);
        TextView creatTime = (TextView) view.findViewById(R.id.creat_time);
        TextView title = (TextView) view.findViewById(R.id.event_title);
        TextView time = (TextView) view.findViewById(R.id.event_time);
        TextView address = (TextView) view.findViewById(R.id.event_address);
        TextView attent = (TextView) view.findViewById(R.id.event_attent);

        String headUrl = StringUtils.toString(map.get("manPhoto"));
        if(!headUrl.contains("http://wx.")){
            headUrl = ReadProperties.getPropertyByStr("server.url.img") + headUrl;
        }
        imageLoader.displayImage(headUrl,userHead);
        userName.setText(map.get("publishMan"));
        userRole.setText(StringUtils.toString(map.get("orgName")) + StringUtils.toString(map.get("roleName")));
        creatTime.setText(map.get("createTime"));
        title.setText(map.get("courseTitle"));
        time.setText(map.get("courseTime"));
        address.setText(map.get("courseAddr"));
        attent.setText(map.get("attendNum") + "人已报名" );
        return view;
    }


}
