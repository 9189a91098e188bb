/*
 * Shows the level-select grid for game id 2 and starts PushBoxesMainActivity with the chosen
 * level. onCreate copies the bundled fourinone database into the app's databases directory when it
 * is missing, which must happen before DbTool opens it. Each onResume reads every level's id and
 * status into two parallel lists. MyAdapter turns those lists into rows of five buttons, each
 * locked or playable by its status. Click and key sounds share one MediaPlayer, which playSounds
 * replaces on every call.
 */
package com.galmera.assistant.casual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmera.assistant.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PushBoxesMainMenu extends Activity {

	private static String Setting_Info = "setting_infos";
	private static String App_Rate = "app_rate";

	private MediaPlayer mMediaPlayer;
	private SharedPreferences settings_info;
	private static String[] fonts = {"fonts/helvetical_thin.otf", "fonts/helvetical_regular.otf" , "fonts/hobostd.otf", "fonts/helvetical_bold.otf"};
	
	private Typeface fonttype;
	private TextView appnametv;
	private Button morebtn;
	private ListView recordslist;
	private MyAdapter recordslist_adapter;

	/**
	 * These two lists are parallel: index n holds the nth level in level_id order and its status,
	 * where 0 is locked and anything above 0 is playable.
	 */
	private ArrayList<Integer> levels_id;
	private ArrayList<Integer> levels_status;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pushboxes_main_menu);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Stores the current time and the value 100 in the default preferences each time this menu
		// is created. Nothing in this class reads them back.
		sharedPrefs.edit().putLong("QuestProcessTimer", System.currentTimeMillis()).commit();
		sharedPrefs.edit().putInt("QuestProcessValue",100).commit();

		// This first player never plays anything; the first playSounds call releases it and
		// creates one for the requested sound.
		mMediaPlayer = new MediaPlayer();
		settings_info = this.getSharedPreferences(Setting_Info, Context.MODE_PRIVATE);	
		
		levels_id = new ArrayList<Integer>();
		levels_status = new ArrayList<Integer>();

		//控件初始化
		recordslist = (ListView) findViewById(R.id.recordslist);
		appnametv = (TextView) findViewById(R.id.appnametv);
		morebtn = (Button) findViewById(R.id.morebtn);
		
		//载入自定义字体
		fonttype = Typeface.createFromAsset(getAssets(), fonts[2]);
		appnametv.setTypeface(fonttype);

		recordslist_adapter = new MyAdapter();
		recordslist.setAdapter(recordslist_adapter);

		// Derives the databases directory from the files directory: /data/data/<package>/files
		// becomes /data/data/<package>/databases/. SQLiteOpenHelper looks there for a database by
		// name.
		String databasepath = this.getFilesDir().getPath().toString().replace("files", "databases")+"/";
		String databasefilename = databasepath+"fourinone";
		// The copy runs only when the file is absent, so progress kept in an existing database is
		// not overwritten by the bundled one.
		if(!(new File(databasefilename).exists()))
		{
			try
			{
				File dir = new File(databasepath); 
			    if (!dir.exists()) 
			    {
			       dir.mkdir();
			    }

				try (InputStream is = this.getResources().openRawResource(R.raw.fourinone);
					FileOutputStream fos = new FileOutputStream(databasefilename))
				{
					// Copies in 8 KB chunks. read returns -1 at end of stream, which ends the
					// loop, and only the bytes actually read are written, so a short last chunk is
					// not padded.
					byte[] buffer = new byte[8192];
					int count = 0;
					//开始复制rawDatabase文件
					while((count = is.read(buffer)) > 0)
						fos.write(buffer, 0, count);
				}
			}
			catch(Exception e)
			{
				// A part-written file is removed, so the next launch copies the database again.
				new File(databasefilename).delete();
				Toast.makeText(this, "Database error!", Toast.LENGTH_SHORT).show();
				// After a failed copy the menu closes instead of showing a list that DbTool could
				// not fill.
				finish();
			}
		}

		View.OnClickListener vclick = new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				if (v.equals(morebtn))
				{
				}
			}
		};
		
		//注册单击事件
		morebtn.setOnClickListener(vclick);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// New lists are built on each resume, so returning from a level shows statuses changed
		// there, such as a newly unlocked level.
		levels_id = new ArrayList<Integer>();
		levels_status = new ArrayList<Integer>();

		DbTool db = new DbTool(this);
		// The two level grids are patched before they are read, so every resume sees the corrected
		// data.
		db.correctLevels();

		int i = 0;
		Cursor myCursor = db.queryGame_Levels(2);
		// An empty result leaves both lists empty, and the adapter then reports zero rows.
		if(myCursor.getCount() > 0)
		{
			myCursor.moveToFirst();
			do
			{
				// Columns are read by position, because the query selects all columns: the third
				// is taken as the level id and the fourth as its status.
				levels_id.add(myCursor.getInt(2));
				levels_status.add(myCursor.getInt(3));
				i++;
			}
			while(myCursor.moveToNext());
		}
		myCursor.close();
		db.close();

    	recordslist_adapter.notifyDataSetChanged();

	}

	private class MyAdapter extends BaseAdapter
	{

		public int getCount()
		{
			// Uses one row per five levels, by integer division. For example, 32 levels give 6
			// rows showing levels 1 to 30, and levels after the last full group of five get no
			// button.
			return (levels_id.size() / 5);
		}

		public Object getItem(int pos)
		{
			return pos;
		}

		public long getItemId(int pos)
		{
			return pos;
		}

		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			// A new row view is inflated on every call and convertView is not reused, so each row
			// gets fresh buttons and listeners.
			View view = LayoutInflater.from(PushBoxesMainMenu.this).inflate(R.layout.pushboxes_levels_item, null);

			final Button level1btn = (Button)view.findViewById(R.id.level1btn);
			final Button level2btn = (Button)view.findViewById(R.id.level2btn);
			final Button level3btn = (Button)view.findViewById(R.id.level3btn);
			final Button level4btn = (Button)view.findViewById(R.id.level4btn);
			final Button level5btn = (Button)view.findViewById(R.id.level5btn);
			
			// Labels are 1-based level numbers, so row 2 shows 11 to 15.
			level1btn.setText(""+ (position*5+1));
			level2btn.setText(""+ (position*5+2));
			level3btn.setText(""+ (position*5+3));
			level4btn.setText(""+ (position*5+4));
			level5btn.setText(""+ (position*5+5));
			
			// Overwrites the shared fonttype field with the button font. The title keeps its font
			// because its TextView was already set in onCreate.
			fonttype = Typeface.createFromAsset(getAssets(), fonts[3]);
			level1btn.setTypeface(fonttype);
			level2btn.setTypeface(fonttype);
			level3btn.setTypeface(fonttype);
			level4btn.setTypeface(fonttype);
			level5btn.setTypeface(fonttype);
			
			// Every button starts unlocked with green text, and the status checks below override
			// that. Status 0 clears the number and shows the locked image, status 1 switches to
			// pale yellow text, and any other value stays green.
			level1btn.setBackgroundResource(R.drawable.unlocked_select);
			level2btn.setBackgroundResource(R.drawable.unlocked_select);
			level3btn.setBackgroundResource(R.drawable.unlocked_select);
			level4btn.setBackgroundResource(R.drawable.unlocked_select);
			level5btn.setBackgroundResource(R.drawable.unlocked_select);
			
			level1btn.setTextColor(Color.rgb(11,200,11));
			level2btn.setTextColor(Color.rgb(11,200,11));
			level3btn.setTextColor(Color.rgb(11,200,11));
			level4btn.setTextColor(Color.rgb(11,200,11));
			level5btn.setTextColor(Color.rgb(11,200,11));
			
			if(levels_status.get(position*5 + 0) == 0)
			{
				level1btn.setText("");
				level1btn.setBackgroundResource(R.drawable.locked);
			}
			if(levels_status.get(position*5 + 0) == 1)
			{
				level1btn.setTextColor(Color.rgb(243,240,144));
			}

			if(levels_status.get(position*5 + 1) == 0)
			{
				level2btn.setText("");
				level2btn.setBackgroundResource(R.drawable.locked);
			}
			if(levels_status.get(position*5 + 1) == 1)
			{
				level2btn.setTextColor(Color.rgb(243,240,144));
			}

			if(levels_status.get(position*5 + 2) == 0)
			{
				level3btn.setText("");
				level3btn.setBackgroundResource(R.drawable.locked);
			}
			if(levels_status.get(position*5 + 2) == 1)
			{
				level3btn.setTextColor(Color.rgb(243,240,144));
			}

			if(levels_status.get(position*5 + 3) == 0)
			{
				level4btn.setText("");
				level4btn.setBackgroundResource(R.drawable.locked);
			}
			if(levels_status.get(position*5 + 3) == 1)
			{
				level4btn.setTextColor(Color.rgb(243,240,144));
			}

			if(levels_status.get(position*5 + 4) == 0)
			{
				level5btn.setText("");
				level5btn.setBackgroundResource(R.drawable.locked);
			}
			if(levels_status.get(position*5 + 4) == 1)
			{
				level5btn.setTextColor(Color.rgb(243,240,144));
			}
			

			final int level_line = position;

			level1btn.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// The status is read from the list at click time, and a locked level (0)
					// ignores the click. On row 2 this button opens level 2*5+1 = 11.
					if(levels_status.get(level_line*5 + 0) > 0)
					{
						playSounds(R.raw.click);
						
						int level_id = level_line*5 + 1;

						// Perform action on click
						Intent intentapp = new Intent(PushBoxesMainMenu.this, PushBoxesMainActivity.class);
						Bundle parabundle = new Bundle();
						parabundle.putInt("level_id", level_id);
						intentapp.putExtras(parabundle);
						startActivity(intentapp);
					}
				}
			});

			level2btn.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					if(levels_status.get(level_line*5 + 1) > 0)
					{
						playSounds(R.raw.click);

						int level_id = level_line*5 + 2;

						// Perform action on click
						Intent intentapp = new Intent(PushBoxesMainMenu.this, PushBoxesMainActivity.class);
						Bundle parabundle = new Bundle();
						parabundle.putInt("level_id", level_id);
						intentapp.putExtras(parabundle);
						startActivity(intentapp);
					}
				}
			});

			level3btn.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					if(levels_status.get(level_line*5 + 2) > 0)
					{
						playSounds(R.raw.click);

						int level_id = level_line*5 + 3;

						// Perform action on click
						Intent intentapp = new Intent(PushBoxesMainMenu.this, PushBoxesMainActivity.class);
						Bundle parabundle = new Bundle();
						parabundle.putInt("level_id", level_id);
						intentapp.putExtras(parabundle);
						startActivity(intentapp);
					}
				}
			});

			level4btn.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					if(levels_status.get(level_line*5 + 3) > 0)
					{
						playSounds(R.raw.click);
						
						int level_id = level_line*5 + 4;

						// Perform action on click
						Intent intentapp = new Intent(PushBoxesMainMenu.this, PushBoxesMainActivity.class);
						Bundle parabundle = new Bundle();
						parabundle.putInt("level_id", level_id);
						intentapp.putExtras(parabundle);
						startActivity(intentapp);
					}
				}
			});

			level5btn.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					if(levels_status.get(level_line*5 + 4) > 0)
					{
						playSounds(R.raw.click);
						
						int level_id = level_line*5 + 5;

						// Perform action on click
						Intent intentapp = new Intent(PushBoxesMainMenu.this, PushBoxesMainActivity.class);
						Bundle parabundle = new Bundle();
						parabundle.putInt("level_id", level_id);
						intentapp.putExtras(parabundle);
						startActivity(intentapp);
					}
				}
			});

			return view;
		}
		
	}
	
	/**
	 * Stops and releases any current player before creating a new one, so only one sound plays at
	 * a time and rapid clicks leave no player unreleased. On completion, the listener releases the
	 * player and sets the field to null, which the null check here relies on at the next call.
	 */
	private void playSounds(int sid)
	{
        if ((mMediaPlayer != null))
        {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
		
        mMediaPlayer = MediaPlayer.create(this, sid);
        mMediaPlayer.start();
        
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			public void onCompletion(MediaPlayer mp) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		});
        
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The volume keys change the music stream, showing the system volume bar, and return true
		// so the default handling does not run. Back plays its sound and calls ShowRateMenu before
		// passing the key on to Activity, as all other keys are.
		boolean handled = true;

		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE); 
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			playSounds(R.raw.sound02);
			ShowRateMenu();
			handled = super.onKeyDown(keyCode, event);
		} 
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}

	private void ShowRateMenu()
	{
	}
	
	/**
	 * Returns true only when the package is installed and it has an activity that answers
	 * ACTION_MAIN. A NameNotFoundException for a missing package leaves the result false.
	 */
	private boolean appExist(String pckName)
	{  
        boolean isInstalled = false;
        try 
        {
	        PackageInfo pi = getPackageManager().getPackageInfo(pckName, 0);

	        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
	        resolveIntent.setPackage(pi.packageName);
	
	        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(resolveIntent, 0);
	
	        ResolveInfo ri = apps.iterator().next();
	        if(ri != null)
	        {
	        	isInstalled = true;
	        }
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
             e.printStackTrace();
        }
        return isInstalled;
	}

}
