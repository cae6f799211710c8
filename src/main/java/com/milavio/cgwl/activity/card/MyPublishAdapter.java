/*
 * Binds the raw maps of the published-entries list to rows of col_publish_item. Each row shows the
 * head image through the shared ImageLoader, the publisher's name, organisation plus role, the
 * creation time, the title and the click count. The list is held by reference, so rows follow
 * whatever the owning screen has added or cleared once the adapter is notified.
 */
package com.milavio.cgwl.activity.card;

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

public class MyPublishAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Map> data;
    private Context context;
    private ImageLoader imageLoader;

    public MyPublishAdapter(Context context,List<Map> data){
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.data= data;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return this.data.size();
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

        Map map = data.get(position);

        // If a binding step throws, the row comes back with only the fields set so far; if
        // inflation itself throws, the untouched convertView is returned, which can be null.
        try{
            convertView = inflater.inflate(R.layout.col_publish_item,null);

            ImageView userHead = (ImageView) convertView.findViewById(R.id.user_head);
            TextView userName = (TextView) convertView.findViewById(R.id.user_name);
            TextView userRole = (TextView) convertView.findViewById(R.id.user_role);
            TextView creatTime = (TextView) convertView.findViewById(R.id.creat_time);

            TextView title = (TextView) convertView.findViewById(R.id.publish_title);

            TextView clickNum = (TextView) convertView.findViewById(R.id.pub_browse_num);


            String headUrl = StringUtils.toString(map.get("manPhoto"));
            if(!headUrl.contains("http://wx.")){
                headUrl = ReadProperties.getPropertyByStr("server.url.img")+headUrl;
            }
            imageLoader.displayImage(headUrl,userHead);
            // Cast to String, so a non-String value throws ClassCastException and stops binding
            // for this row.
            userName.setText((String)map.get("publishMan"));
            // Organisation and role are joined with no separator, e.g. "Org" and "Admin" show as
            // "OrgAdmin".
            userRole.setText(StringUtils.toString(map.get("orgName"))+StringUtils.toString(map.get("roleName")));
            creatTime.setText((String)map.get("createTime"));

            title.setText((String)map.get("title"));

            clickNum.setText((String)map.get("clickNum"));

        }catch (Exception e){
            e.printStackTrace();
        }

        return convertView;
    }
}
