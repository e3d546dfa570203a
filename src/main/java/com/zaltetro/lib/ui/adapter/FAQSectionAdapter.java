/*
 * Lists FAQ sections by their content text, reusing rows through a tagged ViewHolder. Tapping a
 * row starts KFFAQDetailActivity with the section's id and content as the "id" and "content"
 * extras.
 */
package com.zaltetro.lib.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltetro.lib.ui.activity.KFFAQDetailActivity;
import com.zaltetro.lib.ui.entity.KFFAQSectionEntity;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFResUtil;

import java.util.List;

public class FAQSectionAdapter extends BaseAdapter {
	private Context context;
	private List<KFFAQSectionEntity> sections;
	private LayoutInflater inflater;

	public FAQSectionAdapter(Context context,
			List<KFFAQSectionEntity> sections) {
		this.context = context;
		this.sections = sections;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return sections.size();
	}

	@Override
	public Object getItem(int position) {
		return sections.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(
					KFResUtil.getResofR(context)
							.getLayout("zaltetro_faq_sectionitem"), null);

			viewHolder = new ViewHolder();
			viewHolder.questionView = (TextView) convertView
					.findViewById(KFResUtil.getResofR(context).getId(
							"zaltetro_faq_question"));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The section is read on every bind, and the click listener is replaced each time. A
		// recycled row therefore opens the section it shows now, not the one it was inflated for.
		final KFFAQSectionEntity section = sections.get(position);
		viewHolder.questionView.setTextColor(Color.BLACK);
		viewHolder.questionView.setText(section.getContent());
		// The click is handled on the whole row, not only on the question text.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, KFFAQDetailActivity.class);
				intent.putExtra("id", section.getId());
				intent.putExtra("content", section.getContent());
				context.startActivity(intent);
			}
		});

        // The context menu listener only logs and adds no items. Setting it also makes the row
        // long-clickable.
        convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                KFLog.d("setOnCreateContextMenuListener");
            }
        });

		return convertView;

	}

	/**
	 * Holds the question TextView so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public TextView questionView;
	}
}
