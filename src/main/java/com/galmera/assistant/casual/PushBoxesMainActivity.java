/*
 * Runs one level of a box-pushing puzzle: onCreate reads the level's digit string from DbTool,
 * turns it into cell codes in dots_grids_values, and draws each cell as a foreground image over a
 * background image. Taps on cells and the four arrow buttons both end in Move_Ball, which first
 * snapshots the board into dots_grids_pre_values and then changes the codes for a walk, a push or
 * a bump. Each of these moves is redrawn 50 ms later by a posted runnable that calls
 * Update_Grids_Images. That method pushes the snapshot onto the undo stack, counts boxes sitting
 * on holes, and, once that count equals the level's hole count, saves the level as done and opens
 * the next-level dialog. Sound comes from one reusable MediaPlayer plus a SoundPool, and the
 * activity also loads a banner and an interstitial ad whose close can finish it.
 */
package com.galmera.assistant.casual;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.galmera.assistant.R;
import com.galmera.assistant.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Registered as the touch listener of every foreground cell view, so all cell touches arrive in
 * onTouch. Board state lives in instance fields that are shared by the click handlers, the touch
 * handler and the Handler runnables. All of these run on the main thread, so the fields are read
 * and written without locking.
 */
public class PushBoxesMainActivity extends Activity implements View.OnTouchListener 
   {
    
     /**
      * Index 0 is applied to the level label in onCreate, and index 1 to the two dialog buttons in
      * level_next.
      */
     private static String[] fonts = {"fonts/helvetical_thin.otf", 		//字型 Helvetical_Thin
    	        				      "fonts/helvetical_regular.otf", 		//字型 Helvetical_Regular
    	        				      "fonts/hobostd.otf", 		//字型 HoboStd
    	        				      "fonts/helvetical_bold.otf"};	//字型 Helvetical_Bold
     
     private static String Setting_Info = "setting_infos";
	 private static String App_Rate = "app_rate";
    
     /**
      * Indexed by balls_move_direction: 0 faces up, 1 down, 2 left, 3 right. The chosen frame is
      * shown on the ball's cell for about 50 ms before the full redraw replaces it.
      */
     private int[] balls_moves = {R.drawable.boxball5_u3, 
    		                   R.drawable.boxball5_d3, 
    		                   R.drawable.boxball5_l3, 
    		                   R.drawable.boxball5_r3};
     
     /**
      * -1 means no facing frame is waiting. Move_Ball sets a value from 0 to 3 before posting
      * ballmovebox_runnable, and that runnable draws the frame and puts the value back to -1.
      */
     private int balls_move_direction = -1;
     
     /**
      * ballmove_handler redraws after a walk. ballmovebox_handler runs the two-step
      * facing-then-redraw sequence used for pushes and bumps.
      */
     private Handler ballmove_handler;
     private Runnable ballmove_runnable;
     private Handler ballmovebox_handler;
     private Runnable ballmovebox_runnable;
     
     /**
      * Read from the launching Intent. Values above 30 switch the board from 10x10 to 14x14.
      */
     private int level_id=1;
     /**
      * Set once in onCreate to the number of cells coded 3 or 6, which are the holes with or
      * without a box. Update_Grids_Images compares the current count of code 6 against it to
      * detect a win.
      */
     private int level_holes=0;
     
     private TextView level_tv;
     private Button undobtn;
     private Button helpbtn;
     
     private Button leftbtn;
     private Button rightbtn;
     private Button upbtn;
     private Button downbtn;

 	 private Handler Interstitial_handler;
 	 private Runnable Interstitial_runnable;
 	
  	 private AdView adView;
 	 private boolean activity_start_first_time = true;
    
      /**
       * Both view arrays always hold 14x14 views, because the layout provides that many of each.
       * Only the top-left grid_row_number x grid_column_number cells are made visible and used by
       * the game.
       */
      private ImageView[][] dots_grids;
      private ImageView[][] bg_dots_grids;
   
      /**
       * Defaults for levels up to 30. onCreate raises both to 14 for later levels, before any
       * array is sized from them.
       */
      private int grid_row_number = 10;
      private int grid_column_number = 10;
      
      /**
       * Side length in pixels of every square cell, computed from the screen width in onCreate.
       */
      private int each_dot_width;
      private int[][] levels_values;
      
      /**
       * isNewAd allows at most one interstitial display per loaded ad. exitAd tells onAdClosed
       * whether closing the ad should finish the activity or load a new ad.
       */
      private boolean isNewAd = true;
      private boolean exitAd = false;
      private InterstitialAd interstitialAd;
      
 	  /**
 	   * Rebuilt on every walk, and holds only the ball's start cell.
 	   */
 	  ArrayList<int[]> ball_shortest_direct_path;
 	  /**
 	   * Rebuilt on every walk, and collects the cells the path search marked with -1 in its map.
 	   */
 	  private ArrayList<int[]> ball_shortest_path;
 	  
   	  /**
   	   * Cell codes: 0 blank, 1 wall, 2 floor, 3 hole, 4 box on floor, 5 ball on floor, 6 box on
   	   * hole, 7 ball on hole. Codes 0 and 1 never change after loading, and the other codes only
   	   * swap among themselves.
   	   */
   	  private int[][] dots_grids_values;
   	  /**
   	   * Copy of dots_grids_values taken at the start of each Move_Ball, so it holds the board as
   	   * it was just before the latest move.
   	   */
   	  private int[][] dots_grids_pre_values;
      /**
       * Undo stack of whole-board snapshots, newest last. Update_Grids_Images pushes to it and the
       * undo button pops from it.
       */
      ArrayList<int[][]> board_grids_values;
      
      /**
       * Row (ballx) and column (bally) of the ball. Move_Ball re-scans the board for these every
       * time, so between a move and its redraw they still hold the ball's old cell.
       */
      private int ballx;
      private int bally;
      
      private int screenHeight; 
	  private int screenWidth; 
	  
	  private SharedPreferences settings_info;
      
      private MediaPlayer  mMediaPlayer;
      private SoundPool soundPool;    
      private HashMap<Integer, Integer> soundPoolMap; 
      
      /**
       * Builds the board in a fixed order: grid size from level_id, view lookup, sizing, parsing
       * the level string into codes and images, then listeners, ads and runnables. The grid size
       * must be settled before the value arrays are created, because they are sized from it.
       */
      @Override
      protected void onCreate(Bundle savedInstanceState) 
          {
           super.onCreate(savedInstanceState);
           setContentView(R.layout.pushboxes_activity_main);
           
           Intent intent = getIntent();
	  	   Bundle parabundle = intent.getExtras();
      	   // The launching Intent must carry an int extra "level_id". The next-level button
      	   // supplies it when it restarts this activity.
      	   level_id = parabundle.getInt("level_id");
          
           // Levels 31 and above use the 14x14 board, so their stored level strings need 196
           // digits instead of 100.
           if(level_id>30)
           {
        	   grid_row_number=14;
               grid_column_number=14;
           }
           
           board_grids_values = new ArrayList<int[][]>();
           
           // The view arrays are always 14x14 to match the layout. The value arrays below use the
           // real grid size, so indexes past grid_row_number or grid_column_number exist only in
           // the view arrays.
           dots_grids = new ImageView[14][14];
           bg_dots_grids = new ImageView[14][14];
           dots_grids_values = new int[grid_row_number][grid_column_number];
           dots_grids_pre_values = new int[grid_row_number][grid_column_number];
           levels_values = new int[50][grid_row_number*grid_column_number];
           
	       mMediaPlayer = new MediaPlayer();
	       //Set up soundPool
	       soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC,100);
	       soundPoolMap = new HashMap<Integer, Integer>();
	       soundPoolMap.put(1, soundPool.load(this, R.raw.select2, 1));
	       soundPoolMap.put(2, soundPool.load(this, R.raw.move3, 1));
	       soundPoolMap.put(3, soundPool.load(this, R.raw.warning6, 1));  
	       soundPoolMap.put(4, soundPool.load(this, R.raw.win2, 1)); 
	       soundPoolMap.put(5, soundPool.load(this, R.raw.win1, 1)); 
	       
	       undobtn = (Button) findViewById(R.id.undobtn); 
	       
	       leftbtn = (Button) findViewById(R.id.leftbtn); 
	       rightbtn = (Button) findViewById(R.id.rightbtn); 
	       upbtn = (Button) findViewById(R.id.upbtn); 
	       downbtn = (Button) findViewById(R.id.downbtn); 
		   
		   helpbtn = (Button) findViewById(R.id.helpbtn); 
	       
		   level_tv = (TextView) findViewById(R.id.level_tv); 
		   
		   // Font index 0 is applied only to the level label.
		   Typeface fonttype =Typeface.createFromAsset(getAssets(),fonts[0]);
		   level_tv.setTypeface(fonttype);
		   
	    //Set up the whole numpage grids
           dots_grids[0][0] = (ImageView) findViewById(R.id.dot_iv11);
           // Each array slot is bound to a fixed view in the layout, so row i and column j of the
           // model always draw into the same ImageView.
           dots_grids[0][1] = (ImageView) findViewById(R.id.dot_iv12);
           dots_grids[0][2] = (ImageView) findViewById(R.id.dot_iv13);
           dots_grids[0][3] = (ImageView) findViewById(R.id.dot_iv14);
           dots_grids[0][4] = (ImageView) findViewById(R.id.dot_iv15);
           dots_grids[0][5] = (ImageView) findViewById(R.id.dot_iv16);
           dots_grids[0][6] = (ImageView) findViewById(R.id.dot_iv17);
           dots_grids[0][7] = (ImageView) findViewById(R.id.dot_iv18);
           dots_grids[0][8] = (ImageView) findViewById(R.id.dot_iv19);
           dots_grids[0][9] = (ImageView) findViewById(R.id.dot_iv110);
           dots_grids[0][10] = (ImageView) findViewById(R.id.dot_iv111);
           dots_grids[0][11] = (ImageView) findViewById(R.id.dot_iv112);
           dots_grids[0][12] = (ImageView) findViewById(R.id.dot_iv113);
           dots_grids[0][13] = (ImageView) findViewById(R.id.dot_iv114);
           
           dots_grids[1][0] = (ImageView) findViewById(R.id.dot_iv21);
           dots_grids[1][1] = (ImageView) findViewById(R.id.dot_iv22);
           dots_grids[1][2] = (ImageView) findViewById(R.id.dot_iv23);
           dots_grids[1][3] = (ImageView) findViewById(R.id.dot_iv24);
           dots_grids[1][4] = (ImageView) findViewById(R.id.dot_iv25);
           dots_grids[1][5] = (ImageView) findViewById(R.id.dot_iv26);
           dots_grids[1][6] = (ImageView) findViewById(R.id.dot_iv27);
           dots_grids[1][7] = (ImageView) findViewById(R.id.dot_iv28);
           dots_grids[1][8] = (ImageView) findViewById(R.id.dot_iv29);
           dots_grids[1][9] = (ImageView) findViewById(R.id.dot_iv210);
           dots_grids[1][10] = (ImageView) findViewById(R.id.dot_iv211);
           dots_grids[1][11] = (ImageView) findViewById(R.id.dot_iv212);
           dots_grids[1][12] = (ImageView) findViewById(R.id.dot_iv213);
           dots_grids[1][13] = (ImageView) findViewById(R.id.dot_iv214);
           
           dots_grids[2][0] = (ImageView) findViewById(R.id.dot_iv31);
           dots_grids[2][1] = (ImageView) findViewById(R.id.dot_iv32);
           dots_grids[2][2] = (ImageView) findViewById(R.id.dot_iv33);
           dots_grids[2][3] = (ImageView) findViewById(R.id.dot_iv34);
           dots_grids[2][4] = (ImageView) findViewById(R.id.dot_iv35);
           dots_grids[2][5] = (ImageView) findViewById(R.id.dot_iv36);
           dots_grids[2][6] = (ImageView) findViewById(R.id.dot_iv37);
           dots_grids[2][7] = (ImageView) findViewById(R.id.dot_iv38);
           dots_grids[2][8] = (ImageView) findViewById(R.id.dot_iv39);
           dots_grids[2][9] = (ImageView) findViewById(R.id.dot_iv310);
           dots_grids[2][10] = (ImageView) findViewById(R.id.dot_iv311);
           dots_grids[2][11] = (ImageView) findViewById(R.id.dot_iv312);
           dots_grids[2][12] = (ImageView) findViewById(R.id.dot_iv313);
           dots_grids[2][13] = (ImageView) findViewById(R.id.dot_iv314);
           
           dots_grids[3][0] = (ImageView) findViewById(R.id.dot_iv41);
           dots_grids[3][1] = (ImageView) findViewById(R.id.dot_iv42);
           dots_grids[3][2] = (ImageView) findViewById(R.id.dot_iv43);
           dots_grids[3][3] = (ImageView) findViewById(R.id.dot_iv44);
           dots_grids[3][4] = (ImageView) findViewById(R.id.dot_iv45);
           dots_grids[3][5] = (ImageView) findViewById(R.id.dot_iv46);
           dots_grids[3][6] = (ImageView) findViewById(R.id.dot_iv47);
           dots_grids[3][7] = (ImageView) findViewById(R.id.dot_iv48);
           dots_grids[3][8] = (ImageView) findViewById(R.id.dot_iv49);
           dots_grids[3][9] = (ImageView) findViewById(R.id.dot_iv410);
           dots_grids[3][10] = (ImageView) findViewById(R.id.dot_iv411);
           dots_grids[3][11] = (ImageView) findViewById(R.id.dot_iv412);
           dots_grids[3][12] = (ImageView) findViewById(R.id.dot_iv413);
           dots_grids[3][13] = (ImageView) findViewById(R.id.dot_iv414);
           
           dots_grids[4][0] = (ImageView) findViewById(R.id.dot_iv51);
           dots_grids[4][1] = (ImageView) findViewById(R.id.dot_iv52);
           dots_grids[4][2] = (ImageView) findViewById(R.id.dot_iv53);
           dots_grids[4][3] = (ImageView) findViewById(R.id.dot_iv54);
           dots_grids[4][4] = (ImageView) findViewById(R.id.dot_iv55);
           dots_grids[4][5] = (ImageView) findViewById(R.id.dot_iv56);
           dots_grids[4][6] = (ImageView) findViewById(R.id.dot_iv57);
           dots_grids[4][7] = (ImageView) findViewById(R.id.dot_iv58);
           dots_grids[4][8] = (ImageView) findViewById(R.id.dot_iv59);
           dots_grids[4][9] = (ImageView) findViewById(R.id.dot_iv510);
           dots_grids[4][10] = (ImageView) findViewById(R.id.dot_iv511);
           dots_grids[4][11] = (ImageView) findViewById(R.id.dot_iv512);
           dots_grids[4][12] = (ImageView) findViewById(R.id.dot_iv513);
           dots_grids[4][13] = (ImageView) findViewById(R.id.dot_iv514);
           
           dots_grids[5][0] = (ImageView) findViewById(R.id.dot_iv61);
           dots_grids[5][1] = (ImageView) findViewById(R.id.dot_iv62);
           dots_grids[5][2] = (ImageView) findViewById(R.id.dot_iv63);
           dots_grids[5][3] = (ImageView) findViewById(R.id.dot_iv64);
           dots_grids[5][4] = (ImageView) findViewById(R.id.dot_iv65);
           dots_grids[5][5] = (ImageView) findViewById(R.id.dot_iv66);
           dots_grids[5][6] = (ImageView) findViewById(R.id.dot_iv67);
           dots_grids[5][7] = (ImageView) findViewById(R.id.dot_iv68);
           dots_grids[5][8] = (ImageView) findViewById(R.id.dot_iv69);
           dots_grids[5][9] = (ImageView) findViewById(R.id.dot_iv610);
           dots_grids[5][10] = (ImageView) findViewById(R.id.dot_iv611);
           dots_grids[5][11] = (ImageView) findViewById(R.id.dot_iv612);
           dots_grids[5][12] = (ImageView) findViewById(R.id.dot_iv613);
           dots_grids[5][13] = (ImageView) findViewById(R.id.dot_iv614);
           
           dots_grids[6][0] = (ImageView) findViewById(R.id.dot_iv71);
           dots_grids[6][1] = (ImageView) findViewById(R.id.dot_iv72);
           dots_grids[6][2] = (ImageView) findViewById(R.id.dot_iv73);
           dots_grids[6][3] = (ImageView) findViewById(R.id.dot_iv74);
           dots_grids[6][4] = (ImageView) findViewById(R.id.dot_iv75);
           dots_grids[6][5] = (ImageView) findViewById(R.id.dot_iv76);
           dots_grids[6][6] = (ImageView) findViewById(R.id.dot_iv77);
           dots_grids[6][7] = (ImageView) findViewById(R.id.dot_iv78);
           dots_grids[6][8] = (ImageView) findViewById(R.id.dot_iv79);
           dots_grids[6][9] = (ImageView) findViewById(R.id.dot_iv710);
           dots_grids[6][10] = (ImageView) findViewById(R.id.dot_iv711);
           dots_grids[6][11] = (ImageView) findViewById(R.id.dot_iv712);
           dots_grids[6][12] = (ImageView) findViewById(R.id.dot_iv713);
           dots_grids[6][13] = (ImageView) findViewById(R.id.dot_iv714);
           
           dots_grids[7][0] = (ImageView) findViewById(R.id.dot_iv81);
           dots_grids[7][1] = (ImageView) findViewById(R.id.dot_iv82);
           dots_grids[7][2] = (ImageView) findViewById(R.id.dot_iv83);
           dots_grids[7][3] = (ImageView) findViewById(R.id.dot_iv84);
           dots_grids[7][4] = (ImageView) findViewById(R.id.dot_iv85);
           dots_grids[7][5] = (ImageView) findViewById(R.id.dot_iv86);
           dots_grids[7][6] = (ImageView) findViewById(R.id.dot_iv87);
           dots_grids[7][7] = (ImageView) findViewById(R.id.dot_iv88);
           dots_grids[7][8] = (ImageView) findViewById(R.id.dot_iv89);
           dots_grids[7][9] = (ImageView) findViewById(R.id.dot_iv810);
           dots_grids[7][10] = (ImageView) findViewById(R.id.dot_iv811);
           dots_grids[7][11] = (ImageView) findViewById(R.id.dot_iv812);
           dots_grids[7][12] = (ImageView) findViewById(R.id.dot_iv813);
           dots_grids[7][13] = (ImageView) findViewById(R.id.dot_iv814);
           
           dots_grids[8][0] = (ImageView) findViewById(R.id.dot_iv91);
           dots_grids[8][1] = (ImageView) findViewById(R.id.dot_iv92);
           dots_grids[8][2] = (ImageView) findViewById(R.id.dot_iv93);
           dots_grids[8][3] = (ImageView) findViewById(R.id.dot_iv94);
           dots_grids[8][4] = (ImageView) findViewById(R.id.dot_iv95);
           dots_grids[8][5] = (ImageView) findViewById(R.id.dot_iv96);
           dots_grids[8][6] = (ImageView) findViewById(R.id.dot_iv97);
           dots_grids[8][7] = (ImageView) findViewById(R.id.dot_iv98);
           dots_grids[8][8] = (ImageView) findViewById(R.id.dot_iv99);
           dots_grids[8][9] = (ImageView) findViewById(R.id.dot_iv910);
           dots_grids[8][10] = (ImageView) findViewById(R.id.dot_iv911);
           dots_grids[8][11] = (ImageView) findViewById(R.id.dot_iv912);
           dots_grids[8][12] = (ImageView) findViewById(R.id.dot_iv913);
           dots_grids[8][13] = (ImageView) findViewById(R.id.dot_iv914);
           
           dots_grids[9][0] = (ImageView) findViewById(R.id.dot_iv101);
           dots_grids[9][1] = (ImageView) findViewById(R.id.dot_iv102);
           dots_grids[9][2] = (ImageView) findViewById(R.id.dot_iv103);
           dots_grids[9][3] = (ImageView) findViewById(R.id.dot_iv104);
           dots_grids[9][4] = (ImageView) findViewById(R.id.dot_iv105);
           dots_grids[9][5] = (ImageView) findViewById(R.id.dot_iv106);
           dots_grids[9][6] = (ImageView) findViewById(R.id.dot_iv107);
           dots_grids[9][7] = (ImageView) findViewById(R.id.dot_iv108);
           dots_grids[9][8] = (ImageView) findViewById(R.id.dot_iv109);
           dots_grids[9][9] = (ImageView) findViewById(R.id.dot_iv1010);
           dots_grids[9][10] = (ImageView) findViewById(R.id.dot_iv1011);
           dots_grids[9][11] = (ImageView) findViewById(R.id.dot_iv1012);
           dots_grids[9][12] = (ImageView) findViewById(R.id.dot_iv1013);
           dots_grids[9][13] = (ImageView) findViewById(R.id.dot_iv1014);
           
           dots_grids[10][0] = (ImageView) findViewById(R.id.dot_iv1101);
           dots_grids[10][1] = (ImageView) findViewById(R.id.dot_iv1102);
           dots_grids[10][2] = (ImageView) findViewById(R.id.dot_iv1103);
           dots_grids[10][3] = (ImageView) findViewById(R.id.dot_iv1104);
           dots_grids[10][4] = (ImageView) findViewById(R.id.dot_iv1105);
           dots_grids[10][5] = (ImageView) findViewById(R.id.dot_iv1106);
           dots_grids[10][6] = (ImageView) findViewById(R.id.dot_iv1107);
           dots_grids[10][7] = (ImageView) findViewById(R.id.dot_iv1108);
           dots_grids[10][8] = (ImageView) findViewById(R.id.dot_iv1109);
           dots_grids[10][9] = (ImageView) findViewById(R.id.dot_iv1110);
           dots_grids[10][10] = (ImageView) findViewById(R.id.dot_iv1111);
           dots_grids[10][11] = (ImageView) findViewById(R.id.dot_iv1112);
           dots_grids[10][12] = (ImageView) findViewById(R.id.dot_iv1113);
           dots_grids[10][13] = (ImageView) findViewById(R.id.dot_iv1114);
           
           dots_grids[11][0] = (ImageView) findViewById(R.id.dot_iv1201);
           dots_grids[11][1] = (ImageView) findViewById(R.id.dot_iv1202);
           dots_grids[11][2] = (ImageView) findViewById(R.id.dot_iv1203);
           dots_grids[11][3] = (ImageView) findViewById(R.id.dot_iv1204);
           dots_grids[11][4] = (ImageView) findViewById(R.id.dot_iv1205);
           dots_grids[11][5] = (ImageView) findViewById(R.id.dot_iv1206);
           dots_grids[11][6] = (ImageView) findViewById(R.id.dot_iv1207);
           dots_grids[11][7] = (ImageView) findViewById(R.id.dot_iv1208);
           dots_grids[11][8] = (ImageView) findViewById(R.id.dot_iv1209);
           dots_grids[11][9] = (ImageView) findViewById(R.id.dot_iv1210);
           dots_grids[11][10] = (ImageView) findViewById(R.id.dot_iv1211);
           dots_grids[11][11] = (ImageView) findViewById(R.id.dot_iv1212);
           dots_grids[11][12] = (ImageView) findViewById(R.id.dot_iv1213);
           dots_grids[11][13] = (ImageView) findViewById(R.id.dot_iv1214);
           
           dots_grids[12][0] = (ImageView) findViewById(R.id.dot_iv1301);
           dots_grids[12][1] = (ImageView) findViewById(R.id.dot_iv1302);
           dots_grids[12][2] = (ImageView) findViewById(R.id.dot_iv1303);
           dots_grids[12][3] = (ImageView) findViewById(R.id.dot_iv1304);
           dots_grids[12][4] = (ImageView) findViewById(R.id.dot_iv1305);
           dots_grids[12][5] = (ImageView) findViewById(R.id.dot_iv1306);
           dots_grids[12][6] = (ImageView) findViewById(R.id.dot_iv1307);
           dots_grids[12][7] = (ImageView) findViewById(R.id.dot_iv1308);
           dots_grids[12][8] = (ImageView) findViewById(R.id.dot_iv1309);
           dots_grids[12][9] = (ImageView) findViewById(R.id.dot_iv1310);
           dots_grids[12][10] = (ImageView) findViewById(R.id.dot_iv1311);
           dots_grids[12][11] = (ImageView) findViewById(R.id.dot_iv1312);
           dots_grids[12][12] = (ImageView) findViewById(R.id.dot_iv1313);
           dots_grids[12][13] = (ImageView) findViewById(R.id.dot_iv1314);
           
           dots_grids[13][0] = (ImageView) findViewById(R.id.dot_iv1401);
           dots_grids[13][1] = (ImageView) findViewById(R.id.dot_iv1402);
           dots_grids[13][2] = (ImageView) findViewById(R.id.dot_iv1403);
           dots_grids[13][3] = (ImageView) findViewById(R.id.dot_iv1404);
           dots_grids[13][4] = (ImageView) findViewById(R.id.dot_iv1405);
           dots_grids[13][5] = (ImageView) findViewById(R.id.dot_iv1406);
           dots_grids[13][6] = (ImageView) findViewById(R.id.dot_iv1407);
           dots_grids[13][7] = (ImageView) findViewById(R.id.dot_iv1408);
           dots_grids[13][8] = (ImageView) findViewById(R.id.dot_iv1409);
           dots_grids[13][9] = (ImageView) findViewById(R.id.dot_iv1410);
           dots_grids[13][10] = (ImageView) findViewById(R.id.dot_iv1411);
           dots_grids[13][11] = (ImageView) findViewById(R.id.dot_iv1412);
           dots_grids[13][12] = (ImageView) findViewById(R.id.dot_iv1413);
           dots_grids[13][13] = (ImageView) findViewById(R.id.dot_iv1414);
           
      	    //bg_dot_ivs grids
           bg_dots_grids[0][0] = (ImageView) findViewById(R.id.bg_dot_iv11);
           // Same binding for the background layer, which sits under the foreground views and
           // shows wall, floor or hole images.
           bg_dots_grids[0][1] = (ImageView) findViewById(R.id.bg_dot_iv12);
           bg_dots_grids[0][2] = (ImageView) findViewById(R.id.bg_dot_iv13);
           bg_dots_grids[0][3] = (ImageView) findViewById(R.id.bg_dot_iv14);
           bg_dots_grids[0][4] = (ImageView) findViewById(R.id.bg_dot_iv15);
           bg_dots_grids[0][5] = (ImageView) findViewById(R.id.bg_dot_iv16);
           bg_dots_grids[0][6] = (ImageView) findViewById(R.id.bg_dot_iv17);
           bg_dots_grids[0][7] = (ImageView) findViewById(R.id.bg_dot_iv18);
           bg_dots_grids[0][8] = (ImageView) findViewById(R.id.bg_dot_iv19);
           bg_dots_grids[0][9] = (ImageView) findViewById(R.id.bg_dot_iv110);
           bg_dots_grids[0][10] = (ImageView) findViewById(R.id.bg_dot_iv111);
           bg_dots_grids[0][11] = (ImageView) findViewById(R.id.bg_dot_iv112);
           bg_dots_grids[0][12] = (ImageView) findViewById(R.id.bg_dot_iv113);
           bg_dots_grids[0][13] = (ImageView) findViewById(R.id.bg_dot_iv114);
           
           bg_dots_grids[1][0] = (ImageView) findViewById(R.id.bg_dot_iv21);
           bg_dots_grids[1][1] = (ImageView) findViewById(R.id.bg_dot_iv22);
           bg_dots_grids[1][2] = (ImageView) findViewById(R.id.bg_dot_iv23);
           bg_dots_grids[1][3] = (ImageView) findViewById(R.id.bg_dot_iv24);
           bg_dots_grids[1][4] = (ImageView) findViewById(R.id.bg_dot_iv25);
           bg_dots_grids[1][5] = (ImageView) findViewById(R.id.bg_dot_iv26);
           bg_dots_grids[1][6] = (ImageView) findViewById(R.id.bg_dot_iv27);
           bg_dots_grids[1][7] = (ImageView) findViewById(R.id.bg_dot_iv28);
           bg_dots_grids[1][8] = (ImageView) findViewById(R.id.bg_dot_iv29);
           bg_dots_grids[1][9] = (ImageView) findViewById(R.id.bg_dot_iv210);
           bg_dots_grids[1][10] = (ImageView) findViewById(R.id.bg_dot_iv211);
           bg_dots_grids[1][11] = (ImageView) findViewById(R.id.bg_dot_iv212);
           bg_dots_grids[1][12] = (ImageView) findViewById(R.id.bg_dot_iv213);
           bg_dots_grids[1][13] = (ImageView) findViewById(R.id.bg_dot_iv214);
           
           bg_dots_grids[2][0] = (ImageView) findViewById(R.id.bg_dot_iv31);
           bg_dots_grids[2][1] = (ImageView) findViewById(R.id.bg_dot_iv32);
           bg_dots_grids[2][2] = (ImageView) findViewById(R.id.bg_dot_iv33);
           bg_dots_grids[2][3] = (ImageView) findViewById(R.id.bg_dot_iv34);
           bg_dots_grids[2][4] = (ImageView) findViewById(R.id.bg_dot_iv35);
           bg_dots_grids[2][5] = (ImageView) findViewById(R.id.bg_dot_iv36);
           bg_dots_grids[2][6] = (ImageView) findViewById(R.id.bg_dot_iv37);
           bg_dots_grids[2][7] = (ImageView) findViewById(R.id.bg_dot_iv38);
           bg_dots_grids[2][8] = (ImageView) findViewById(R.id.bg_dot_iv39);
           bg_dots_grids[2][9] = (ImageView) findViewById(R.id.bg_dot_iv310);
           bg_dots_grids[2][10] = (ImageView) findViewById(R.id.bg_dot_iv311);
           bg_dots_grids[2][11] = (ImageView) findViewById(R.id.bg_dot_iv312);
           bg_dots_grids[2][12] = (ImageView) findViewById(R.id.bg_dot_iv313);
           bg_dots_grids[2][13] = (ImageView) findViewById(R.id.bg_dot_iv314);
           
           bg_dots_grids[3][0] = (ImageView) findViewById(R.id.bg_dot_iv41);
           bg_dots_grids[3][1] = (ImageView) findViewById(R.id.bg_dot_iv42);
           bg_dots_grids[3][2] = (ImageView) findViewById(R.id.bg_dot_iv43);
           bg_dots_grids[3][3] = (ImageView) findViewById(R.id.bg_dot_iv44);
           bg_dots_grids[3][4] = (ImageView) findViewById(R.id.bg_dot_iv45);
           bg_dots_grids[3][5] = (ImageView) findViewById(R.id.bg_dot_iv46);
           bg_dots_grids[3][6] = (ImageView) findViewById(R.id.bg_dot_iv47);
           bg_dots_grids[3][7] = (ImageView) findViewById(R.id.bg_dot_iv48);
           bg_dots_grids[3][8] = (ImageView) findViewById(R.id.bg_dot_iv49);
           bg_dots_grids[3][9] = (ImageView) findViewById(R.id.bg_dot_iv410);
           bg_dots_grids[3][10] = (ImageView) findViewById(R.id.bg_dot_iv411);
           bg_dots_grids[3][11] = (ImageView) findViewById(R.id.bg_dot_iv412);
           bg_dots_grids[3][12] = (ImageView) findViewById(R.id.bg_dot_iv413);
           bg_dots_grids[3][13] = (ImageView) findViewById(R.id.bg_dot_iv414);
           
           bg_dots_grids[4][0] = (ImageView) findViewById(R.id.bg_dot_iv51);
           bg_dots_grids[4][1] = (ImageView) findViewById(R.id.bg_dot_iv52);
           bg_dots_grids[4][2] = (ImageView) findViewById(R.id.bg_dot_iv53);
           bg_dots_grids[4][3] = (ImageView) findViewById(R.id.bg_dot_iv54);
           bg_dots_grids[4][4] = (ImageView) findViewById(R.id.bg_dot_iv55);
           bg_dots_grids[4][5] = (ImageView) findViewById(R.id.bg_dot_iv56);
           bg_dots_grids[4][6] = (ImageView) findViewById(R.id.bg_dot_iv57);
           bg_dots_grids[4][7] = (ImageView) findViewById(R.id.bg_dot_iv58);
           bg_dots_grids[4][8] = (ImageView) findViewById(R.id.bg_dot_iv59);
           bg_dots_grids[4][9] = (ImageView) findViewById(R.id.bg_dot_iv510);
           bg_dots_grids[4][10] = (ImageView) findViewById(R.id.bg_dot_iv511);
           bg_dots_grids[4][11] = (ImageView) findViewById(R.id.bg_dot_iv512);
           bg_dots_grids[4][12] = (ImageView) findViewById(R.id.bg_dot_iv513);
           bg_dots_grids[4][13] = (ImageView) findViewById(R.id.bg_dot_iv514);
           
           bg_dots_grids[5][0] = (ImageView) findViewById(R.id.bg_dot_iv61);
           bg_dots_grids[5][1] = (ImageView) findViewById(R.id.bg_dot_iv62);
           bg_dots_grids[5][2] = (ImageView) findViewById(R.id.bg_dot_iv63);
           bg_dots_grids[5][3] = (ImageView) findViewById(R.id.bg_dot_iv64);
           bg_dots_grids[5][4] = (ImageView) findViewById(R.id.bg_dot_iv65);
           bg_dots_grids[5][5] = (ImageView) findViewById(R.id.bg_dot_iv66);
           bg_dots_grids[5][6] = (ImageView) findViewById(R.id.bg_dot_iv67);
           bg_dots_grids[5][7] = (ImageView) findViewById(R.id.bg_dot_iv68);
           bg_dots_grids[5][8] = (ImageView) findViewById(R.id.bg_dot_iv69);
           bg_dots_grids[5][9] = (ImageView) findViewById(R.id.bg_dot_iv610);
           bg_dots_grids[5][10] = (ImageView) findViewById(R.id.bg_dot_iv611);
           bg_dots_grids[5][11] = (ImageView) findViewById(R.id.bg_dot_iv612);
           bg_dots_grids[5][12] = (ImageView) findViewById(R.id.bg_dot_iv613);
           bg_dots_grids[5][13] = (ImageView) findViewById(R.id.bg_dot_iv614);
           
           bg_dots_grids[6][0] = (ImageView) findViewById(R.id.bg_dot_iv71);
           bg_dots_grids[6][1] = (ImageView) findViewById(R.id.bg_dot_iv72);
           bg_dots_grids[6][2] = (ImageView) findViewById(R.id.bg_dot_iv73);
           bg_dots_grids[6][3] = (ImageView) findViewById(R.id.bg_dot_iv74);
           bg_dots_grids[6][4] = (ImageView) findViewById(R.id.bg_dot_iv75);
           bg_dots_grids[6][5] = (ImageView) findViewById(R.id.bg_dot_iv76);
           bg_dots_grids[6][6] = (ImageView) findViewById(R.id.bg_dot_iv77);
           bg_dots_grids[6][7] = (ImageView) findViewById(R.id.bg_dot_iv78);
           bg_dots_grids[6][8] = (ImageView) findViewById(R.id.bg_dot_iv79);
           bg_dots_grids[6][9] = (ImageView) findViewById(R.id.bg_dot_iv710);
           bg_dots_grids[6][10] = (ImageView) findViewById(R.id.bg_dot_iv711);
           bg_dots_grids[6][11] = (ImageView) findViewById(R.id.bg_dot_iv712);
           bg_dots_grids[6][12] = (ImageView) findViewById(R.id.bg_dot_iv713);
           bg_dots_grids[6][13] = (ImageView) findViewById(R.id.bg_dot_iv714);
           
           bg_dots_grids[7][0] = (ImageView) findViewById(R.id.bg_dot_iv81);
           bg_dots_grids[7][1] = (ImageView) findViewById(R.id.bg_dot_iv82);
           bg_dots_grids[7][2] = (ImageView) findViewById(R.id.bg_dot_iv83);
           bg_dots_grids[7][3] = (ImageView) findViewById(R.id.bg_dot_iv84);
           bg_dots_grids[7][4] = (ImageView) findViewById(R.id.bg_dot_iv85);
           bg_dots_grids[7][5] = (ImageView) findViewById(R.id.bg_dot_iv86);
           bg_dots_grids[7][6] = (ImageView) findViewById(R.id.bg_dot_iv87);
           bg_dots_grids[7][7] = (ImageView) findViewById(R.id.bg_dot_iv88);
           bg_dots_grids[7][8] = (ImageView) findViewById(R.id.bg_dot_iv89);
           bg_dots_grids[7][9] = (ImageView) findViewById(R.id.bg_dot_iv810);
           bg_dots_grids[7][10] = (ImageView) findViewById(R.id.bg_dot_iv811);
           bg_dots_grids[7][11] = (ImageView) findViewById(R.id.bg_dot_iv812);
           bg_dots_grids[7][12] = (ImageView) findViewById(R.id.bg_dot_iv813);
           bg_dots_grids[7][13] = (ImageView) findViewById(R.id.bg_dot_iv814);
           
           bg_dots_grids[8][0] = (ImageView) findViewById(R.id.bg_dot_iv91);
           bg_dots_grids[8][1] = (ImageView) findViewById(R.id.bg_dot_iv92);
           bg_dots_grids[8][2] = (ImageView) findViewById(R.id.bg_dot_iv93);
           bg_dots_grids[8][3] = (ImageView) findViewById(R.id.bg_dot_iv94);
           bg_dots_grids[8][4] = (ImageView) findViewById(R.id.bg_dot_iv95);
           bg_dots_grids[8][5] = (ImageView) findViewById(R.id.bg_dot_iv96);
           bg_dots_grids[8][6] = (ImageView) findViewById(R.id.bg_dot_iv97);
           bg_dots_grids[8][7] = (ImageView) findViewById(R.id.bg_dot_iv98);
           bg_dots_grids[8][8] = (ImageView) findViewById(R.id.bg_dot_iv99);
           bg_dots_grids[8][9] = (ImageView) findViewById(R.id.bg_dot_iv910);
           bg_dots_grids[8][10] = (ImageView) findViewById(R.id.bg_dot_iv911);
           bg_dots_grids[8][11] = (ImageView) findViewById(R.id.bg_dot_iv912);
           bg_dots_grids[8][12] = (ImageView) findViewById(R.id.bg_dot_iv913);
           bg_dots_grids[8][13] = (ImageView) findViewById(R.id.bg_dot_iv914);
           
           bg_dots_grids[9][0] = (ImageView) findViewById(R.id.bg_dot_iv101);
           bg_dots_grids[9][1] = (ImageView) findViewById(R.id.bg_dot_iv102);
           bg_dots_grids[9][2] = (ImageView) findViewById(R.id.bg_dot_iv103);
           bg_dots_grids[9][3] = (ImageView) findViewById(R.id.bg_dot_iv104);
           bg_dots_grids[9][4] = (ImageView) findViewById(R.id.bg_dot_iv105);
           bg_dots_grids[9][5] = (ImageView) findViewById(R.id.bg_dot_iv106);
           bg_dots_grids[9][6] = (ImageView) findViewById(R.id.bg_dot_iv107);
           bg_dots_grids[9][7] = (ImageView) findViewById(R.id.bg_dot_iv108);
           bg_dots_grids[9][8] = (ImageView) findViewById(R.id.bg_dot_iv109);
           bg_dots_grids[9][9] = (ImageView) findViewById(R.id.bg_dot_iv1010);
           bg_dots_grids[9][10] = (ImageView) findViewById(R.id.bg_dot_iv1011);
           bg_dots_grids[9][11] = (ImageView) findViewById(R.id.bg_dot_iv1012);
           bg_dots_grids[9][12] = (ImageView) findViewById(R.id.bg_dot_iv1013);
           bg_dots_grids[9][13] = (ImageView) findViewById(R.id.bg_dot_iv1014);
           
           bg_dots_grids[10][0] = (ImageView) findViewById(R.id.bg_dot_iv1101);
           bg_dots_grids[10][1] = (ImageView) findViewById(R.id.bg_dot_iv1102);
           bg_dots_grids[10][2] = (ImageView) findViewById(R.id.bg_dot_iv1103);
           bg_dots_grids[10][3] = (ImageView) findViewById(R.id.bg_dot_iv1104);
           bg_dots_grids[10][4] = (ImageView) findViewById(R.id.bg_dot_iv1105);
           bg_dots_grids[10][5] = (ImageView) findViewById(R.id.bg_dot_iv1106);
           bg_dots_grids[10][6] = (ImageView) findViewById(R.id.bg_dot_iv1107);
           bg_dots_grids[10][7] = (ImageView) findViewById(R.id.bg_dot_iv1108);
           bg_dots_grids[10][8] = (ImageView) findViewById(R.id.bg_dot_iv1109);
           bg_dots_grids[10][9] = (ImageView) findViewById(R.id.bg_dot_iv1110);
           bg_dots_grids[10][10] = (ImageView) findViewById(R.id.bg_dot_iv1111);
           bg_dots_grids[10][11] = (ImageView) findViewById(R.id.bg_dot_iv1112);
           bg_dots_grids[10][12] = (ImageView) findViewById(R.id.bg_dot_iv1113);
           bg_dots_grids[10][13] = (ImageView) findViewById(R.id.bg_dot_iv1114);
           
           bg_dots_grids[11][0] = (ImageView) findViewById(R.id.bg_dot_iv1201);
           bg_dots_grids[11][1] = (ImageView) findViewById(R.id.bg_dot_iv1202);
           bg_dots_grids[11][2] = (ImageView) findViewById(R.id.bg_dot_iv1203);
           bg_dots_grids[11][3] = (ImageView) findViewById(R.id.bg_dot_iv1204);
           bg_dots_grids[11][4] = (ImageView) findViewById(R.id.bg_dot_iv1205);
           bg_dots_grids[11][5] = (ImageView) findViewById(R.id.bg_dot_iv1206);
           bg_dots_grids[11][6] = (ImageView) findViewById(R.id.bg_dot_iv1207);
           bg_dots_grids[11][7] = (ImageView) findViewById(R.id.bg_dot_iv1208);
           bg_dots_grids[11][8] = (ImageView) findViewById(R.id.bg_dot_iv1209);
           bg_dots_grids[11][9] = (ImageView) findViewById(R.id.bg_dot_iv1210);
           bg_dots_grids[11][10] = (ImageView) findViewById(R.id.bg_dot_iv1211);
           bg_dots_grids[11][11] = (ImageView) findViewById(R.id.bg_dot_iv1212);
           bg_dots_grids[11][12] = (ImageView) findViewById(R.id.bg_dot_iv1213);
           bg_dots_grids[11][13] = (ImageView) findViewById(R.id.bg_dot_iv1214);
           
           bg_dots_grids[12][0] = (ImageView) findViewById(R.id.bg_dot_iv1301);
           bg_dots_grids[12][1] = (ImageView) findViewById(R.id.bg_dot_iv1302);
           bg_dots_grids[12][2] = (ImageView) findViewById(R.id.bg_dot_iv1303);
           bg_dots_grids[12][3] = (ImageView) findViewById(R.id.bg_dot_iv1304);
           bg_dots_grids[12][4] = (ImageView) findViewById(R.id.bg_dot_iv1305);
           bg_dots_grids[12][5] = (ImageView) findViewById(R.id.bg_dot_iv1306);
           bg_dots_grids[12][6] = (ImageView) findViewById(R.id.bg_dot_iv1307);
           bg_dots_grids[12][7] = (ImageView) findViewById(R.id.bg_dot_iv1308);
           bg_dots_grids[12][8] = (ImageView) findViewById(R.id.bg_dot_iv1309);
           bg_dots_grids[12][9] = (ImageView) findViewById(R.id.bg_dot_iv1310);
           bg_dots_grids[12][10] = (ImageView) findViewById(R.id.bg_dot_iv1311);
           bg_dots_grids[12][11] = (ImageView) findViewById(R.id.bg_dot_iv1312);
           bg_dots_grids[12][12] = (ImageView) findViewById(R.id.bg_dot_iv1313);
           bg_dots_grids[12][13] = (ImageView) findViewById(R.id.bg_dot_iv1314);
           
           bg_dots_grids[13][0] = (ImageView) findViewById(R.id.bg_dot_iv1401);
           bg_dots_grids[13][1] = (ImageView) findViewById(R.id.bg_dot_iv1402);
           bg_dots_grids[13][2] = (ImageView) findViewById(R.id.bg_dot_iv1403);
           bg_dots_grids[13][3] = (ImageView) findViewById(R.id.bg_dot_iv1404);
           bg_dots_grids[13][4] = (ImageView) findViewById(R.id.bg_dot_iv1405);
           bg_dots_grids[13][5] = (ImageView) findViewById(R.id.bg_dot_iv1406);
           bg_dots_grids[13][6] = (ImageView) findViewById(R.id.bg_dot_iv1407);
           bg_dots_grids[13][7] = (ImageView) findViewById(R.id.bg_dot_iv1408);
           bg_dots_grids[13][8] = (ImageView) findViewById(R.id.bg_dot_iv1409);
           bg_dots_grids[13][9] = (ImageView) findViewById(R.id.bg_dot_iv1410);
           bg_dots_grids[13][10] = (ImageView) findViewById(R.id.bg_dot_iv1411);
           bg_dots_grids[13][11] = (ImageView) findViewById(R.id.bg_dot_iv1412);
           bg_dots_grids[13][12] = (ImageView) findViewById(R.id.bg_dot_iv1413);
           bg_dots_grids[13][13] = (ImageView) findViewById(R.id.bg_dot_iv1414);
           
 
   
         //Hide all ImageView grids
           for(int i=0;i<14;i++)
           {
    	   
              // All 196 views are hidden first, so a 10x10 level leaves rows and columns 10 to 13
              // out of the layout entirely.
              for(int j=0;j<14;j++)
              {
    	   
               dots_grids[i][j].setVisibility(View.GONE);
               bg_dots_grids[i][j].setVisibility(View.GONE);
   	   
              }
     	   
           }
           
        //Show ImageViews inside the grid
        for(int i=0;i<grid_row_number;i++)
        {
 	   
           // Then only the cells inside the current grid are shown again.
           for(int j=0;j<grid_column_number;j++)
           {
 	   
            dots_grids[i][j].setVisibility(View.VISIBLE);
            bg_dots_grids[i][j].setVisibility(View.VISIBLE);
	   
           }
  	   
        }
           
           //Get screen width  
	       DisplayMetrics dm = new DisplayMetrics();

	       // Pixel size of the display. Only the width is used, to size the cells.
	       getWindowManager().getDefaultDisplay().getMetrics(dm);
        
	       screenHeight = dm.heightPixels; // 屏幕高度（像素）
           screenWidth = dm.widthPixels;   // 屏幕宽度（像素）
           
           // On API 14 and later, devices without a hardware menu key lose 40 pixels from the
           // usable width before the cell size is computed.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
   	       {

   	        boolean hasPermanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();

   	        if (hasPermanentMenuKey == false) {

   	         // No permanent menu key

   	           screenWidth = screenWidth-40;
   	        }
   	       }
           
           // Integer division of the width, less a 10-pixel margin, by the column count. Example:
           // 1080 pixels with no menu key gives 1040, then (1040-10)/10 = 103 pixels per cell; the
           // same screen with 14 columns gives 1030/14 = 73.
           each_dot_width = (screenWidth-10) / grid_column_number;
           
           // On very wide screens the cells stop growing at 128 pixels.
           if(each_dot_width>128)
           {
        	   each_dot_width=128;
           }
           
           String level_str = (getString(R.string.level)) + " " + level_id;
           level_tv.setText(level_str);
           
           //Get levels' values 
           DbTool db = new DbTool(this);
           // Queries level data with the arguments 2 and level_id. Only the first row is read, and
           // its column 1 is taken as the level string, one digit per cell in row-major order.
           Cursor myCursor = db.queryGame_Levels(2, level_id);
           String levels_values_str="";
  	      
  	       if(myCursor.moveToFirst()) 
		   {
        	  levels_values_str = myCursor.getString(1);
		   }
 		   myCursor.close();
  	
           db.close();
           
           //cut levels' values and set up grids
           int bgnumber;  
			
	      // Each cell goes through four steps: it is sized, the foreground starts blank with a
	      // touch listener, the background starts as a wall, and then both are overwritten from
	      // the level digit.
	      for(int i=0;i<grid_row_number;i++)
          {
    	   
              for(int j=0;j<grid_column_number;j++)
              {
            	  
               // The same LayoutParams object fetched from the foreground view is given to both
               // layers, so the two views of a cell always share one size.
               ViewGroup.LayoutParams sq_layout_para = dots_grids[i][j].getLayoutParams();
               sq_layout_para.height = each_dot_width;
               sq_layout_para.width = each_dot_width;

               dots_grids[i][j].setLayoutParams(sq_layout_para);
               bg_dots_grids[i][j].setLayoutParams(sq_layout_para);
               // Wall is the default background. It stays only when no later branch matches, which
               // happens for digits above 6.
               bg_dots_grids[i][j].setBackgroundResource(R.drawable.wall4);
         
               dots_grids[i][j].setOnTouchListener(this);
               dots_grids[i][j].setBackgroundResource(R.drawable.blank);
               // This 0 is replaced straight away by the parsed digit below.
               dots_grids_values[i][j] = 0;
               
               //set bg_dots_grids pic
               bgnumber = Integer.valueOf(levels_values_str.subSequence((grid_column_number*i+j), (grid_column_number*i+j)+1).toString());
               // Each character is one digit at index grid_column_number*i+j. For example, row 2,
               // column 3 of a 10x10 board reads character 23, and the same cell on a 14x14 board
               // reads character 31.
               dots_grids_values[i][j]=bgnumber;
               if(bgnumber==0)
               {
            	//Blank  
            	bg_dots_grids[i][j].setBackgroundResource(R.drawable.blank);
               }
               if(bgnumber==1)
               {
            	//Wall
            	bg_dots_grids[i][j].setBackgroundResource(R.drawable.wall4);
               }
               // Boxes and the ball start on floor, so their cell gets a floor background and the
               // object is drawn in the foreground by a later branch.
               if((bgnumber==2)||(bgnumber==4)||(bgnumber==5))
               {
            	   //Floor
            	  bg_dots_grids[i][j].setBackgroundResource(R.drawable.brick4);
               }
               if(bgnumber==3)
               {
            	//Hole
            	   
            	bg_dots_grids[i][j].setBackgroundResource(R.drawable.brick6);
            	// Every hole, empty or already filled (code 6), adds one to level_holes.
            	level_holes++;
               }
               if(bgnumber==4)
               {
            	//Box 
            	   dots_grids[i][j].setBackgroundResource(R.drawable.box1);
               }
               if(bgnumber==5)
               {
                //Ball
             	 dots_grids[i][j].setBackgroundResource(R.drawable.boxball5);
               }
               // A box that starts on a hole keeps a hole background and a box2 foreground, and it
               // counts toward level_holes.
               if(bgnumber==6)
               {
            	//Box on hole  
            	    
           	     dots_grids[i][j].setBackgroundResource(R.drawable.box2);
           	     bg_dots_grids[i][j].setBackgroundResource(R.drawable.brick6);
           	     level_holes++;
               }
              }
     	   
           }
           
           
        // Hide the left column when it is empty
         int column0value=0;
         int column1value=0;
         int lastcolumnvalue=0;
                  
         // These are column sums: column 0, column 1 and the last column. Codes
         // are never negative, so a sum of 0 means the whole column is blank.
         for(int i=0;i<grid_row_number;i++)
  	     {
  	       column0value=column0value+dots_grids_values[i][0];
  	       column1value=column1value+dots_grids_values[i][1];
  	       lastcolumnvalue=lastcolumnvalue+dots_grids_values[i][grid_column_number-1];
  	     }
        
        // When column 0 is blank but column 1 and the last column are not, column 0 is hidden to
        // shift the board left. Example: sums 0, 7 and 9 hide column 0, while sums 0, 0 and 9
        // leave it visible.
        if((column0value == 0)&(column1value > 0)&(lastcolumnvalue > 0))
        {
          for(int i=0;i<grid_row_number;i++)
	      {
         	   
        	 dots_grids[i][0].setVisibility(View.GONE);
        	 bg_dots_grids[i][0].setVisibility(View.GONE);
		
	      }
        	   
        }
        
        // When column 0, column 1 and the last column are all blank, column 0 is likewise hidden.
        if((column0value == 0)&(column1value == 0)&(lastcolumnvalue == 0))
        {
          for(int i=0;i<grid_row_number;i++)
	      {
         	   
          dots_grids[i][0].setVisibility(View.GONE);
	      bg_dots_grids[i][0].setVisibility(View.GONE);
		
	      }
        	   
        }
	      
	   // run() is empty, so when onResume posts this runnable one second after the first resume,
	   // nothing happens.
	   Interstitial_handler = new Handler();
 	   Interstitial_runnable = new Runnable(){
 		public void run() { 			
 		  }
 	  	};
 	  	
 	    //Play start sounds
		playSounds(R.raw.start); 
 	  	
           
         //Setup monitor on Button click
           View.OnClickListener vclick =new View.OnClickListener() {
               @Override
               public void onClick(View v) {

                   // One listener serves all six buttons, and the view id picks the action.
                   switch (v.getId()) 
                   {
                   
                   // The help button only plays the click sound.
                   case R.id.helpbtn:
                  	  
                	 playSounds(R.raw.click); 
                	
                   break;
                   
                   case R.id.undobtn:
                   
                	   
                	   // Undo needs at least one snapshot. With none left, only the warning effect
                	   // plays.
                	   if(board_grids_values.size()>0)
                	   {
                		 playSounds(R.raw.click); 
                	  
                	 	for(int i=0;i<grid_row_number;i++)
             	       {
              	        String rowvalues ="";
              	   
                        for(int j=0;j<grid_column_number;j++)
                        {
                        
                         // The newest snapshot is copied into the live board cell by cell as int
                         // values, so later moves do not change the stored record.
                         dots_grids_values[i][j] = board_grids_values.get((board_grids_values.size()-1))[i][j];
                         rowvalues = rowvalues + dots_grids_values[i][j];
                        }
                        
                        // Each restored row is logged as a string of its digits.
                        Log.d("PushBoxesLog", rowvalues);
      	   
                       }
              
                	 // The record is popped only after it has been copied, so the stack shrinks by
                	 // one for each undo.
                	 board_grids_values.remove((board_grids_values.size()-1));
                	
                	 // Redraws through the variant that does not push history, so an undo does not
                	 // put its own state back on the stack.
                	 Update_Grids_Images_undo();
                	 
                	 //If board_grids_values.size()==0 change undobtn to pressed pic
                	 if(board_grids_values.size()==0)
                     {
                       // When the last snapshot is used up, the undo button gets the undo_p image.
                       // Update_Grids_Images sets undo_select again after the next move.
                       undobtn.setBackgroundResource(R.drawable.undo_p); 
                     }
                	   }
                       else
                       { 
                        //Play warning sound
                        playEffect(3,0); 
                       }
                      
                  break;
                   
                   // Direction codes for Move_Ball_key: 1 left, 2 right, 3 up, 4 down.
                   case R.id.leftbtn:
                	   Move_Ball_key(1);
                   break;
                   case R.id.upbtn:
                	   Move_Ball_key(3);
                   break;
                   case R.id.downbtn:
                	   Move_Ball_key(4);
                   break;
                   case R.id.rightbtn:
                	   Move_Ball_key(2);
                   break;
                   }

               }
           };
           
           undobtn.setOnClickListener(vclick);
           
           leftbtn.setOnClickListener(vclick);
           rightbtn.setOnClickListener(vclick);
           upbtn.setOnClickListener(vclick);
           downbtn.setOnClickListener(vclick);
           helpbtn.setOnClickListener(vclick);
           
           // The interstitial object is always created, but it only gets a unit id, a listener and
           // a load request when Utility.isAdAvailable is true. Show_interstitialAd checks
           // isLoaded, so an ad that was never loaded is never shown.
           interstitialAd = new InterstitialAd(this);
	 	   
           if(Utility.isAdAvailable)
	 	   {
	 	    interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

	 	    // Create ad request.
	 	    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
	 	    
	 	   // The listener decides what happens once the ad is dismissed.
	 	   interstitialAd.setAdListener(new AdListener() {
               @Override
               public void onAdClosed() 
               {
            	   super.onAdClosed();
            	    	    
            	    // exitAd is true only when the ad was triggered from the Back key. In that
            	    // case closing the ad finishes the activity.
            	    if(exitAd)
            	    {
            	      finish();  
            	    }
            	    else
            	    {
      	           // Otherwise the next ad may be shown again, and a new ad is requested straight
      	           // away.
      	           isNewAd=true;
      	    
      	           AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
      	           // Begin loading your interstitial.   
     	           interstitialAd.loadAd(adRequestBuilder.build());
            	    }
          
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            });
	 	   
	 	   interstitialAd.loadAd(adRequestBuilder.build());
	 	   
	 	   }
	 	  
	  //Set up banner after a delay of 1 second
	  Handler handler_a = new Handler();
	  // The banner is added one second after onCreate. When ads are unavailable, the ad container
	  // is hidden so it takes no space.
	  handler_a.postDelayed(new Runnable() {
	      public void run() 
		   {

		  LinearLayout layout = (LinearLayout) findViewById(R.id.admainLayout);  
	  
		  if(Utility.isAdAvailable)
	 	  {
	 	 
          adView = new AdView(PushBoxesMainActivity.this);
	      adView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
          adView.setAdSize(AdSize.BANNER);
          layout.addView(adView);
          adView.loadAd(new AdRequest.Builder().build());
	 	  }
	     else
	 	  {
		   //If no ad is available, hide the ad layout
 		   layout.setVisibility(View.GONE);
  	      }
		 
		  
		  }}, 1000);
	  
	        // Draws the ball's facing frame in two steps. The first run draws
	        // balls_moves[direction] on cell (ballx, bally), clears the direction and re-posts
	        // itself 50 ms later. The second run finds -1 and calls Update_Grids_Images, which
	        // repaints the board from the current codes.
	        ballmovebox_handler = new Handler();
	    	ballmovebox_runnable = new Runnable() {
	 		public void run() {
	 			
	 			if(balls_move_direction>-1)
		    	{
	 			 // ballx and bally still point to the ball's cell before the move, because
	 			 // Move_Ball found them before changing codes. After a push, the facing frame
	 			 // therefore appears on the old cell until the redraw 50 ms later.
	 			 dots_grids[ballx][bally].setBackgroundResource(balls_moves[balls_move_direction]); 
		    	 ballmovebox_handler.postDelayed(ballmovebox_runnable, 50);
		    	 // Resetting to -1 makes the re-posted run take the redraw branch.
		    	 balls_move_direction=-1;
		    	}
		    	else
		    	{	
		    	  	
		    	 Update_Grids_Images(); 	
		    	}
	 			
	 		
	 		}
	 	};
	  
	      // Walks need no facing frame, so this runnable only redraws, 50 ms after a successful
	      // path search.
	      ballmove_handler = new Handler();
	 	  ballmove_runnable = new Runnable() {
	 		
	 		public void run() {
	 			
	 			
	    	
	    	 Update_Grids_Images(); 	
	 		
	 		}
	 	};
	 	 
          }
	 
      
      
	   /**
	    * Finds the touched cell by comparing the view with each visible cell. Only ACTION_UP can
	    * lead to a move.
	    */
	   public boolean onTouch(View view, MotionEvent event) 
	   {
	     if (event.getAction() == MotionEvent.ACTION_UP)
	     {   
		  for(int i=0;i<grid_row_number;i++)
          {
    	   
            for(int j=0;j<grid_column_number;j++)
            {
        	 boolean equals = view.equals(dots_grids[i][j]);
        	 
        	 // Blank cells (code 0) are ignored. Tapping the ball's own cell reaches Move_Ball,
        	 // but no branch there matches codes 5 or 7, so nothing changes.
        	 if((dots_grids_values[i][j]>0)&equals)
             {
        		Move_Ball(i, j);
        	 }
        	 
            }
    	    }
		  
		}
		// The ACTION_DOWN scan matches cells but has no action.
		if (event.getAction() == MotionEvent.ACTION_DOWN) 
		{
		  for(int i=0;i<grid_row_number;i++)
          {
    	   
            for(int j=0;j<grid_column_number;j++)
            {
        	 boolean equals = view.equals(dots_grids[i][j]);
        	 
        	 if((dots_grids_values[i][j]>1)&equals)
             {
        		
             }
        	 
            }
    	    }
		}


    	
        // Returning true consumes every touch event, so the ACTION_UP for the same gesture is
        // still delivered.
        return true;
	    
	    
	    }
      
      /**
       * Turns an arrow press into a tap on the next cell in that direction from the ball. Walls,
       * boxes and floor are then handled exactly as if the player had touched that cell.
       */
      private void Move_Ball_key(int direction)
      {
    	  ballx=0;
		  bally=0;
		
    	  for(int i=0;i<grid_row_number;i++)
           {
         	   
         	for(int j=0;j<grid_column_number;j++)
         	{
         	dots_grids_pre_values[i][j]=dots_grids_values[i][j];
         	
         	// Codes 5 and 7 are the ball on floor and the ball on a hole. Only the last match is
         	// kept, so the scan assumes a single ball.
         	if((dots_grids_values[i][j]==5)||(dots_grids_values[i][j]==7))
            {
         	
         	  ballx=i;
         	  bally=j;
         	}
         	}
         }	
    	  
    	  // Starts from the ball's cell and moves one step. Example: ball at (4,6) and direction 1
    	  // (left) gives (4,5); direction 4 (down) gives (5,6).
    	  int boxx = ballx;
    	  int boxy= bally;
    	  
    	  if(direction==1)
    	  {
    		  boxy=bally-1;
    	  }
    	  if(direction==2)
    	  {
    		  boxy=bally+1;
    	  }
    	  if(direction==3)
    	  {
    		  boxx=ballx-1;
    	  }
    	  if(direction==4)
    	  {
    		  boxx=ballx+1;
    	  }
    	  
    	  // Move_Ball indexes the board at (boxx, boxy) without range checks, so the target must
    	  // lie inside the grid.
    	  Move_Ball(boxx, boxy);
    	  
      }
      
      /**
       * Applies one move toward cell (boxx, boxy). A wall gives a warning and a bump, an adjacent
       * box is pushed one cell away from the ball when the cell beyond it is floor or hole, and
       * floor or hole is reached by a path search. Because the branches test the cell's code, and
       * each branch changes codes only in ways the later tests do not match, at most one branch
       * runs.
       */
      private void Move_Ball(int boxx, int boxy)
      {  
    	  // The ball position is found again here rather than trusted from the last move, because
    	  // an undo may have changed the board.
    	  ballx=0;
  		  bally=0;
    	  
    	 for(int i=0;i<grid_row_number;i++)
            {
          	   
          	for(int j=0;j<grid_column_number;j++)
          	{
          	// This snapshot is what Update_Grids_Images later pushes as the undo record, so it
          	// must be taken before any code changes below.
          	dots_grids_pre_values[i][j]=dots_grids_values[i][j];
          	
          	if((dots_grids_values[i][j]==5)||(dots_grids_values[i][j]==7))
             {
          	
          	  ballx=i;
          	  bally=j;
          	}
          	}
          }
	     
	     //Clicked a wall: warn, and bump the ball towards it if it is next to the ball
         if(dots_grids_values[boxx][boxy]==1)
    	 {
    		playEffect(3,0);
    		
    		// Adjacent means one row apart in the same column, or one column apart in the same
    		// row. Diagonal walls fail this test, so they only warn.
    		if( ((Math.abs(ballx-boxx)==1)&(bally==boxy)) | ((Math.abs(bally-boxy)==1)&(ballx==boxx)))
            { 
            	// The facing follows where the wall is: a wall at a smaller row index means facing
            	// up (0), and a larger one means facing down (1).
            	if((Math.abs(ballx-boxx)==1))
       	        {
       		       if(ballx>boxx)
       		       {
       		    	   //Face up
                       balls_move_direction=0;
       		       }
       		       else
       		       {
       		    	  //Face down
                      balls_move_direction=1;
       		       }
       	        }
			
       	        if((Math.abs(bally-boxy)==1))
       	        {
       		       if(bally>boxy)
       		       {
       			      //Face left
                      balls_move_direction=2;
       		       }
       		       else
       		       {
       		    	  //Face right
                      balls_move_direction=3;
       		       }
       	        }
    	       
                // Only adjacent walls post the facing animation. That animation ends in
                // Update_Grids_Images, which may push the unchanged snapshot onto the undo stack
                // unless it equals the newest record.
                ballmovebox_handler.postDelayed(ballmovebox_runnable, 50);
    
    		
    	    }
    	 }
    	 
    	 // Codes 4 and 6 are a box on floor and a box on a hole.
    	 if((dots_grids_values[boxx][boxy]==4)||(dots_grids_values[boxx][boxy]==6))
    	 {
    		 //Move box only when current clicked box is near to Ball
    		 if( ((Math.abs(ballx-boxx)==1)&(bally==boxy)) | ((Math.abs(bally-boxy)==1)&(ballx==boxx)))
             { 
            		 // A vertical neighbour is pushed along the column. A horizontal neighbour is
            		 // handled further below.
            		 if((Math.abs(ballx-boxx)==1))
        	         {
        		         if(ballx>boxx)
        		         {
        		    	     //If the dot behind the box is floor or hole, push the box up one dot
        		    	     //and move the ball into its place
         		    	  if((dots_grids_values[boxx-1][boxy]==2)||(dots_grids_values[boxx-1][boxy]==3))
         		    	  {
         		    	   // Example: ball at (3,4) code 5, box at (2,4) code 4, cell (1,4) code
         		    	   // 3. The cell beyond becomes 6, the box cell becomes 5 (the ball now
         		    	   // stands there), and (3,4) drops back to floor code 2.
         		    	   if(dots_grids_values[boxx-1][boxy]==2)
         		           {
         		    		 dots_grids_values[boxx-1][boxy]=4;
         		           }
         		          if(dots_grids_values[boxx-1][boxy]==3)
          		           {
          		    		 dots_grids_values[boxx-1][boxy]=6;
          		           }
         		          // Each pair of tests runs in sequence, but the value written by the
         		          // first test is never matched by the second. For example, 4 becomes 5,
         		          // which is not 6, so no cell is changed twice.
         		          if(dots_grids_values[boxx][boxy]==4)
         		           {
         		    		 dots_grids_values[boxx][boxy]=5;
         		           }
         		          if(dots_grids_values[boxx][boxy]==6)
        		           {
        		    		 dots_grids_values[boxx][boxy]=7;
        		           }
         		          // The old ball cell goes back to what lay under the ball: 5 becomes
         		          // floor 2, and 7 becomes hole 3.
         		          if(dots_grids_values[ballx][bally]==5)
		                  {
		    		        dots_grids_values[ballx][bally]=2;
		                  }
		                  if(dots_grids_values[ballx][bally]==7)
		                  {
		    		        dots_grids_values[ballx][bally]=3;
		                  }
         		    	  
         			      
         		          //Play box_move sound
         		          playEffect(2,0); 
         		         
         		          // Up-facing frame for a push toward row boxx-1.
         		          balls_move_direction=0;
         		    	  ballmovebox_handler.postDelayed(ballmovebox_runnable, 50);
                            
         		    	  }
         		    	  else
         		    	  {
         		    	    // A blocked push, with a wall, blank cell or another box beyond,
         		    	    // leaves the codes untouched. It only warns and plays the facing
         		    	    // frame.
         		    	    playEffect(3,0);  
         		    	    balls_move_direction=0;
        		    	    ballmovebox_handler.postDelayed(ballmovebox_runnable, 50);
         		    	  }
        		         
        		       }
        		       else
        		       {
        		    	//If the dot behind the box is floor or hole, push the box down one dot
        		    	//and move the ball into its place
         		        if((dots_grids_values[boxx+1][boxy]==2)||(dots_grids_values[boxx+1][boxy]==3))
        		    	{
        		    	 // Mirror of the upward push, with the cell beyond at row boxx+1.
        		    	 if(dots_grids_values[boxx+1][boxy]==2)
        		         {
        		    		 dots_grids_values[boxx+1][boxy]=4;
        		         }
        		         if(dots_grids_values[boxx+1][boxy]==3)
         		         {
         		    		 dots_grids_values[boxx+1][boxy]=6;
         		         }
        		         if(dots_grids_values[boxx][boxy]==4)
        		         {
        		    		 dots_grids_values[boxx][boxy]=5;
        		         }
        		         if(dots_grids_values[boxx][boxy]==6)
       		             {
       		    		   dots_grids_values[boxx][boxy]=7;
       		             }
        		         if(dots_grids_values[ballx][bally]==5)
		                  {
		    		        dots_grids_values[ballx][bally]=2;
		                  }
		                  if(dots_grids_values[ballx][bally]==7)
		                  {
		    		        dots_grids_values[ballx][bally]=3;
		                  }
        		    	  
        			      
        		         //Play box_move sound
        		          playEffect(2,0); 
        		          
        		          // Down-facing frame (index 1).
        		          balls_move_direction=1;
        		          ballmovebox_handler.postDelayed(ballmovebox_runnable, 50);
                       
        		    	 }
        		    	 else
           		    	 { 
               		       playEffect(3,0);  
               		    
               		       balls_move_direction=1;
              		       ballmovebox_handler.postDelayed(ballmovebox_runnable, 50);
           		    	 }
        		    	 
        		       }
        		       	
        	         }
			
                	 // Horizontal pushes check boxy-1 when the ball is to the right, and boxy+1
                	 // when it is to the left.
                	 if((Math.abs(bally-boxy)==1))
                	 {
        		       if(bally>boxy)
        		       {
        			       
        		    	//If the dot behind the box is floor or hole, push the box left one dot
       		    	    //and move the ball into its place
                 		 
        		    	if((dots_grids_values[boxx][boxy-1]==2)||(dots_grids_values[boxx][boxy-1]==3))
      		    	    {
        		    		// Same code changes as the vertical push, applied to column boxy-1.
        		    		// Example: box 6 at (5,3), beyond it floor 2 at (5,2), ball 5 at (5,4)
        		    		// gives (5,2)=4, (5,3)=7 and (5,4)=2.
        		    		if(dots_grids_values[boxx][boxy-1]==2)
      		                {
      		    			  dots_grids_values[boxx][boxy-1]=4;
      		                }
      		                if(dots_grids_values[boxx][boxy-1]==3)
       		                {
       		    			  dots_grids_values[boxx][boxy-1]=6;
       		                }
      		                if(dots_grids_values[boxx][boxy]==4)
      		                {
      		    			  dots_grids_values[boxx][boxy]=5;
      		                }
      		                if(dots_grids_values[boxx][boxy]==6)
     		                {
     		        		   dots_grids_values[boxx][boxy]=7;
     		                }
      		                
      		              if(dots_grids_values[ballx][bally]==5)
			              {
			    		        dots_grids_values[ballx][bally]=2;
			              }
			              if(dots_grids_values[ballx][bally]==7)
			              {
			    		        dots_grids_values[ballx][bally]=3;
			              }
        		    	  
        			       
        		          //Play box_move sound
        		          playEffect(2,0); 
        		          
        		          // Left-facing frame (index 2).
        		          balls_move_direction=2;
        		          ballmovebox_handler.postDelayed(ballmovebox_runnable, 50);
                       
        		    	 }
        		    	else
         		    	{
         		          playEffect(3,0);  
         		    	
         		          balls_move_direction=2;
         		          ballmovebox_handler.postDelayed(ballmovebox_runnable, 50);
         		    	}
        		       }
        		       else
        		       {
        		    	//If the dot behind the box is floor or hole, push the box right one dot
       		    	    //and move the ball into its place
        		    	   
        		    	  if((dots_grids_values[boxx][boxy+1]==2)||(dots_grids_values[boxx][boxy+1]==3))
  		    	            {
        		    		  // Push to the right, into column boxy+1.
        		    		  if(dots_grids_values[boxx][boxy+1]==2)
  		                      {
  		    			        dots_grids_values[boxx][boxy+1]=4;
  		                      }
  		                      if(dots_grids_values[boxx][boxy+1]==3)
  		                      {
  		    			        dots_grids_values[boxx][boxy+1]=6;
  		                      }
  		                      if(dots_grids_values[boxx][boxy]==4)
  		                      {
  		    			        dots_grids_values[boxx][boxy]=5;
  		                      }
  		                      if(dots_grids_values[boxx][boxy]==6)
	                          {
	        		            dots_grids_values[boxx][boxy]=7;
	                          }
  		              
  		                      if(dots_grids_values[ballx][bally]==5)
	                          {
	    		               dots_grids_values[ballx][bally]=2;
	                          }
	                          if(dots_grids_values[ballx][bally]==7)
	                          {
	    		               dots_grids_values[ballx][bally]=3;
	                          }
      	    
    			             //Play box_move sound
    		                 playEffect(2,0); 
    		                 
    		                 // Right-facing frame (index 3).
    		                 balls_move_direction=3;
   		                     ballmovebox_handler.postDelayed(ballmovebox_runnable, 50);
      		    	        }
        		    	  else
         		    	  {
             		          // Blocked to the right: warning plus the facing frame only.
             		          playEffect(3,0);  
             		    	
             		          balls_move_direction=3;
             		          ballmovebox_handler.postDelayed(ballmovebox_runnable, 50);
             		    	  }
        		       }
       	
        	       }
			    }
             else
             {
              //Box is not next to the ball
              playEffect(3,0);
             }
                 
    	}
    	 
         //Clicked floor or hole: move the ball there if a path exists
         if((dots_grids_values[boxx][boxy]==2)||(dots_grids_values[boxx][boxy]==3))
    	 {
    		// Both path lists are replaced on every walk attempt, so they only describe the latest
    		// search.
    		ball_shortest_path = new ArrayList<int[]>();
    		ball_shortest_direct_path = new ArrayList<int[]>();
    		
    		 //Initialize map size and number
      	int[][] map = new int[grid_row_number][grid_column_number];
      	for(int i=0;i<grid_row_number;i++)
      	 {
      	
           for(int j=0;j<grid_column_number;j++)
           {
       	 
            map[i][j]= 0;
            
            // In the search map 1 means passable: blank, floor, hole and the ball's own cell.
            // Walls and boxes are 0, so the ball cannot walk through boxes and can never push one
            // by walking.
            if((dots_grids_values[i][j]==0)|(dots_grids_values[i][j]==2)|(dots_grids_values[i][j]==3)|(dots_grids_values[i][j]==5)|(dots_grids_values[i][j]==7))
            {
              map[i][j]=1;
            }
        
           }
         
         }
      
      	
      
         // The search gets the whole grid and runs from the ball's cell to the tapped cell. A
         // result of 1 is treated as a path found.
         AStar aStar = new AStar(map, grid_row_number, grid_column_number);
      
         int find = aStar.search(ballx, bally,boxx,boxy);
      
         if (find == 1) 
         {
    	
      	   // A successful walk moves the ball straight to the target: floor becomes 5 or hole
      	   // becomes 7, and the old cell reverts to 2 or 3.
      	   if(dots_grids_values[boxx][boxy]==2)
           {
        	 dots_grids_values[boxx][boxy]=5;
           }
           if(dots_grids_values[boxx][boxy]==3)
           {
        	 dots_grids_values[boxx][boxy]=7;
           }
           if(dots_grids_values[ballx][bally]==5)
           {
       		 dots_grids_values[ballx][bally]=2;
           }
           if(dots_grids_values[ballx][bally]==7)
           {
       		 dots_grids_values[ballx][bally]=3;
           }
           
           // Sound key 1 marks a successful walk.
           playEffect(1,0); 
      	   
           //Construct the temp_dots_grids_values
           int[][] temp_dots_grids_values=new int[grid_row_number][grid_column_number];
           for(int i=0;i<grid_row_number;i++)
           {
        		 
        	for(int j=0;j<grid_column_number;j++)
        	{
        	        		 
      	       //If current dots is blank or floor,set it as 0	 
        		if((dots_grids_values[i][i]==0)|(dots_grids_values[i][i]==2))
        	    {
        		  temp_dots_grids_values[i][j]=0;
        		}	//Others set it to 1 (including ball and box)
        		else
        		{
        		  temp_dots_grids_values[i][j]=1;
        		}
        		        		 
        		//Collect the dots marked -1 in map as the shortest path
        		if(map[i][j]==-1)
        	    {
        			// map holds only 0 and 1 when it is built here, so any -1 found after the
        			// search was written by the search itself. These cells are collected as the
        			// path.
        			int[] shortestxy =new int[]{i, j};
        			
        		    ball_shortest_path.add(shortestxy);
        	    }
           }
        		 
          }
                // The direct path list holds only the starting cell.
                int[] ballxy =new int[]{ballx, bally};
          
                ball_shortest_direct_path.add(ballxy);
                
                // The board is repainted 50 ms later. There is no facing frame for walks.
                ballmove_handler.postDelayed(ballmove_runnable, 50);
           
            	 
         }
         else
         {//No path to the clicked dot
         	
         	//Play warning sound
         	playEffect(3,0); 
         }

    	 }
	
      	
      
     }
      
      
      
      
      /**
       * Repaints the foreground of every cell with a code above 1 from the restored board. Walls
       * and blanks keep the image set in onCreate, because their codes never change. Unlike
       * Update_Grids_Images, it neither records history nor checks for a win.
       */
      void Update_Grids_Images_undo()
      {
    	  
         for(int i=0;i<grid_row_number;i++)
         {
      	   
           for(int j=0;j<grid_column_number;j++)
           {
           
        	 // Codes 2 and 3 clear the foreground, 5 and 7 draw the ball, 4 draws box1, and 6
        	 // draws box2.
        	 if(dots_grids_values[i][j]>1)
             {
        		if((dots_grids_values[i][j]==2)||(dots_grids_values[i][j]==3))
        		{
        		     dots_grids[i][j].setBackgroundResource(R.drawable.blank);	
        		}
		  	    
		        if((dots_grids_values[i][j]==5)||(dots_grids_values[i][j]==7))
                {
		        	dots_grids[i][j].setBackgroundResource(R.drawable.boxball5);
                }
		  	    
		        if((dots_grids_values[i][j]==4))
                {
                    dots_grids[i][j].setBackgroundResource(R.drawable.box1);
                }
		  	       
		        if((dots_grids_values[i][j]==6))
                {
                    dots_grids[i][j].setBackgroundResource(R.drawable.box2);
                    
                }
        	 
        	 
          }
        	   
        }
       }
        
 }
      
      /**
       * Runs after every move animation. It repaints the foreground from the current codes, counts
       * boxes on holes, pushes the pre-move snapshot onto the undo stack unless it repeats the
       * newest record, and ends the level once every hole holds a box.
       */
      void Update_Grids_Images()
      {
    	  int[][] temp_dots_grids_pre_values=new int[grid_row_number][grid_column_number];
   
    	  int temp_level_holes=0;
          for(int i=0;i<grid_row_number;i++)
          {
        	  
        	for(int j=0;j<grid_column_number;j++)
        	{
        		
              // A fresh array is filled here, so the record added below is independent of
              // dots_grids_pre_values, which the next move will overwrite.
              temp_dots_grids_pre_values[i][j]=dots_grids_pre_values[i][j];
         	 
              if(dots_grids_values[i][j]>1)
              {
        		 
        	 if((dots_grids_values[i][j]==2)||(dots_grids_values[i][j]==3))
		     {
        		 dots_grids[i][j].setBackgroundResource(R.drawable.blank);	
		     }
		  	      
		     if((dots_grids_values[i][j]==5)||(dots_grids_values[i][j]==7))
             {
		    	 dots_grids[i][j].setBackgroundResource(R.drawable.boxball5);
		     }
		  	      
		     if((dots_grids_values[i][j]==4))
             {
                 dots_grids[i][j].setBackgroundResource(R.drawable.box1);
             }
		  	      
		     if((dots_grids_values[i][j]==6))
             {
                 dots_grids[i][j].setBackgroundResource(R.drawable.box2);
                 
                 // Only code 6 counts. A hole with the ball on it (7) or an empty hole (3) does
                 // not.
                 temp_level_holes++;
             }
        	 
        	
        	
              }
             
            }
           }
          
          //Send dots_grids_pre_values to board_grids_values	
          boolean thesamerecords=true;	
          // Compares the new snapshot with the newest stored one. Example: two wall bumps in a row
          // produce the same pre-move board, so the second bump adds nothing.
          if(board_grids_values.size()>0)
          {
        	  int[][] board_grids_values_dots_grids_pre_values=board_grids_values.get((board_grids_values.size()-1));
        	  
        	for(int i=0;i<grid_row_number;i++)
         {
           for(int j=0;j<grid_column_number;j++)
           {
        	 //Compare with the last undo record
        	 if(temp_dots_grids_pre_values[i][j]!=board_grids_values_dots_grids_pre_values[i][j])
        	 {
         		thesamerecords=false;
        	     // On a mismatch the row index is set to its last value, so the outer loop ends
        	     // after the current row. The inner loop still finishes that row, but
        	     // thesamerecords stays false.
        	     i=grid_row_number-1;
        	 }
        	 
           }
        
        
         }
            	
          }
          else
          {
        	  // With an empty stack there is nothing to compare, so the snapshot is always
        	  // recorded.
        	  thesamerecords=false;
          }
         
        	
        	if(!thesamerecords)
        	{
        	    board_grids_values.add(temp_dots_grids_pre_values);
        	}
          
          //Set undobtn image on pressed
          undobtn.setBackgroundResource(R.drawable.undo_select);
         
          //IF box and hole are same, level completed
      	  if((temp_level_holes)==level_holes)
          {
      		 // Win test: level_holes counted every hole at load, so, for example, a level with 3
      		 // holes ends when the redraw finds three cells coded 6. It plays sound key 4.
      		 playEffect(4,0);
      		   
      		 //Mark the level as completed in the database
      		 DbTool db=new DbTool(this);
    		 // Records the level's status as 2 through DbTool, using the same first argument, 2,
    		 // as the query in onCreate.
    		 db.UpdateGame_LevelsStatus(2, (level_id),  2);	
    		 db.close();
      	  
    		 TextView view = (TextView) findViewById(R.id.upgrade_tv);
 	  	     LinearLayout upgrade_layout = (LinearLayout) findViewById(R.id.upgrade_layout);
 	  	   
  	  	     // The layout is set invisible, and the animation below plays on it. Because
  	  	     // setFillAfter(false) is used, the view returns to the invisible state once the
  	  	     // animation ends.
  	  	     upgrade_layout.setVisibility(View.INVISIBLE);
 	  	   
 	  	     Animation animation =AnimationUtils.loadAnimation(PushBoxesMainActivity.this, R.anim.gradually82); 
 	  	     animation.setFillAfter(false);
 	  	     upgrade_layout.startAnimation(animation);
 	  	     
 	  	     animation.setAnimationListener(new Animation.AnimationListener() 
 	  	     {
	             @Override
		         public void onAnimationStart(Animation paramAnimation) 
		         {

		     
		  	     }
	 
		
		         @Override
		         public void onAnimationRepeat(Animation paramAnimation) 
		         {

			      
		         }

		         @Override
		         public void onAnimationEnd(Animation paramAnimation)
		         {
				  // The dialog and the ad chance wait for the animation to finish. exitAd is
				  // false, so closing that ad reloads a new one instead of finishing the activity.
				  level_next();
 
				  exitAd = false;
        		  Show_interstitialAd(2);
        		 
 	  	      }
 			 
 	  	     });
      	 
      		 
          }
         
      }
      
      
      
      
      /**
       * Plays one raw resource through a single MediaPlayer. Any sound still playing is stopped,
       * and its player is released before a new one is created for this sound.
       */
      private void playSounds(int sid)
      {
      
       if(mMediaPlayer!=null)
       {
	    if(mMediaPlayer.isPlaying())
	    {
	    mMediaPlayer.stop();
	    }
	
	    // Releasing before create keeps at most one MediaPlayer alive for these sounds.
	    mMediaPlayer.release();
	    mMediaPlayer=null;
       }
        
       
       // The player starts before the completion listener is attached.
       mMediaPlayer=MediaPlayer.create(this,sid);
       mMediaPlayer.start();
       
       //Auto stop and release player after playing one sound 
       mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

		@Override
		public void onCompletion(MediaPlayer arg0) {
		    // After the sound ends, the field is released and set to null, so the next playSounds
		    // call skips the cleanup block and onDestroy skips the release.
		    mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer=null;
		}
    	   
       });
       
      }
      
      //Play sounds effect
      private void playEffect(int sound,int loop)
      {
    	//Get AudioManager
    	AudioManager mgr = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
 	    // The effect volume follows the current music volume as a fraction of its maximum.
 	    float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Example: current 7 of a maximum 15 gives about 0.47 for both channels. A muted stream
        // gives 0, so the effect is silent. soundPool.play then uses priority 1, the given loop
        // count and normal rate.
        float volume = streamVolumeCurrent / streamVolumeMax;
        //play Sound
        soundPool.play(soundPoolMap.get(sound), volume, volume, 1, loop, 1f);

      }
      
      /**
       * Volume keys change the music stream directly, showing the system volume UI, and are
       * consumed. Back plays a click and may show the interstitial before the default handling
       * runs.
       */
      @Override
      public boolean onKeyDown(int keyCode, KeyEvent event) 
      {
	  
	   AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);

	   if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)

       {
		
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
			    AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		return true;
	    }
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
		
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
			    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		return true;
	    }
		else if (keyCode == KeyEvent.KEYCODE_BACK)  
        {  
	   //Play click sound 
	   playSounds(R.raw.click);
	   
       // exitAd is set before the show call, so if the ad appears, closing it finishes the
       // activity through onAdClosed.
       exitAd = true;
       Show_interstitialAd(2);

	   // The default Back handling still runs after the ad request. Any ad is shown on top of the
	   // activity that is finishing.
	   return super.onKeyDown(keyCode, event);
	    }
		else
		{
	    return super.onKeyDown(keyCode, event);
		}

       }
      
      
	/**
	 * Frees the banner, any MediaPlayer that has not finished, and the SoundPool. The SoundPool is
	 * always created in onCreate, so it is released without a null check.
	 */
	@Override  
	 public void onDestroy() { 
	   super.onDestroy();    
	  // Destroy the AdView.  
	  if (adView != null) {  
	    adView.destroy();  
	  }  
	  if (mMediaPlayer != null) {
	    mMediaPlayer.release();
	    mMediaPlayer = null;
	  }
	  soundPool.release();
	 }
    
	 /**
	  * Shows the interstitial with probability 1/frequent_number. The ad must be loaded, the
	  * random draw must be 0, and isNewAd must still be true. With 2, nextInt returns 0 or 1, so
	  * roughly half of the eligible calls show the ad.
	  */
	 private void Show_interstitialAd(int frequent_number)
	  {
	       Random ad_random = new Random(System.currentTimeMillis()); 
		   //Random number below frequent_number controls how often the ad shows
	       int ad_no = ad_random.nextInt(frequent_number);
           
	 	   // The random draw is made even when no ad is loaded, but it then has no effect.
	 	   if(interstitialAd.isLoaded()==true)
		   {
	        if(ad_no==0)
		    {
		     if(isNewAd)
		     {	 
		  	   interstitialAd.show();
		     }
		    }
		   }  
		   // Cleared on every call, shown or not. So after one attempt no further ad shows until
		   // onAdClosed sets isNewAd true again, which happens only after an ad is actually
		   // closed.
		   isNewAd=false;
		   
		  } 
	  
	  
	 /**
	  * The empty interstitial runnable is posted only on the first resume after creation, through
	  * the activity_start_first_time flag.
	  */
	 @Override
	 protected void onResume()
     {
      super.onResume();
	    
      if(activity_start_first_time)
	  {
        activity_start_first_time = false;
   
 	    Interstitial_handler.postDelayed(Interstitial_runnable, 1000);
	  }
 
     }	
	 
	 /**
	  * Opens the level-complete dialog. Both buttons close the dialog and finish this activity,
	  * and Next also starts a fresh instance for level_id+1.
	  */
	 private void level_next()
     {
	 
	  // setCancelable(false) blocks Back and outside taps, so the player must choose one of the
	  // two buttons.
	  final AlertDialog	dlg= new AlertDialog.Builder(PushBoxesMainActivity.this).setCancelable(false).create();
	   dlg.show();
	   // 关键在下面的两行,使用window.setContentView,替换整个对话框窗口的布局
	   Window window = dlg.getWindow();
	   // The window content is replaced after show(), so the button lookups below search the
	   // level_next layout.
	   window.setContentView(R.layout.level_next);
	   
	   Button playbtn = (Button) window.findViewById(R.id.playbtn);
	   Button nextbtn = (Button) window.findViewById(R.id.nextbtn);
	   
	   Typeface fonttype =Typeface.createFromAsset(getAssets(),fonts[1]);
	   playbtn.setTypeface(fonttype);
	   nextbtn.setTypeface(fonttype);
	   
	   playbtn.setOnClickListener(new View.OnClickListener()
	   {

			@Override
			public void onClick(View v) 
			{
			 //Play select sound
			 playSounds(R.raw.sound02);
					
			 // Play only closes this level and returns to whatever activity is underneath.
			 dlg.cancel();	
			 
			 //Finish Activity
			 PushBoxesMainActivity.this.finish();    
			 
			}
	   });
	   
	   nextbtn.setOnClickListener(new View.OnClickListener()
	   {
			@Override
			public void onClick(View v) 
			{
			 //Play select sound
			 playSounds(R.raw.sound02);		
				
			 dlg.cancel();
			 
			 //Finish Activity
			 PushBoxesMainActivity.this.finish();
			 
			 //Go to next level
             Intent intentapp=new Intent(PushBoxesMainActivity.this,PushBoxesMainActivity.class);
		     // The new instance reads "level_id" from these extras in onCreate. The board size is
		     // then picked again, so moving from level 30 to 31 switches to the 14x14 grid.
		     Bundle parabundle = new Bundle();
	         
		     //level id add one
	         parabundle.putInt("level_id", level_id+1);
	         
	         intentapp.putExtras(parabundle);
             PushBoxesMainActivity.this.startActivity(intentapp); 
			}
	   });
	   
	   
		

   }
	
	 
	 
	    private void ShowRateMenu()
		{
      
        }
 }
