/*
 * Binds a list of maps, one map per entry, to rows built from the pro_list_item layout. getView
 * reads fixed keys from the map at the given position and fills the avatar, publisher name,
 * organization-and-role line, creation time, title and photo strip, resolving a relative avatar
 * path against the configured image server first.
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

public class QdAdapter extends BaseAdapter {

    private Context context;
    /**
     * Each element is cast to Map in getView, and getCount and getItem index this list directly.
     */
    private List data;
    private LayoutInflater inflater=null;
    private ImageLoader imageLoader;

    public QdAdapter(Context context, List data){
        this.context = context;
        this.data = data;
        inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();
    }

    public int getCount(){
        return this.data.size();
    }

    public Object getItem(int i){
        return data.get(i);
    }
    public long getItemId(int i){
        // The id is simply the position.
        return i;
    }

    public View getView(int position,View row,ViewGroup group){
        Map map = (Map)data.get(position);
        // A new row is inflated on every call with no parent, and the recycled row argument is not
        // used.
        View view = inflater.inflate(R.layout.pro_list_item,null);

        ImageView userHead = (ImageView) view.findViewById(R.id.user_head);
        TextView userName = (TextView) view.findViewById(R.id.user_name);
        TextView userRole = (TextView)view.findViewById(R.id.user_role);
        TextView creatTime = (TextView)view.findViewById(R.id.creat_time);
        TextView title = (TextView)view.findViewById(R.id.pro_title);
        String url = StringUtils.toString(map.get("manPhoto"));
        if(!url.contains("http://wx.")){
            url = ReadProperties.getPropertyByStr("server.url.img")+url;
        }
        imageLoader.displayImage(url,userHead);
        userName.setText(StringUtils.toString(map.get("publishMan")));
        // Organization and role are joined with no separator between them.
        userRole.setText(StringUtils.toString(map.get("orgName"))+StringUtils.toString(map.get("roleName")));
        creatTime.setText(StringUtils.toString(map.get("createTime")));
        title.setText((String) map.get("channelName"));
        PhotoView photoView = (PhotoView)view.findViewById(R.id.photoView);
        // The "phosts" value is handed to the PhotoView as the same list object.
        photoView.setUrls((ArrayList) map.get("phosts"));
        return  view;
    }

}
