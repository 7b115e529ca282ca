/*
 * Video-list screen built on EFHomeActivity: it marks its set type as 1, reports event type 7 with
 * the name "EVENT_LIST_VIDEOS", and shows the slideshow control. It closes itself after a trash or
 * videos selection has been handled by the base class. Its multiselect menu shows delete or remove
 * only while items are checked and hides the filter, share, tag and album items.
 */
package com.syverio.android.mobi.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.MultiSelectInfo;
import com.syverio.android.mobi.components.ActionItem;
import com.syverio.android.mobi.tileviewer.GalleryTiledListAdapter;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

public class VideoViewActivity extends EFHomeActivity
{
	final String TAG = "VideoViewActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate so the value is already set when the base onCreate runs.
		mCurrActivitySetType = 1;
		super.onCreate(savedInstanceState);
		setSlideState(BaseMediaViewActivity.SlideshowDisplayState.SHOW);
	}

	@Override
	protected int activityEventType()
	{
		return 7;  // Video List
	}

	@Override
	protected String activityEventTypeStr()
	{
		return "EVENT_LIST_VIDEOS";
	}


	@Override
	protected void onTrashSelected(int pos)
	{
		super.onTrashSelected(pos);
		// After the base class handles the selection, this list activity closes.
		finish();
	}

	@Override
	protected void onVideosSelected(int pos)
	{
		super.onVideosSelected(pos);
		finish();
	}

	@Override
	protected boolean onBackClearFilter()
	{
		// The base result is ignored; this always returns false.
		super.onBackClearFilter();
		return false;
	}

	@Override
	protected ActionItem[] getSpecialActions(Menu menu)
	{
		// Returns null, giving no special actions.
		return null;
	}


	@Override
	protected void controlMultiselectActionMenu(Menu menu)
	{

		// The select item is visible only outside multiselect and when mHideMultiSelMenu is false.
		boolean isMultiSelect = MultiSelectInfo.getInstance().isMultiSelect();
		MenuItem menuItemFilter = menu.findItem(R.id.action_filter);

		// Default to visible and disable if necessary when enabling multiselect actions below
		MenuItem menuItemSelect = menu.findItem(R.id.action_select);
		if (menuItemSelect != null)
		{
			menuItemSelect.setIcon(new IconDrawable(this, Iconify.IconValue.selectSolidIcon)
					.colorRes(this, R.color.white)
					.actionBarSize());
			menuItemSelect.setVisible(isMultiSelect == false && mHideMultiSelMenu == false);
		}

		MenuItem menuItemDeleteMulti = menu.findItem(R.id.action_delete_multiple);
		MenuItem menuItemRemoveMulti = menu.findItem(R.id.action_remove_multiple);
		MenuItem menuItemRemoveAlbum = menu.findItem(R.id.action_menu_delete_album);
		MenuItem menuItemShare = menu.findItem(R.id.action_share_provider);
		MenuItem menuItemTag = menu.findItem(R.id.action_menu_label);
		MenuItem menuItemAddAlbum = menu.findItem(R.id.action_menu_add_album);

		int numSelected = 0;
		// With no gallery fragment, numSelected stays 0, so enable is false.
		if (galleryFrag != null)
		{
			GalleryTiledListAdapter galTiledListAdapter = galleryFrag.getTiledListAdapter();
			numSelected = galTiledListAdapter.getCheckedImages().size();
		}

		boolean enable = isMultiSelect && numSelected != 0;

		if (menuItemAddAlbum != null)
		{
			menuItemAddAlbum.setVisible(false);
		}

		if (menuItemTag != null)
		{
			menuItemTag.setVisible(false);
		}


		// Set type 3 shows remove instead of delete; either item appears only when enable is true.
		if (mCurrActivitySetType == 3)
		{
			// These items are used without null checks, so the menu must contain them.
			menuItemDeleteMulti.setVisible(false);
			menuItemRemoveMulti.setVisible(enable);
		}
		else
		{
			menuItemDeleteMulti.setVisible(enable);
			menuItemRemoveMulti.setVisible(false);
		}

		menuItemRemoveAlbum.setVisible(false);

		menuItemFilter.setVisible(false);

		menuItemShare.setVisible(false);

		// An empty screen hides the select item even when the rule above would show it.
		if (isEmptyScreen())
		{
			if (menuItemSelect != null)
			{
				menuItemSelect.setVisible(false);
			}
		}
	}
}
