// Stand-in for the tag list library's OnItemClickListener: a tap on the item at position (parent is null).
package com.custom.vg.list;

import android.view.View;
import android.widget.AdapterView;

public interface OnItemClickListener {

    void onItemClick(AdapterView<?> parent, View view, int position, long id);
}
