/*
 * Builds an app-launcher screen element. At construction it asks the package manager for every
 * activity that answers the main/launcher intent, sorts them by display name, and caches each
 * one's title, launch intent and icon. Callers then feed addElement a sequence of drawer and app
 * names: each drawer opens a new header group, and each app name is matched against the cached
 * titles and appended to the content list under the current group. createView wraps these lists in
 * a sticky-header grid whose adapter draws icon tiles and group headers. Tapping a tile starts
 * that app's activity.
 */
package com.ralleren.tvslide4droid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ELAppLauncher extends ELBase {
	private final static String TAG = "ELAppLauncher";
	/**
	 * Resolved when the field is initialised, so TVPrefs.mainActivity must already be set before
	 * this element is constructed.
	 */
	private final PackageManager manager = TVPrefs.mainActivity.getPackageManager();
	private ArrayList<ApplicationInfo> mApplications = null;
	
	/**
	 * content holds only app entries, in the order they were added; headers holds drawers, where
	 * each drawer's index equals its headerID.
	 */
	ArrayList<AppListEntry> content = new ArrayList<AppListEntry>();
	ArrayList<AppListEntry> headers = new ArrayList<AppListEntry>();
	
	
	static final int ENTRY_APP = 0;
	static final int ENTRY_DRAWER = 1;
	
	private long autoCloseDelay=0;
	/**
	 * Index in headers of the most recently added drawer, starting at -1 before any drawer exists;
	 * every new entry copies it.
	 */
	private int actualHeaderID=-1;
	
	ELAppLauncher(final String name, final String caption) {
		super(name, caption, true);
		
		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		final List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
		// Sorting by label keeps mApplications alphabetical, so findApplicationByName returns the
		// first match in that order.
		Collections.sort(apps,
				new ResolveInfo.DisplayNameComparator(this.manager));
		
		if (apps != null) {
			final int count = apps.size();
			
			if (mApplications == null) {
				mApplications = new ArrayList<ApplicationInfo>(count);
			}
			mApplications.clear();
			
			for (int i = 0; i < count; i++) {
				final ApplicationInfo application = new ApplicationInfo();
				final ResolveInfo info = apps.get(i);
				
				application.title = info.loadLabel(manager);
				// The component is paired with NEW_TASK, which lets the intent start from a
				// Context that is not an activity, and RESET_TASK_IF_NEEDED.
				application.setActivity(new ComponentName(
						info.activityInfo.applicationInfo.packageName,
						info.activityInfo.name),
						Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				application.icon = info.activityInfo.loadIcon(manager);
				
				mApplications.add(application);
			}
		}
	}

	public void setAutoCloseDelay(long delay ){
		autoCloseDelay=delay;
	}
	public long getAutoCloseDelay(){
		return autoCloseDelay;
	}
	
	/**
	 * Compares the requested name with each cached label exactly and case-sensitively by linear
	 * scan, returning null when nothing matches.
	 */
	private ApplicationInfo findApplicationByName(String name){
		for( int i=0; i<mApplications.size(); i++){
			
			final ApplicationInfo a = mApplications.get(i);
			if(name.contentEquals(a.title)){
				return a;
			}
		}
		return null;
	}
	
	public void addElement(final String name, int entryType) {
		switch(entryType){
		case ENTRY_APP:
			AppListApp a;
				// A name with no matching installed app is dropped silently here, with no log line
				// and no entry added.
				try {
					a= new AppListApp(name) ;
				} catch (IllegalArgumentException e) {
					return;
				}
			content.add(a);
			
			TVLog.i(TAG,"Added app "+a.name+" ("+a.info.intent+")");
			break;
		case ENTRY_DRAWER:
			// Incrementing before the drawer is built gives the drawer, and every app added after
			// it, the drawer's own index in headers; the first drawer gets 0.
			actualHeaderID++;
			AppListDrawer d = new AppListDrawer(name);
			headers.add(d);					
			TVLog.i(TAG,"Added drawer "+d.name);
			break;
		}

		
	}

	private class AppListView extends StickyGridHeadersGridView {
		final Context mContext;
		ApplicationAdapter adapter;
		
		AppListView(final Context context) {
			super(context);
			mContext = context;
			setBackgroundColor(Color.argb(0, 0, 0, 0));
			
			float pxAppIcon = TVPrefs.mainActivity.getResources().getDimension(android.R.dimen.app_icon_size);
			// The + 0.5f rounds to the nearest pixel on the cast: a 48 px icon gives 48 × 2.5 +
			// 0.5 = 120.5, so the column is 120 px.
			int colWidth = (int) (pxAppIcon *2.5f + 0.5f);
			
			
			setColumnWidth(colWidth);
			setNumColumns(LayoutParams.MATCH_PARENT);
			
			setAdapter(adapter = new ApplicationAdapter(mContext));
					
			setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					TVLog.i(TAG, "onItemClick");
					// Positions index content directly, because drawers live in headers and are
					// not counted as grid items.
					if (position < 0 || position >= content.size())
						return;
					final AppListApp a = (AppListApp) content.get(position);
					mContext.startActivity(a.info.intent);
				}
			});
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
		}
	}

	
	private class ApplicationAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
		
		private Context context = null;

		public ApplicationAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return content.size();
		}

		@Override
		public Object getItem(int position) {
			return (content.get(position));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder; 
			final AppListEntry e = (AppListEntry) content.get(position);
			int pxAppIcon = (int) TVPrefs.mainActivity.getResources().getDimension(android.R.dimen.app_icon_size);
			
			if (convertView == null) {
				convertView = new TextView(context);
				// Each cell is square, with the same side as the column width computed in
				// AppListView.
				convertView.setLayoutParams(new TVBaseLayout.LayoutParams((int)( pxAppIcon *2.5f + 0.5f), (int)( pxAppIcon *2.5f + 0.5f)));
				holder = new ItemViewHolder();
				holder.text = (TextView)convertView;
				holder.text.setTextColor(Color.WHITE);
				holder.text.setGravity(Gravity.CENTER);
				convertView.setTag(holder); 
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			

			// Only app entries are drawn, because addElement puts drawers into headers and never
			// into content.
			switch(e.type){
			case ENTRY_APP:
				final AppListApp a = (AppListApp) e;
			
				holder.text.setText(a.info.title);
				// The icon is scaled to twice the system icon size, for example 96 × 96 px for a
				// 48 px icon, and placed above the label.
				a.info.icon.setBounds(0,0,pxAppIcon *2,pxAppIcon *2);
				holder.text.setCompoundDrawables(null, a.info.icon, null, null);
				
				break;
			}
			
			return convertView;
		}

		
		@Override
		public long getHeaderId(int position) {
			// The grid places consecutive items that return the same id under one sticky header,
			// so grouping depends on the order of addElement calls.
			final AppListEntry e = content.get(position);
			
			return e.headerID;
		}

		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			HeaderViewHolder holder;
			
			if (convertView == null) {
				convertView = new TextView(context);
				
				
				TVBaseLayout.LayoutParams p= new TVBaseLayout.LayoutParams(TVBaseLayout.LayoutParams.MATCH_PARENT, TVBaseLayout.LayoutParams.WRAP_CONTENT);
				p.setMargins(25, 50, 25, 50);
				
				convertView.setLayoutParams(p);
				holder = new HeaderViewHolder();
				holder.text = (TextView)convertView;
				// Doubles the TextView's default size, measured in pixels.
				holder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.text.getTextSize()*2.0f);
				holder.text.setTextColor(Color.WHITE);
				holder.text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
				convertView.setTag(holder); 
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}
			
			// Header text is the name of the drawer whose index matches the item's headerID.
			final AppListEntry e = headers.get(content.get(position).headerID);
			holder.text.setText(e.name);
			
			return convertView;
		}
		
		private class ItemViewHolder{
			TextView text=null;
		}
		private class HeaderViewHolder{
			TextView text=null;
		}
	}
	

	public class AppListEntry{
		int headerID=0;
		public String name;	
		int type;
		AppListEntry(final String name, final int type){
			this.name = name;
			this.type = type;
			// Captures the drawer current at creation time, so an app belongs to the last drawer
			// added before it.
			headerID = actualHeaderID;
			
		}
	}
	public class AppListDrawer extends AppListEntry{
		AppListDrawer( final String name){
			super(name, ENTRY_DRAWER);
		}
	}
	public class AppListApp extends AppListEntry{
		ApplicationInfo info=null;
		AppListApp(final String name) throws IllegalArgumentException{
			super(name,ENTRY_APP);
			info = findApplicationByName(name);
			if( info == null){
				throw new IllegalArgumentException("Application not installed");
			}
		}
	}
	
	
	
	
	@Override
	public View createView(final Context context) {
		TVLog.i(TAG, "createView for " + name);
		// The new view is also kept in elementView as well as being returned.
		return (elementView = new AppListView(context));
	}
}
