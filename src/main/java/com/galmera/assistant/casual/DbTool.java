/*
 * Wraps the SQLite file named fourinone for a box-pushing game: one save slot per game, dated
 * score records, and per-level grid data and lock status. onCreate and onUpgrade create nothing,
 * so every query relies on tables already in the file, which PushBoxesMainMenu copies from a raw
 * resource before it opens this helper. Each method opens the database through the helper and
 * builds SQL with the ids written into the text. It then either runs the SQL or returns a Cursor
 * that the caller must close.
 */
package com.galmera.assistant.casual;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DbTool extends SQLiteOpenHelper
{
	
	/**
	 * Must match the file name PushBoxesMainMenu copies into the databases directory, or the
	 * helper opens a new empty database that lacks these tables.
	 */
	private static final String DATABASE_NAME = "fourinone";
	private static final int DATABASE_VERSION = 1;
	
	private static final String Game_Save = "game_save";
	private static final String Game_Records = "game_records";
	private static final String Game_Levels = "game_levels";
	
	public DbTool(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		return;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		return;
	}
	
	/**
	 * Writes fixed grid_data for levels 11 and 30 of game id 2 on every call. Running it again
	 * writes the same values, so repeated calls give the same result.
	 */
	public void correctLevels()
	{
		SQLiteDatabase sdb = this.getReadableDatabase();
		String correctsql = "update game_levels set grid_data='0000000000001111110001122221100124244210013333331001244242100111251110000111100000000000000000000000' where game_id=2 and level_id=11;";
		sdb.execSQL(correctsql);
		
		correctsql = "update game_levels set grid_data='0000000000000111110001112521110122424221012636362101234243210126363621012242422101111112210000001111' where game_id=2 and level_id=30;";
		sdb.execSQL(correctsql);
	}

	/**
	 * The date is stored as two-digit month, two-digit day and four-digit year. Values go in the
	 * table's column order: game id, date, score. The update and the query below match on this
	 * same text, so all three formats must stay identical.
	 */
	public void InsertGame_Records(int gameid, int score)
	{
		SQLiteDatabase sdb = this.getReadableDatabase();
		
		SimpleDateFormat todayformatter = new SimpleDateFormat("MM/dd/yyyy");
		Date todaydate = new Date();
		String today_str = todayformatter.format(todaydate);
		
		String creatsql = "insert into "+Game_Records+" values("+gameid+",'"+today_str+"',"+score+")";
		sdb.execSQL(creatsql);
	}

	/**
	 * Changes only this game's row stamped with today's date. If no record was inserted today,
	 * nothing matches and nothing changes.
	 */
	public void UpdateGame_Records(int gameid, int score)
	{
		SQLiteDatabase sdb = this.getReadableDatabase();
		
		SimpleDateFormat todayformatter = new SimpleDateFormat("MM/dd/yyyy");
		Date todaydate = new Date();
		String today_str = todayformatter.format(todaydate);
		
		String updatesql = "update "+Game_Records+" set record_score="+score+" where game_id="+gameid+" and record_date='"+today_str+"'";
		sdb.execSQL(updatesql);

	}

	/**
	 * With istoday false, every record of the game is returned. In both cases the highest
	 * record_score comes first, so the cursor's first row is the best score.
	 */
	public Cursor queryGame_Records(int gameid, boolean istoday)
	{
		SQLiteDatabase sdb = this.getReadableDatabase();
		
		SimpleDateFormat todayformatter = new SimpleDateFormat("MM/dd/yyyy");
		Date todaydate = new Date();
		String today_str = todayformatter.format(todaydate);
		
		String sqlwhere;
		if(istoday)
		{
			sqlwhere = "game_id="+gameid+" and record_date='"+today_str+"'";
		}
		else
		{
			sqlwhere = "game_id="+gameid;
		}
		
		Cursor cursor = sdb.query(
				Game_Records, 		//table
				null,				//colNames
				sqlwhere,			//where
				null,				//selectArgs
				null,				//groupBy
				null,				//having
				"record_score desc"); 	//orderBy
		
		return cursor;
	}
	
	/**
	 * Deleting before inserting leaves exactly one save row for the game after a successful call,
	 * however many there were before. The five values are bound in column order.
	 */
	public void UpdateGame_Save(int gameid, String grid_data, int level_id, int prop1, int prop2)
	{
		SQLiteDatabase sdb = this.getReadableDatabase();
		
		//update game_save
		String updatesql = "delete from "+Game_Save+" where game_id="+gameid;
		sdb.execSQL(updatesql);
		
		String creatsql = "insert into "+Game_Save+" values(?,?,?,?,?)";
		sdb.execSQL(creatsql, new Object[] {gameid, grid_data, level_id, prop1, prop2});
	}
	
	public Cursor queryGame_Save(int gameid)
	{
		SQLiteDatabase sdb = this.getReadableDatabase();
		Cursor cursor = sdb.query(
				Game_Save, 			//table
				null,				//colNames
				"game_id="+gameid,		//where
				null,				//selectArgs
				null,				//groupBy
				null,				//having
				"level_id"); 		//orderBy
		return cursor;
	}

	public Cursor queryGame_Levels(int gameid)
	{
		SQLiteDatabase sdb = this.getReadableDatabase();
		Cursor cursor = sdb.query(
				Game_Levels, 		//table
				null,				//colNames
				"game_id="+gameid,	//where
				null,				//selectArgs
				null,				//groupBy
				null,				//having
				"level_id"); 		//orderBy
		return cursor;
	}

	public Cursor queryGame_Levels(int gameid, int gamelevelid)
	{
		SQLiteDatabase sdb = this.getReadableDatabase();
		Cursor cursor = sdb.query(
				Game_Levels, 		//table
				null,				//colNames
				"game_id="+gameid+" and level_id="+gamelevelid,	//where
				null,				//selectArgs
				null,				//groupBy
				null,				//having
				"level_id"); 		//orderBy
		return cursor;
	}

	/**
	 * Sets one level's status, then unlocks the next level only if it is still 0. For example,
	 * finishing level 7 with status 2 sets level 7 to 2 and moves level 8 from 0 to 1. A level 8
	 * already at 1 or 2 is left as it is.
	 */
	public void UpdateGame_LevelsStatus(int gameid, int gamelevelid, int level_status)
	{
		SQLiteDatabase sdb = this.getReadableDatabase();
		
		String updatesql = "update "+Game_Levels+" set level_status="+level_status+" where game_id="+gameid+" and level_id="+gamelevelid;
		sdb.execSQL(updatesql);
		
		updatesql = "update "+Game_Levels+" set level_status=1 where game_id="+gameid+" and level_id="+(gamelevelid+1)+" and level_status=0";
		sdb.execSQL(updatesql);

	}
	
	
}
