// Stand-in for the Lanrevan payment SDK's SelectChannelPop: a popup list of the channels, the
// selected one checked; a tap reports the channel and closes the list.
package com.lanrevan.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lanrevan.ui2.PayUtils;

import java.util.List;

public class SelectChannelPop {
	public interface OnSelectItemListener {
		void onSelectItem(String publisher);
	}

	private final Activity activity;
	private final String selected;
	private final List<String> channels;
	private OnSelectItemListener listener;

	public SelectChannelPop(Activity activity, String selected, List<String> channels) {
		this.activity = activity;
		this.selected = selected;
		this.channels = channels;
	}

	public void setOnSelectItemListener(OnSelectItemListener listener) {
		this.listener = listener;
	}

	public void showPopupWindow(View anchor) {
		ListView list = new ListView(activity);
		final PopupWindow popup = new PopupWindow(list, anchor.getWidth(), LayoutParams.WRAP_CONTENT, true);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice);
		for (String channel : channels) {
			adapter.add(PayUtils.getPaymentDisplayName(channel));
		}
		list.setAdapter(adapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setItemChecked(channels.indexOf(selected), true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onSelectItem(channels.get(position));
				popup.dismiss();
			}
		});
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.showAsDropDown(anchor);
	}
}
