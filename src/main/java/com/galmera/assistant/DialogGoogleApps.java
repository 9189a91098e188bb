/*
 * Shows the apps returned by Utility.getGoogleApps in a grid of four per list row, each icon or
 * label launching its package. The list is reloaded on every onResume and the adapter is
 * refreshed. Icons load lazily. A slot whose app has no icon yet starts a background task that
 * stores the icon in that AppInfo. The task's completion refreshes the adapter, so the row is
 * rebuilt with the stored icon.
 */
package com.galmera.assistant;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galmera.assistant.utils.AppInfo;
import com.galmera.assistant.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class DialogGoogleApps extends Activity {

	/**
	 * Starts empty, so the layout pass before the first onResume shows no rows; onResume replaces
	 * it rather than mutating it, and the adapter always reads the current list.
	 */
	List<AppInfo> appInfoList = new ArrayList<AppInfo>();
	ListView appsListview;
	AppListAdapter appListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_google_apps);
		
		appsListview = (ListView)findViewById(R.id.apps_listview);
		appListAdapter = new AppListAdapter();
		appsListview.setAdapter(appListAdapter);

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// A new list object is assigned, so tasks already running keep writing into the list they
		// captured.
		appInfoList = Utility.getGoogleApps(this);
        appListAdapter.notifyDataSetChanged();
		
	}

	/**
	 * Loads the icon for one list position off the UI thread; only the position field drives it,
	 * and the returned string carries no data.
	 */
	private class AsyncTaskAppIcon extends AsyncTask<String, String, String>
	{
		/**
		 * Always overwritten by the constructor before the task runs.
		 */
		int position = -1;
		// The list as it stood when the task was created; onResume may replace appInfoList.
		List<AppInfo> list = appInfoList;
		
		AsyncTaskAppIcon (int position)
		{
			this.position = position;
		}

		@Override
		protected String doInBackground(String... params) {
			// position indexes the list the task was created for, not a later one.
			Drawable appIcon = Utility.getAppIcon(DialogGoogleApps.this, list.get(position).getAppPackage());
			// The icon is stored on the AppInfo itself, so the next getView finds it non-null and
			// uses it directly.
			list.get(position).setAppIcon(appIcon);
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread and makes the ListView call getView again for visible rows,
			// which then pick up stored icons.
			appListAdapter.notifyDataSetChanged();
		}

	}

	// Shows four apps per row
	public class AppListAdapter extends BaseAdapter{

		/**
		 * Rows are the ceiling of apps over four: 10 apps give 10/4 = 2, plus 1 for the remainder,
		 * so 3 rows; 8 apps give exactly 2; an empty list gives 0.
		 */
		public int getCount() {
			int count = 0;
			if (appInfoList.size()%4 == 0)
				count = appInfoList.size()/4;
			else
				count = appInfoList.size()/4 + 1;
			return count;
		}

		@Override
		public AppInfo getItem(int position) {
			// Returns the first app of the row, since row n holds indices n*4 through n*4+3.
			return appInfoList.get(position*4);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on each call and convertView is not reused, so every slot
			// starts from the layout's initial state.
			View row = inflater.inflate(R.layout.row_apps_4x1, parent, false);

			ImageButton appImageView1 = (ImageButton)row.findViewById(R.id.app_ImageButton1);
			ImageButton appImageView2 = (ImageButton)row.findViewById(R.id.app_ImageButton2);
			ImageButton appImageView3 = (ImageButton)row.findViewById(R.id.app_ImageButton3);
			ImageButton appImageView4 = (ImageButton)row.findViewById(R.id.app_ImageButton4);

			TextView appTextView1 = (TextView)row.findViewById(R.id.app_textview1);
			TextView appTextView2 = (TextView)row.findViewById(R.id.app_textview2);
			TextView appTextView3 = (TextView)row.findViewById(R.id.app_textview3);
			TextView appTextView4 = (TextView)row.findViewById(R.id.app_textview4);

			// The first slot needs no bounds check because any row below getCount holds at least
			// one app; for example, row 2 of 10 apps starts at index 8.
			int pos = position*4 + 0;
			{
				// appIcon1
				if (appInfoList.get(pos).getAppIcon() != null)
					appImageView1.setBackground(appInfoList.get(pos).getAppIcon());
				else
				{
					// The icon stays blank for now; the task's adapter refresh redraws this row
					// with it.
					new AsyncTaskAppIcon(pos).execute();
				}

				// appTextView1
				appTextView1.setText(appInfoList.get(pos).getAppName());
				appImageView1.setVisibility(View.VISIBLE);
				appTextView1.setVisibility(View.VISIBLE);

				final String appPackage1 = appInfoList.get(pos).getAppPackage();

				// setOnClickListener
				appImageView1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Utility.launchPackage(DialogGoogleApps.this, appPackage1);
					}
				});

				// setOnClickListener
				appTextView1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Utility.launchPackage(DialogGoogleApps.this, appPackage1);
					}
				});

				// Shows the selection shape while pressed and clears it on release or cancel.
				// Returning false leaves the event to the button, so the click listener still
				// fires.
				appImageView1.setOnTouchListener(new OnTouchListener(){
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()){
						case MotionEvent.ACTION_DOWN :
							((ImageButton)v).setImageResource(R.drawable.app_shape_select);
							break;
						case MotionEvent.ACTION_MOVE :
							break;
						case MotionEvent.ACTION_UP :
							((ImageButton)v).setImageResource(R.drawable.app_shape_transparent);
							break;
						case MotionEvent.ACTION_CANCEL:
							((ImageButton)v).setImageResource(R.drawable.app_shape_transparent);
							break;
						}
						return false;
					}
				});

			}

			pos = position*4 + 1;
			// Slots past the end of the list are skipped and keep the inflated layout's state;
			// with 10 apps, slots 3 and 4 of the last row (indices 10 and 11) are skipped.
			if (pos < appInfoList.size())
			{

				// appIcon
				if (appInfoList.get(pos).getAppIcon() != null)
					appImageView2.setBackground(appInfoList.get(pos).getAppIcon());
				else
				{
					new AsyncTaskAppIcon(pos).execute();
				}

				// appTextView2
				appTextView2.setText(appInfoList.get(pos).getAppName());
				appImageView2.setVisibility(View.VISIBLE);
				appTextView2.setVisibility(View.VISIBLE);

				final String appPackage2 = appInfoList.get(pos).getAppPackage();

				// setOnClickListener
				appImageView2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Utility.launchPackage(DialogGoogleApps.this, appPackage2);
					}
				});

				// setOnClickListener
				appTextView2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Utility.launchPackage(DialogGoogleApps.this, appPackage2);
					}
				});

				appImageView2.setOnTouchListener(new OnTouchListener(){
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()){
						case MotionEvent.ACTION_DOWN :
							((ImageButton)v).setImageResource(R.drawable.app_shape_select);
							break;
						case MotionEvent.ACTION_MOVE :
							break;
						case MotionEvent.ACTION_UP :
							((ImageButton)v).setImageResource(R.drawable.app_shape_transparent);
							break;
						case MotionEvent.ACTION_CANCEL:
							((ImageButton)v).setImageResource(R.drawable.app_shape_transparent);
							break;
						}
						return false;
					}
				});

			}

			pos = position*4 + 2;
			if (pos < appInfoList.size())
			{

				// appIcon
				if (appInfoList.get(pos).getAppIcon() != null)
					appImageView3.setBackground(appInfoList.get(pos).getAppIcon());
				else
				{
					new AsyncTaskAppIcon(pos).execute();
				}

				// appTextView3
				appTextView3.setText(appInfoList.get(pos).getAppName());
				appImageView3.setVisibility(View.VISIBLE);
				appTextView3.setVisibility(View.VISIBLE);

				final String appPackage3 = appInfoList.get(pos).getAppPackage();

				// setOnClickListener
				appImageView3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Utility.launchPackage(DialogGoogleApps.this, appPackage3);
					}
				});

				appImageView3.setOnTouchListener(new OnTouchListener(){
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()){
						case MotionEvent.ACTION_DOWN :
							((ImageButton)v).setImageResource(R.drawable.app_shape_select);
							break;
						case MotionEvent.ACTION_MOVE :
							break;
						case MotionEvent.ACTION_UP :
							((ImageButton)v).setImageResource(R.drawable.app_shape_transparent);
							break;
						case MotionEvent.ACTION_CANCEL:
							((ImageButton)v).setImageResource(R.drawable.app_shape_transparent);
							break;
						}
						return false;
					}
				});

				// setOnClickListener
				appTextView3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Utility.launchPackage(DialogGoogleApps.this, appPackage3);
					}
				});

			}

			pos = position*4 + 3;
			// Same bounds rule for the fourth slot: it is filled only when index position*4+3
			// exists.
			if (pos < appInfoList.size())
			{
				// appIcon
				if (appInfoList.get(pos).getAppIcon() != null)
					appImageView4.setBackground(appInfoList.get(pos).getAppIcon());
				else
				{
					new AsyncTaskAppIcon(pos).execute();
				}

				// appTextView4
				appTextView4.setText(appInfoList.get(pos).getAppName());
				appImageView4.setVisibility(View.VISIBLE);
				appTextView4.setVisibility(View.VISIBLE);

				final String appPackage4 = appInfoList.get(pos).getAppPackage();

				// setOnClickListener
				appImageView4.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Utility.launchPackage(DialogGoogleApps.this, appPackage4);
					}
				});

				appImageView4.setOnTouchListener(new OnTouchListener(){
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()){
						case MotionEvent.ACTION_DOWN :
							((ImageButton)v).setImageResource(R.drawable.app_shape_select);
							break;
						case MotionEvent.ACTION_MOVE :
							break;
						case MotionEvent.ACTION_UP :
							((ImageButton)v).setImageResource(R.drawable.app_shape_transparent);
							break;
						case MotionEvent.ACTION_CANCEL:
							((ImageButton)v).setImageResource(R.drawable.app_shape_transparent);
							break;
						}
						return false;
					}
				});

				// setOnClickListener
				appTextView4.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Utility.launchPackage(DialogGoogleApps.this, appPackage4);
					}
				});

			}

			// The row is rebuilt from scratch on every refresh, including the refresh triggered by
			// each finished icon task.
			return row;
		}

	}

}
