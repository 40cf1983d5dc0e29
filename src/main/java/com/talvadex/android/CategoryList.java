package com.talvadex.android;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.talvadex.jni.ClientOM;

/**
 * Adapter for an expandable list with one group per category; each group has at most one child, a
 * grid holding all of that category's computers.
 */
public class CategoryList extends BaseExpandableListAdapter {
	private Activity m_activity = null;
	class CLCategoryInfo{
		ClientOM.OMCategoryInfo category;
		ComputerList computers;
	}
	private CLCategoryInfo[] m_categories = null;
	
	public CategoryList(Activity activity) {
		m_activity = activity;
		// The category snapshot is taken once here, so later changes to the categories need a new
		// adapter.
		ClientOM.OMCategoryInfo[] rgCategories = ClientOM.GetCategories();
		m_categories = new CLCategoryInfo[rgCategories.length];
		for (int i = 0; i < rgCategories.length; i++) {
			m_categories[i] = new CLCategoryInfo();
			m_categories[i].category = rgCategories[i];
			m_categories[i].computers = new ComputerList(activity, rgCategories[i].guidCategoryId);
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Every child position of a group maps to the same ComputerList, because the group's only
		// child is the whole grid.
		return m_categories[groupPosition].computers;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	// The View that is to be shown for a child is returned.
	// It will be either a new view constructed by the CategoryList,
	// or a convertView that the ExpandableListView reclaimed for reuse.
	// What we return from this method is up to us.
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ComputerListView computerGrid = null;
		// A recycled view that is not a ComputerListView is ignored and a fresh grid is built.
		if (convertView instanceof ComputerListView) {
			computerGrid = (ComputerListView)convertView;
		}
		if (computerGrid == null) {
			DisplayMetrics display = m_activity.getResources().getDisplayMetrics();
			computerGrid = new ComputerListView(m_activity);
			// Sizes are in dp and scaled by density; at density 2.0 the indent is 40 px and each
			// column 600 px wide.
			computerGrid.setPadding((int)(20 * display.density), 0, 0, 0);
			computerGrid.setNumColumns(GridView.AUTO_FIT);
			computerGrid.setStretchMode(GridView.STRETCH_SPACING);
			computerGrid.setColumnWidth((int)(300 * display.density));
			// Registered only when the grid is created, so a recycled grid keeps the registration
			// it already has.
			m_activity.registerForContextMenu(computerGrid);
		}
		// The adapter is set on every call, because a recycled grid may still show another
		// category's computers.
		computerGrid.setAdapter(m_categories[groupPosition].computers);
		return computerGrid;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// An empty category gets no child row at all, so expanding it shows nothing.
		return m_categories[groupPosition].computers.getCount() > 0 ? 1 : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return m_categories[groupPosition].category;
	}

	@Override
	public int getGroupCount() {
		return m_categories.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	// The View that is to be shown for a group is returned.
	// It will be either a new view constructed by the CategoryList,
	// or a convertView that the ExpandableListView reclaimed for reuse.
	// What we return from this method is up to us.
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView groupView = null;
		// Only a recycled TextView is reused; any other kind of view is replaced.
		if (convertView instanceof TextView) {
			groupView = (TextView)convertView;
		}
		if (groupView == null) {
			final DisplayMetrics display = m_activity.getResources().getDisplayMetrics();
			groupView = new TextView(m_activity);
			groupView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(40 * display.density)));
			groupView.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
			// Low-density screens get no left indent, which saves horizontal room.
			if (DisplayMetrics.DENSITY_LOW != display.densityDpi) {
				groupView.setPadding((int)(40 * display.density), 0, 0, 0);
			}
		}
		ClientOM.OMCategoryInfo category = (ClientOM.OMCategoryInfo)getGroup(groupPosition);
		groupView.setText(category.strCategoryName);
		return groupView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they stay stable only while the category array is unchanged;
		// the constructor fills it once.
		return true;
	}
}
