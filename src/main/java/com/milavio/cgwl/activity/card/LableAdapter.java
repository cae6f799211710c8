/*
 * Adapts a list of label maps for a CustomAdapter view, one row per map, showing "lable_name" and
 * styling it by "lable_checked". A value of "0" gives the unchecked colour and hides the delete
 * area; any other value gives the checked colour and shows it. The list is stored by reference,
 * not copied.
 */
package com.milavio.cgwl.activity.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.custom.vg.list.CustomAdapter;
import com.milavio.cgwl.R;

import java.util.List;
import java.util.Map;

public class LableAdapter extends CustomAdapter{

	/**
	 * Each map needs String values under "lable_checked" and "lable_name"; a missing
	 * "lable_checked" throws NullPointerException and a non-String value throws ClassCastException
	 * in getView.
	 */
	private List<Map> data;
	private Context context;
	
	private LayoutInflater inflater;
	
	public LableAdapter(Context context,List<Map> data){
		this.context = context;
		this.data = data;
		inflater = LayoutInflater.from(context);
	}

	 @Override  
	    public int getCount() {  
	        return data.size();
	    }  
	  
	    @Override  
	    public Object getItem(int i) {  
	        return data.get(i);  
	    }  
	  
	    @Override  
	    public long getItemId(int i) {  
	        // The position doubles as the id, so ids are not stable when the list changes.
	        return i;  
	    }  
	  
	    @Override  
	    public View getView(int postion, View view, ViewGroup viewGroup) {  
	        ViewHolder vh;  
	        Map currentItem = data.get(postion);
	        // Only new rows are inflated and looked up; recycled rows reuse the holder stored in
	        // their tag.
	        if (view == null) {
	            vh = new ViewHolder();  
	            view = inflater.inflate(R.layout.card_user_lable_item,null);
	            vh.lableValue = (TextView) view.findViewById(R.id.lable_value);
	            vh.lableDel = (LinearLayout) view.findViewById(R.id.lable_del);
	            vh.lableItem = (LinearLayout) view.findViewById(R.id.card_laber_item);
	            view.setTag(vh);  
	        }  
	        else {  
	            vh = (ViewHolder) view.getTag();  
	        } 

	        // Both branches set both colour and visibility, so a recycled row never keeps the
	        // previous item's state.
	        if(((String)currentItem.get("lable_checked")).equals("0")){
	        	vh.lableValue.setBackgroundColor(context.getResources().getColor(R.color.card_lable_nochecked));
        		vh.lableDel.setVisibility(View.GONE);
	        }else{
	        	vh.lableValue.setBackgroundColor(context.getResources().getColor(R.color.card_lable_checked));
		        vh.lableDel.setVisibility(View.VISIBLE);
	        }
	        
	        //设置显示内容
	        vh.lableValue.setText((String)currentItem.get("lable_name"));  
	        
	        return view;  
	    }  
	  
	    public class ViewHolder {
	    	public LinearLayout lableItem;
	        public TextView lableValue;  
	        public LinearLayout lableDel;  
	    }  
	
}
