/*
 * Exposes the TableLayout pages built by an MdiOverlayMenu to a ViewPager, and rereads the menu's
 * page list on every call.
 */
package com.teldefen.mdimobilelib.views.overlaymenu;

import android.view.View;
import android.widget.TableLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class MdiOverlayMenuPagerAdapter extends PagerAdapter
{

	private MdiOverlayMenu _menu;


	public MdiOverlayMenuPagerAdapter(MdiOverlayMenu menu)
	{
		super();
		_menu = menu;
	}


	@Override
	public void destroyItem(View container, int position, Object object)
	{
		((ViewPager) container).removeView((View)object);
	}


	@Override
	public void finishUpdate(View container){}


	@Override
	public int getCount()
	{
		List<TableLayout> pages = _menu.getPages();

		// The list is null until the menu has built its pages, so the pager reports no pages
		// before then.
		if (pages == null)
		{
			return 0;
		}

		return pages.size();
	}


	@Override
	public Object instantiateItem(View container, int position)
	{
		List<TableLayout> pages = _menu.getPages();

		if (pages == null)
		{
			return null;
		}

		// The TableLayout is added as the page view and also returned as its key, so
		// isViewFromObject matches by identity.
		TableLayout activePage = pages.get(position);
		((ViewPager)container).addView(activePage);
		return activePage;
	}


	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == (View)object;
	}
}
