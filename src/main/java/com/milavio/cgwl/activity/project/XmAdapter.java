/*
 * Feeds a list view with one segment-switch row followed by one row per project Map, so position 0
 * is always the two-button segment control and position n shows data element n-1. The segment row
 * paints its background from segTag and reports taps through the ISegCallBack given to
 * setCallBackInterface, which has to be registered before the user taps. Item rows read keys such
 * as manPhoto, publishMan, projectName and phosts from each Map and hand image URLs to ImageLoader
 * and PhotoView. Every getView call inflates a new view and ignores convertView.
 */
package com.milavio.cgwl.activity.project;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * 项目列表数据适配器
 */
public class XmAdapter extends BaseAdapter {

    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Rows are Maps, held by reference as passed to the constructor; the header row is not stored
     * here.
     */
    private List data;
    /**
     * "left" selects the left background when the header is drawn; any other value selects the
     * right one.
     */
    private String segTag;

    ISegCallBack iSegCallBack=null;


    public XmAdapter(Context context, List data,String segTag) {
        this.context = context;
        this.data = data;
        this.segTag = segTag;
        inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();

    }

    @Override
    public int getCount() {
        // The extra row is the segment header, so an empty list still yields a count of 1.
        return data.size()+1;
    }

    @Override
    public Object getItem(int position) {
        // The header has no data item, hence null; position 3 returns data.get(2).
        return position==0 ? null : data.get(position-1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View itemView;

        if(position==0){
            itemView = inflater.inflate(R.layout.pro_xm_segment,null);
            final LinearLayout pro_segment = (LinearLayout) itemView.findViewById(R.id.pro_segment);
            final TextView pro_segment_left =  (TextView) itemView.findViewById(R.id.pro_segment_left);
            pro_segment_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The background switches at once on tap, before the callback, so the control
                    // shows the choice whatever the callback does; the callback receives "left".
                    pro_segment.setBackgroundResource(R.mipmap.pro_segment_left);
                    iSegCallBack.onClickSegment("left");

                }
            });

            TextView pro_segment_right = (TextView) itemView.findViewById(R.id.pro_segment_right);
            pro_segment_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pro_segment.setBackgroundResource(R.mipmap.pro_segment_right);
                    iSegCallBack.onClickSegment("right");

                }
            });

            // Rebuilding the header restores the selection from segTag, for example after
            // setSegTag followed by a refresh.
            if(segTag.equals("left")){
                pro_segment.setBackgroundResource(R.mipmap.pro_segment_left);
            }else{
                pro_segment.setBackgroundResource(R.mipmap.pro_segment_right);
            }



        }else{
            // Subtract one to skip the header row.
            Map map= (Map) data.get(position-1);

            itemView = inflater.inflate(R.layout.pro_list_item,null);
            ImageView userHead= (ImageView) itemView.findViewById(R.id.user_head);
            TextView userName= (TextView) itemView.findViewById(R.id.user_name);
            TextView userRole= (TextView) itemView.findViewById(R.id.user_role);
            TextView creatTime= (TextView) itemView.findViewById(R.id.creat_time);
            TextView title= (TextView) itemView.findViewById(R.id.pro_title);


            String headUrl= StringUtils.toString(map.get("manPhoto"));
            if(!headUrl.contains("http://wx.")){
                headUrl= ReadProperties.getPropertyByStr("server.url.img")+headUrl;
            }
            imageLoader.displayImage(headUrl, userHead);
            userName.setText(StringUtils.toString(map.get("publishMan")));
            // Org name and role name are joined with no separator.
            userRole.setText(StringUtils.toString(map.get("orgName"))+StringUtils.toString(map.get("roleName")));
            creatTime.setText(StringUtils.toString(map.get("createTime")));
            title.setText((String) map.get("projectName"));

            PhotoView photoView= (PhotoView) itemView.findViewById(R.id.photoView);
            // The phosts value must be an ArrayList for this cast.
            photoView.setUrls((ArrayList)map.get("phosts"));
        }


        return itemView;
    }


    /**
     *更换分段器tag
     * @param segTag
     */
    public void setSegTag(String segTag){
        // Only stores the tag; it shows when position 0 is next rendered.
        this.segTag=segTag;
    }


    /**
     * 分段器按钮回调函数
     */
    public interface ISegCallBack{
        /**
         * 点击分段器按钮
         * @param tag
         */
        public void onClickSegment(String tag);

    }

    public void setCallBackInterface(ISegCallBack iCallBack){
        this.iSegCallBack = iCallBack;
    }
}
