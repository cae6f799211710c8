// Stand-in for the tag list library's OnItemLongClickListener: a long press on the item at position (parent is null).
package com.custom.vg.list;

import android.view.View;
import android.widget.AdapterView;

public interface OnItemLongClickListener {

    boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id);
}
