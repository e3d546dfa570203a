/*
 * Presents FAQ entries as an expandable list: each entry's question is a group row and its answer
 * is that group's only child row. Group and child rows inflate different layouts but share one
 * ViewHolder type holding a single TextView. Rows are recycled through the tag, and ids are plain
 * positions.
 */
package com.zaltetro.lib.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zaltetro.lib.ui.entity.KFFAQEntity;
import com.zaltetro.lib.utils.KFResUtil;

import java.util.ArrayList;

public class FAQExpandableAdapter extends BaseExpandableListAdapter {
	private Context context;
	private ArrayList<KFFAQEntity> entries;
	private LayoutInflater inflater;

	public FAQExpandableAdapter(Context context, ArrayList<KFFAQEntity> entries) {
		this.context = context;
		this.entries = entries;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// childPosition is ignored because getChildrenCount is always 1.
		return entries.get(groupPosition).getAnswer();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = inflater
					.inflate(KFResUtil.getResofR(context).getLayout(
							"zaltetro_faq_detailansweritem"), null);

			viewHolder = new ViewHolder();
			viewHolder.textView = (TextView) convertView
					.findViewById(KFResUtil.getResofR(context).getId(
							"zaltetro_faq_answer"));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The color is set on every bind, so any recycled row shows black text.
		viewHolder.textView.setTextColor(Color.BLACK);
		// Shows the answer's string form; a null answer would throw here.
		viewHolder.textView.setText(getChild(groupPosition, childPosition)
				.toString());

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return entries.get(groupPosition).getQuestion();
	}

	@Override
	public int getGroupCount() {
		return entries.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(
					KFResUtil.getResofR(context)
							.getLayout("zaltetro_faq_detailitem"), null);

			viewHolder = new ViewHolder();
			viewHolder.textView = (TextView) convertView
					.findViewById(KFResUtil.getResofR(context).getId(
							"zaltetro_faq_question"));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.textView.setTextColor(Color.BLACK);
		// Group rows show the question text through getGroup.
		viewHolder.textView.setText(getGroup(groupPosition).toString());

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	static class ViewHolder {
		public TextView textView;
	}
}
