/*
 * Binds a list of maps, one per posted item, to the rows of a list view. Each row shows the
 * poster's head image, name, organisation plus role, creation time, title and a photo strip.
 * getView reads the map at the given position by fixed keys and fills a freshly inflated
 * col_seek_item layout, loading head images through the shared ImageLoader instance. The
 * constructor keeps the caller's list itself, so the row count follows that list's current size.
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
import com.milavio.cgwl.views.PhotoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SeekAdapter extends BaseAdapter {

    private Context context;
    private List<Map> data;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;

    public SeekAdapter(Context context, List<Map> data){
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
        // The position doubles as the id, so an id stays tied to an item only while the list order
        // is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map map = data.get(position);
        // A new row is inflated on every call and convertView is not reused, so no view state
        // carries over from one position to another.
        View itemView = inflater.inflate(R.layout.col_seek_item, null);
        ImageView userHead = (ImageView) itemView.findViewById(R.id.user_head);
        TextView userName = (TextView) itemView.findViewById(R.id.user_name);
        TextView userRole = (TextView) itemView.findViewById(R.id.user_role);
        TextView creatTime = (TextView) itemView.findViewById(R.id.creat_time);
        TextView title = (TextView) itemView.findViewById(R.id.seek_title);
        PhotoView photoView = (PhotoView) itemView.findViewById(R.id.photoView);

        String headUrl = StringUtils.toString(map.get("manPhoto"));
        // A head path without this marker gets the configured image server base put in front of
        // it; a value that contains the marker is used as it is.
        if(!headUrl.contains("http://wx.")){
            headUrl = ReadProperties.getPropertyByStr("server.url.img") + headUrl;
        }

        imageLoader.displayImage(headUrl, userHead);
        userName.setText((String)map.get("publishMan"));
        // Organisation and role are joined with no separator between them.
        userRole.setText(StringUtils.toString(map.get("orgName")) + StringUtils.toString(map.get("roleName")));
        creatTime.setText((String)map.get("createTime"));
        title.setText((String)map.get("title"));
        photoView.setUrls((ArrayList) map.get("phosts"));

        return itemView;
    }
}
