/*
 * Accordion-style expandable list that removes the stock visuals (group indicator, dividers,
 * selector highlight, fading edges, over-scroll glow) and handles group taps itself. A tap toggles
 * a group, except the home-button group, which is only ever expanded. That group sits at position
 * 5 in multi mode and at 3 otherwise. setAdapter accepts only a CalculsExpandableListViewAdapter
 * and passes this view to it, so the adapter can collapse the previously open group.
 */
package com.bririnex.controls;

import android.content.Context;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.bririnex.quicksat.entity.Antenna;
import com.bririnex.quicksat.utils.AppPreferenceManager;
import com.bririnex.quicksat.utils.DebugLog;

public class CalculsExpandableListView extends ExpandableListView {

	public CalculsExpandableListView(Context context) {
		super(context);

		setGroupIndicator(null);
		setCacheColorHint(getResources().getColor(android.R.color.transparent));
		setScrollingCacheEnabled(false);
		setChildDivider(null);

		setDivider(null);
		setOverScrollMode(OVER_SCROLL_NEVER);
		super.setOverScrollMode(OVER_SCROLL_NEVER);

		setSelector(android.R.color.transparent);

		setFadingEdgeLength(0);
		setVerticalFadingEdgeEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		setScrollbarFadingEnabled(false);

		setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				// the last group (home button) always stays expanded
				if (groupPosition == (AppPreferenceManager.getInstance(
						getContext()).getAppMode() == Antenna.CahorsMode.MULTI ? 5 : 3)) {
					DebugLog.LOGD("click at last group");
					// Re-expanding an already open group does nothing visible, so the home row
					// cannot be closed by tapping its header.
					parent.expandGroup(groupPosition);
					return true;
				}

				if (parent.isGroupExpanded(groupPosition)) {
					parent.collapseGroup(groupPosition);
				} else {
					parent.expandGroup(groupPosition);
				}
				// Returning true consumes the click, so the default toggle does not run as well
				// and undo the change.
				return true;
			}
		});
	}

	/**
	 * The cast is unchecked, so any other adapter type throws ClassCastException. The accordion
	 * link is set before super.setAdapter so it is present when expansion callbacks start.
	 */
	@Override
	public void setAdapter(ExpandableListAdapter adapter) {

		((CalculsExpandableListViewAdapter) adapter)
				.setAccordion(CalculsExpandableListView.this);

		super.setAdapter(adapter);
	}

	@Override
	public boolean collapseGroup(int groupPosition) {
		return super.collapseGroup(groupPosition);
	}

	@Override
	public boolean expandGroup(int groupPosition) {
		return super.expandGroup(groupPosition);
	}

	@Override
	public boolean isGroupExpanded(int groupPosition) {
		return super.isGroupExpanded(groupPosition);
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
			boolean clampedY) {

		// Pulling down past the top snaps the list back to the origin; because super is not
		// called, other over-scrolls are simply ignored.
		if (scrollY < 0) {
			this.scrollTo(0, 0);
		}
	}
}
