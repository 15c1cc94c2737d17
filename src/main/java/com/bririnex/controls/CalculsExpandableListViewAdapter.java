/*
 * Feeds an ExpandableListView from one list of ICalculsListItemContent, where item i is both group
 * i and that group's single child. The last item is the home-button row: its header hides both
 * side layouts and its child comes from getButtonView. Every other item gets a numbered header
 * that narrows step by step and a body from getGenericView. onGroupExpanded collapses the
 * previously expanded group through the view given to setAccordion, so setAccordion must run
 * before any group expands.
 */
package com.bririnex.controls;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririnex.quicksat.R;
import com.bririnex.quicksat.entity.Antenna;
import com.bririnex.quicksat.utils.AppPreferenceManager;

import java.util.ArrayList;

/**
 * 
 * This class extends BaseExpandableListAdapter. It is used to configure the
 * calculs ExpandableListView.
 * 
 */
public class CalculsExpandableListViewAdapter extends BaseExpandableListAdapter {

	private Application appInstance;
	private Context context;
	/**
	 * The single list behind both groups and children; getGroups/setGroups read and replace this
	 * same reference.
	 */
	private ArrayList<ICalculsListItemContent> children;
	/**
	 * Starts at 0, so the first expansion compares against group 0.
	 */
	private int lastExpandedGroupPosition;
	private CalculsExpandableListView accordion;

	private Typeface boldFontType;

	public CalculsExpandableListViewAdapter(Application _appInstance) {
		appInstance = _appInstance;
		context = appInstance.getApplicationContext();
		boldFontType = Typeface.createFromAsset(context.getAssets(), context
				.getResources().getString(R.string.FONT_BOLD));
	}

	public ArrayList<ICalculsListItemContent> getChildren() {
		return children;
	}

	public void setChildren(ArrayList<ICalculsListItemContent> children) {
		this.children = children;
	}

	public ArrayList<ICalculsListItemContent> getGroups() {
		return children;
	}

	public void setGroups(ArrayList<ICalculsListItemContent> groups) {
		this.children = groups;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public int getLastExpandedGroupPosition() {
		return lastExpandedGroupPosition;
	}

	public void setLastExpandedGroupPosition(int lastExpandedGroupPosition) {
		this.lastExpandedGroupPosition = lastExpandedGroupPosition;
	}

	public CalculsExpandableListView getAccordion() {
		return accordion;
	}

	public void setAccordion(CalculsExpandableListView accordion) {
		this.accordion = accordion;
	}

	// collapses the previously expanded group (unless it is the last one) and
	// remembers the last expanded group after each expansion
	@Override
	public void onGroupExpanded(int groupPosition) {
		// Collapses the remembered group unless it is the one just expanded or the last (home)
		// group. For example, with 4 groups and last=1, expanding 2 collapses 1; with last=3
		// nothing is collapsed.
		if (groupPosition != lastExpandedGroupPosition
				&& (lastExpandedGroupPosition + 1) != getGroupCount())
			accordion.collapseGroup(lastExpandedGroupPosition);
		super.onGroupExpanded(groupPosition);
		// Updated after the collapse so that the next expansion knows which group to close.
		this.lastExpandedGroupPosition = groupPosition;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// childPosition is ignored because each group has exactly one child, namely the group item
		// itself.
		return children.get(groupPosition);
	}

	public View getGenericGroup() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent on every call; getGroupView never reuses convertView, so each
		// header is a new view.
		return inflater.inflate(R.layout.calculs_list_group, null);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// The last group's body is the home button; every other group shows its content view.
		if (groupPosition + 1 == getGroupCount())
			return children.get(groupPosition).getButtonView();
		else
			return children.get(groupPosition).getGenericView();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return children.get(groupPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Fixed at one child per group, which matches getChild ignoring childPosition.
		return 1;
	}

	@Override
	public int getGroupCount() {
		// A null list means no groups, so the view can be attached before data is set.
		if (children != null) {
			return children.size();
		} else
			return 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are the positions themselves, so they stay stable only while the list order does not
		// change.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View item = getGenericGroup();

		// The home row's header keeps neither side layout and gets no number or title.
		if (groupPosition + 1 == getGroupCount()) {
			RelativeLayout btnLayoutLeft = (RelativeLayout) item
					.findViewById(R.id.rlLeft);
			RelativeLayout btnLayoutRight = (RelativeLayout) item
					.findViewById(R.id.rlRight);
			btnLayoutLeft.setVisibility(View.GONE);
			btnLayoutRight.setVisibility(View.GONE);
		} else if (children.size() > 0) {
			int indices = getGroupCount();
			// Counts the groups below this one; for example, with 4 groups, position 0 gives 3 and
			// position 2 gives 1.
			int percentage = indices - groupPosition - 1;

			RelativeLayout btnLayoutLeft = (RelativeLayout) item
					.findViewById(R.id.rlLeft);
			// Width is screen pixels minus (50 + 20 × percentage) dp, and height is 50 dp. For
			// example, on a 1080 px screen at density 3 with percentage 3, the width is 1080 − 110
			// × 3 = 750 px and the height is 150 px, so higher rows are narrower.
			LinearLayout.LayoutParams paramsLeft = new LinearLayout.LayoutParams(
					(int) (((context.getApplicationContext().getResources()
							.getDisplayMetrics().widthPixels)
							- ((50 + (20 * (percentage))) * (context
									.getApplicationContext().getResources()
									.getDisplayMetrics().density)))),
					(int) (50 * context.getApplicationContext().getResources()
							.getDisplayMetrics().density));
			btnLayoutLeft.setLayoutParams(paramsLeft);

			ImageView icon = (ImageView) item
					.findViewById(R.id.group_indicator);
			icon.setImageResource(isExpanded ? R.drawable.colapse_icon
					: R.drawable.expand_icon);

			TextView titleView = (TextView) item
					.findViewById(R.id.CalcItemText);
			int fontSize = 16;

			// German text is shrunk to 15 on screens that are not xhigh density.
			if (AppPreferenceManager.getInstance(appInstance).getAppLanguage()
					.compareTo("de") == 0
					&& getContext().getResources().getDisplayMetrics().densityDpi != DisplayMetrics.DENSITY_XHIGH)
				fontSize = 15;

			// Group 2 in mono mode on non-xhigh screens overrides the size above: 13 for German,
			// 15 otherwise.
			if (groupPosition == 2
					&& AppPreferenceManager.getInstance(appInstance)
							.getAppMode() == Antenna.CahorsMode.MONO
					&& getContext().getResources().getDisplayMetrics().densityDpi != DisplayMetrics.DENSITY_XHIGH) {
				if (AppPreferenceManager.getInstance(appInstance)
						.getAppLanguage().compareTo("de") == 0)
					fontSize = 13;
				else
					fontSize = 15;
			}
			titleView.setTextSize(fontSize);
			titleView.setTypeface(boldFontType);
			// A null title leaves the layout's default text in place.
			if (children.get(groupPosition).getGroupTitle() != null)
				titleView.setText(children.get(groupPosition).getGroupTitle()
						.toString());

			TextView numberView = (TextView) item
					.findViewById(R.id.CalcItemNumber);
			numberView.setTypeface(boldFontType);
			numberView.setTextSize(17);
			// Shown numbers are one-based.
			numberView.setText(String.valueOf(groupPosition + 1));
		}
		return item;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children cannot be selected, so the row body takes no selection highlight.
		return false;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}
}
