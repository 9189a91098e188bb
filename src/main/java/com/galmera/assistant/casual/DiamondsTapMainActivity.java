/*
 * Runs a tap-to-clear diamond puzzle on a 10 by 10 grid of ImageViews, with sq_numbers as the
 * model behind them. A first touch on a diamond finds its orthogonally connected same-colored
 * group and highlights it. A second touch on that group scores and clears it, then a chain of
 * Handler posts plays explosion frames, blanks the cells, drops diamonds, closes empty columns and
 * checks whether any move is left. When none is, the cumulative score is compared with the level
 * target and a leftover-block bonus is added, and dialogs lead to the next level or to game over.
 * Board, level and score are written to default SharedPreferences in onPause and read back by
 * init_square, and the best score is kept through DbTool.
 */
package com.galmera.assistant.casual;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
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
import android.widget.Toast;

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

public class DiamondsTapMainActivity extends Activity implements View.OnTouchListener {
    private AdView adView;
    /**
     * Indexes 1 and 3 are the only entries used here: 1 for labels and buttons, 3 for numbers.
     */
    private static String[] fonts = {"fonts/helvetical_thin.otf","fonts/helvetical_regular.otf","fonts/hobostd.otf","fonts/helvetical_bold.otf"};
	private static final String TAG = "WeAndroids";
	private String App_Rate="app_rate";
	private Button recordbtn,backbtn;
	private TextView scoretv,leveltv,targettv,levelnumbertv,targetnumbertv,scorenumbertv,blockstv,blocksnumbertv,pointstv,pointsnumberstv;
	private MediaPlayer mMediaPlayer;
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	private ImageView[] sq_tvs;
	/**
	 * sq_numbers holds one entry per cell in row-major order (index row*10+column): 0 for empty,
	 * or 1 to 5 for a color, where color c is drawn with diamond_images[c-1]. levels_target[n-1]
	 * is the cumulative score level n must reach. blocks_points gives per-block rates for groups
	 * of 2 upward, and bom_images are the explosion frames shown in order.
	 */
	private int screenWidth, levels_target[], sq_numbers[], diamond_images[]={R.drawable.diamond_darkred,R.drawable.diamond_blue,R.drawable.diamond_green,R.drawable.diamond_yellow,
			R.drawable.diamond_brown}, blocks_points[]={10,15,20,25,30,35,40,45,50,55,60,65,70,75,80}, bom_images[]={R.drawable.dbom0,R.drawable.dbom1,R.drawable.dbom2,
            R.drawable.dbom3,R.drawable.dbom4,R.drawable.dbom5,R.drawable.dbom6,R.drawable.dbom7,R.drawable.dbom8}, bonus_images[]={R.drawable.bonusbg50,R.drawable.bonusbg60,R.drawable.bonusbg70,R.drawable.bonusbg80,R.drawable.bonusbg90, R.drawable.bonusbg100,R.drawable.bonusbg110, R.drawable.bonusbg120, R.drawable.bonusbg130, R.drawable.bonusbg140, R.drawable.bonusbg150,
			R.drawable.bonusbg160};
	/**
	 * touched_sq_numbers is the group being worked on and is shared by the flood fill, the
	 * explosion and clear runnables, and No_Squares_Same_Color. touched_sq_numbers_pre keeps the
	 * group highlighted by the previous touch so the next touch can confirm it.
	 */
	private ArrayList<Integer> touched_sq_numbers,touched_sq_numbers_pre;
	/**
	 * The runnables form one chain per clear: bom_runnable, then sqclear_runnable,
	 * movedown_runnable and moveleft_runnable. The last of these may post bonus_runnable and
	 * always posts pointsadd_runnable; each step posts the next on its own Handler.
	 */
	private Handler sqclear_handler,movedown_handler,moveleft_handler,pointsadd_handler,bom_handler;
	private Runnable sqclear_runnable,movedown_runnable,moveleft_runnable,pointsadd_runnable,bom_runnable;
	private Handler levelupgrade_handler,bonus_handler;
	private Runnable  levelupgrade_runnable,bonus_runnable;
	/**
	 * remainning_square and bonus_points carry the end-of-level count and bonus from
	 * moveleft_runnable to bonus_runnable, and bom_count is the explosion frame index. Fewer than
	 * bonus_remaining_blocks diamonds left earn bonus_points_per_block for each one short.
	 */
	private int remainning_square,bonus_points,bom_count=0, sq_columns=10, sq_rows=10,current_level=1,current_score=0,bonus_remaining_blocks=20,bonus_points_per_block=50;
	/**
	 * level_pass turns true once the score reaches the current target and stays so until
	 * init_square builds the next board. diamonds_tapping blocks touches from the moment a clear
	 * starts until moveleft_runnable has closed the columns.
	 */
	private boolean level_pass=false,diamonds_tapping=false;
	SharedPreferences sharedPrefs;
	/**
	 * extra_bonus and bonus_images both have 12 entries and are indexed together by group size
	 * minus 5.
	 */
	private int extra_continuous_tap_number=0, extra_bonus[]={50,60,70,80,90,100,110,120,130,140,150,160};
	private InterstitialAd interstitialAd;
	/**
	 * gameid selects this game's rows in DbTool. score_numbe_today is the stored record that
	 * Save_Records must beat before it writes.
	 */
	private int gameid=3,score_numbe_today=0;
	private boolean activity_start_first_time=true;
	/**
	 * isNewAd is false from the moment an interstitial is shown until a new one is requested, so a
	 * loaded ad is shown at most once. levelPopAD marks an ad shown at a level change, the only
	 * case in which closing it requests another.
	 */
	private boolean isNewAd=true;
	private boolean levelPopAD=false;
	private boolean showLevelRate=false;
	/**
	 * gameOver makes onPause wipe the saved board, level and score instead of storing them.
	 */
	private boolean gameOver=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diamondstap);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(DiamondsTapMainActivity.this);
		// Records the current time and the value 100 in default preferences each time the screen
		// is created.
		sharedPrefs.edit().putLong("QuestProcessTimer",System.currentTimeMillis()).commit();
		sharedPrefs.edit().putInt("QuestProcessValue",100).commit();
		
		DisplayMetrics dm=new DisplayMetrics();
		mMediaPlayer = new MediaPlayer();	
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth=dm.widthPixels;

		// Targets grow by 2000 per level and are cumulative, since current_score is never reset
		// between levels: level 1 needs 1000, level 2 needs 3000, level 3 needs 5000. The table
		// covers levels 1 to 100.
		levels_target=new int[100];
		for(int i=0;i<100;i++){
		  levels_target[i]=(i*2000)+1000;
		}
		
		recordbtn=(Button)findViewById(R.id.recordbtn);
		backbtn=(Button)findViewById(R.id.backbtn);
	    leveltv=(TextView)findViewById(R.id.leveltv);
	    levelnumbertv=(TextView)findViewById(R.id.levelnumbertv);
	    scoretv=(TextView)findViewById(R.id.scoretv);
	    scorenumbertv=(TextView)findViewById(R.id.scorenumbertv);
	    targettv=(TextView)findViewById(R.id.targettv);
	    targetnumbertv=(TextView)findViewById(R.id.targetnumbertv);
	    blocksnumbertv=(TextView)findViewById(R.id.blocksnumbertv);
	    blockstv=(TextView)findViewById(R.id.blockstv);
	    pointsnumberstv=(TextView)findViewById(R.id.pointsnumberstv);
	    pointstv=(TextView)findViewById(R.id.pointstv);
	    // Views are bound in row-major order, so sq_tvs[i] and sq_numbers[i] describe the same
	    // cell; an id sq_tvRC names row R and column C, both counted from 1.
	    sq_tvs=new ImageView[sq_columns*sq_rows];
	    sq_numbers=new int[sq_columns*sq_rows];
	    sq_tvs[0] = (ImageView) findViewById(R.id.sq_tv11);
	    sq_tvs[1] = (ImageView) findViewById(R.id.sq_tv12);
	    sq_tvs[2] = (ImageView) findViewById(R.id.sq_tv13);
	    sq_tvs[3] = (ImageView) findViewById(R.id.sq_tv14);
	    sq_tvs[4] = (ImageView) findViewById(R.id.sq_tv15);
	    sq_tvs[5] = (ImageView) findViewById(R.id.sq_tv16);
	    sq_tvs[6] = (ImageView) findViewById(R.id.sq_tv17);
	    sq_tvs[7] = (ImageView) findViewById(R.id.sq_tv18);
	    sq_tvs[8] = (ImageView) findViewById(R.id.sq_tv19);
	    sq_tvs[9] = (ImageView) findViewById(R.id.sq_tv110);
	    sq_tvs[10]= (ImageView) findViewById(R.id.sq_tv21);
	    sq_tvs[11]= (ImageView) findViewById(R.id.sq_tv22);
	    sq_tvs[12]= (ImageView) findViewById(R.id.sq_tv23);
	    sq_tvs[13]= (ImageView) findViewById(R.id.sq_tv24);
	    sq_tvs[14]= (ImageView) findViewById(R.id.sq_tv25);
	    sq_tvs[15]= (ImageView) findViewById(R.id.sq_tv26);
	    sq_tvs[16]= (ImageView) findViewById(R.id.sq_tv27);
	    sq_tvs[17]= (ImageView) findViewById(R.id.sq_tv28);
	    sq_tvs[18]= (ImageView) findViewById(R.id.sq_tv29);
	    sq_tvs[19]= (ImageView) findViewById(R.id.sq_tv210);
	    sq_tvs[20]= (ImageView) findViewById(R.id.sq_tv31);
	    sq_tvs[21]= (ImageView) findViewById(R.id.sq_tv32);
	    sq_tvs[22]= (ImageView) findViewById(R.id.sq_tv33);
	    sq_tvs[23]= (ImageView) findViewById(R.id.sq_tv34);
	    sq_tvs[24]= (ImageView) findViewById(R.id.sq_tv35);
	    sq_tvs[25]= (ImageView) findViewById(R.id.sq_tv36);
	    sq_tvs[26]= (ImageView) findViewById(R.id.sq_tv37);
	    sq_tvs[27]= (ImageView) findViewById(R.id.sq_tv38);
	    sq_tvs[28]= (ImageView) findViewById(R.id.sq_tv39);
	    sq_tvs[29]= (ImageView) findViewById(R.id.sq_tv310);
	    sq_tvs[30]= (ImageView) findViewById(R.id.sq_tv41);
	    sq_tvs[31]= (ImageView) findViewById(R.id.sq_tv42);
	    sq_tvs[32]= (ImageView) findViewById(R.id.sq_tv43);
	    sq_tvs[33]= (ImageView) findViewById(R.id.sq_tv44);
	    sq_tvs[34]= (ImageView) findViewById(R.id.sq_tv45);
	    sq_tvs[35]= (ImageView) findViewById(R.id.sq_tv46);
	    sq_tvs[36]= (ImageView) findViewById(R.id.sq_tv47);
	    sq_tvs[37]= (ImageView) findViewById(R.id.sq_tv48);
	    sq_tvs[38]= (ImageView) findViewById(R.id.sq_tv49);
	    sq_tvs[39]= (ImageView) findViewById(R.id.sq_tv410);
	    sq_tvs[40]= (ImageView) findViewById(R.id.sq_tv51);
	    sq_tvs[41]= (ImageView) findViewById(R.id.sq_tv52);
	    sq_tvs[42]= (ImageView) findViewById(R.id.sq_tv53);
	    sq_tvs[43]= (ImageView) findViewById(R.id.sq_tv54);
	    sq_tvs[44]= (ImageView) findViewById(R.id.sq_tv55);
	    sq_tvs[45]= (ImageView) findViewById(R.id.sq_tv56);
	    sq_tvs[46]= (ImageView) findViewById(R.id.sq_tv57);
	    sq_tvs[47]= (ImageView) findViewById(R.id.sq_tv58);
	    sq_tvs[48]= (ImageView) findViewById(R.id.sq_tv59);
	    sq_tvs[49]= (ImageView) findViewById(R.id.sq_tv510);
	    sq_tvs[50]= (ImageView) findViewById(R.id.sq_tv61);
	    sq_tvs[51]= (ImageView) findViewById(R.id.sq_tv62);
	    sq_tvs[52]= (ImageView) findViewById(R.id.sq_tv63);
	    sq_tvs[53]= (ImageView) findViewById(R.id.sq_tv64);
	    sq_tvs[54]= (ImageView) findViewById(R.id.sq_tv65);
	    sq_tvs[55]= (ImageView) findViewById(R.id.sq_tv66);
	    sq_tvs[56]= (ImageView) findViewById(R.id.sq_tv67);
	    sq_tvs[57]= (ImageView) findViewById(R.id.sq_tv68);
	    sq_tvs[58]= (ImageView) findViewById(R.id.sq_tv69);
	    sq_tvs[59]= (ImageView) findViewById(R.id.sq_tv610);
	    sq_tvs[60]= (ImageView) findViewById(R.id.sq_tv71);
	    sq_tvs[61]= (ImageView) findViewById(R.id.sq_tv72);
	    sq_tvs[62]= (ImageView) findViewById(R.id.sq_tv73);
	    sq_tvs[63]= (ImageView) findViewById(R.id.sq_tv74);
	    sq_tvs[64]= (ImageView) findViewById(R.id.sq_tv75);
	    sq_tvs[65]= (ImageView) findViewById(R.id.sq_tv76);
	    sq_tvs[66]= (ImageView) findViewById(R.id.sq_tv77);
	    sq_tvs[67]= (ImageView) findViewById(R.id.sq_tv78);
	    sq_tvs[68]= (ImageView) findViewById(R.id.sq_tv79);
	    sq_tvs[69]= (ImageView) findViewById(R.id.sq_tv710);
	    sq_tvs[70]= (ImageView) findViewById(R.id.sq_tv81);
	    sq_tvs[71]= (ImageView) findViewById(R.id.sq_tv82);
	    sq_tvs[72]= (ImageView) findViewById(R.id.sq_tv83);
	    sq_tvs[73]= (ImageView) findViewById(R.id.sq_tv84);
	    sq_tvs[74]= (ImageView) findViewById(R.id.sq_tv85);
	    sq_tvs[75]= (ImageView) findViewById(R.id.sq_tv86);
	    sq_tvs[76]= (ImageView) findViewById(R.id.sq_tv87);
	    sq_tvs[77]= (ImageView) findViewById(R.id.sq_tv88);
	    sq_tvs[78]= (ImageView) findViewById(R.id.sq_tv89);
	    sq_tvs[79]= (ImageView) findViewById(R.id.sq_tv810);
	    sq_tvs[80]= (ImageView) findViewById(R.id.sq_tv91);
	    sq_tvs[81]= (ImageView) findViewById(R.id.sq_tv92);
	    sq_tvs[82]= (ImageView) findViewById(R.id.sq_tv93);
	    sq_tvs[83]= (ImageView) findViewById(R.id.sq_tv94);
	    sq_tvs[84]= (ImageView) findViewById(R.id.sq_tv95);
	    sq_tvs[85]= (ImageView) findViewById(R.id.sq_tv96);
	    sq_tvs[86]= (ImageView) findViewById(R.id.sq_tv97);
	    sq_tvs[87]= (ImageView) findViewById(R.id.sq_tv98);
	    sq_tvs[88]= (ImageView) findViewById(R.id.sq_tv99);
	    sq_tvs[89]= (ImageView) findViewById(R.id.sq_tv910);
	    sq_tvs[90]= (ImageView) findViewById(R.id.sq_tv101);
	    sq_tvs[91]= (ImageView) findViewById(R.id.sq_tv102);
	    sq_tvs[92]= (ImageView) findViewById(R.id.sq_tv103);
	    sq_tvs[93]= (ImageView) findViewById(R.id.sq_tv104);
	    sq_tvs[94]= (ImageView) findViewById(R.id.sq_tv105);
	    sq_tvs[95]= (ImageView) findViewById(R.id.sq_tv106);
	    sq_tvs[96]= (ImageView) findViewById(R.id.sq_tv107);
	    sq_tvs[97]= (ImageView) findViewById(R.id.sq_tv108);
	    sq_tvs[98]= (ImageView) findViewById(R.id.sq_tv109);
	    sq_tvs[99]= (ImageView) findViewById(R.id.sq_tv1010);
	    
	   // Without a hardware menu key, 60 px are taken off the width used to size the grid.
	   if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    	boolean hasPermanentMenuKey = ViewConfiguration.get(DiamondsTapMainActivity.this).hasPermanentMenuKey();
	        if (!hasPermanentMenuKey) {
	        	screenWidth=screenWidth-60;
	       }
	      }
			
		// The cell side is the width less 8 px, split ten ways, then capped at 128 and snapped to
		// 96 when from 97 to 128. For example 420 px gives (420-8)/10 = 41.
		int each_sq_width=(screenWidth-8)/sq_columns;
        if(each_sq_width>128) each_sq_width=128;
        else if(each_sq_width>96) each_sq_width=96;

        // The pixels left after ten equal cells are spread one each over the leftmost columns.
        // With 420 px, 412-410 = 2, so columns 0 and 1 are 42 wide and the rest 41. When the cap
        // applies the spare exceeds ten, so every column gains only one pixel: a width of 1080
        // gives 96, and 1072-960 = 112, hence 97 each. Rows keep height each_sq_width.
        int diff_width=screenWidth-8-(sq_columns*each_sq_width);
        int each_sq_widths[]=new int[sq_columns];
    	for(int i=0;i<sq_columns;i++) {each_sq_widths[i]=each_sq_width;
    	    if(diff_width>i) each_sq_widths[i]++;
    	}

    	for(int i=0;i<sq_tvs.length;i++) {
    		ViewGroup.LayoutParams sq_layout_para=sq_tvs[i].getLayoutParams();
    		sq_layout_para.height=each_sq_width;
    		sq_layout_para.width=each_sq_widths[i % sq_columns];
    		sq_tvs[i].setLayoutParams(sq_layout_para);
    		sq_tvs[i].setOnTouchListener(this);
    	}
	    init_square();
			
		// Set up the SoundPool.
	    soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
	    soundPoolMap = new HashMap<Integer, Integer>();
				
		// Load the sounds.
		soundPoolMap.put(1, soundPool.load(this, R.raw.bom9, 1));
		soundPoolMap.put(2, soundPool.load(this, R.raw.sound15, 1));
		soundPoolMap.put(3, soundPool.load(this, R.raw.sound16, 1));
		soundPoolMap.put(4, soundPool.load(this, R.raw.sound88, 1));
		soundPoolMap.put(5, soundPool.load(this, R.raw.sound18, 1));
		soundPoolMap.put(6, soundPool.load(this, R.raw.sound30, 1));
		soundPoolMap.put(7, soundPool.load(this, R.raw.sound50, 1));
		soundPoolMap.put(8, soundPool.load(this, R.raw.sound25, 1));
		soundPoolMap.put(9, soundPool.load(this, R.raw.sound09, 1));
		
		Typeface fonttype = Typeface.createFromAsset(getAssets(),fonts[1]);
		leveltv.setTypeface(fonttype);
		scoretv.setTypeface(fonttype);
		targettv.setTypeface(fonttype);
		blockstv.setTypeface(fonttype);
		pointstv.setTypeface(fonttype);
        fonttype = Typeface.createFromAsset(getAssets(),fonts[3]);
        targetnumbertv.setTypeface(fonttype);
        scorenumbertv.setTypeface(fonttype);
        levelnumbertv.setTypeface(fonttype);
        blocksnumbertv.setTypeface(fonttype);
        pointsnumberstv.setTypeface(fonttype);
        
        sqclear_handler=new Handler();
        // Runs after the last explosion frame. It empties each cell of the cleared group in both
        // model and view and undoes any alpha or scale left by the animations, then hands over to
        // the drop step after 100 ms.
        sqclear_runnable=new Runnable(){
			@Override
			public void run() {

				for(int i=0;i<touched_sq_numbers.size();i++){
					sq_tvs[touched_sq_numbers.get(i)].clearAnimation();
					sq_tvs[touched_sq_numbers.get(i)].setImageResource(R.drawable.blank);
					sq_numbers[touched_sq_numbers.get(i)]=0;
					sq_tvs[touched_sq_numbers.get(i)].setAlpha(1.0f);
				    sq_tvs[touched_sq_numbers.get(i)].setScaleX(1.0f);
				    sq_tvs[touched_sq_numbers.get(i)].setScaleY(1.0f);
				}
		     	movedown_handler.postDelayed(movedown_runnable,100);
			}
        };
        
        bonus_handler=new Handler();
        bonus_runnable=new Runnable(){
			@Override
			public void run() {
             	// Shows the end-of-level dialog with the values moveleft_runnable stored in the
             	// fields just before posting this.
             	level_bonus(remainning_square,bonus_points);
			}
        };
        
        LinearLayout layout = (LinearLayout)findViewById(R.id.admainLayout);
		// A banner is added only when Utility.isAdAvailable; otherwise the ad container is hidden
		// so it takes no space.
		if(Utility.isAdAvailable){
	        adView = new AdView(this);
		    adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
	        adView.setAdSize(AdSize.BANNER);
	        layout.addView(adView);
	        AdRequest adRequest = new AdRequest.Builder().build();
		    adView.loadAd(adRequest);
		}else{
			layout.setVisibility(View.GONE);
		}
        
	    bom_handler=new Handler();
	    // Steps through the nine bom_images frames on every cell of the cleared group, one frame
	    // per 50 ms, so the explosion lasts about 450 ms. After the last frame it resets bom_count
	    // for the next clear, blanks the background set in Clear_Same_Colors, and posts the clear
	    // step.
	    bom_runnable=new Runnable(){
			@Override
			public void run() {
			  if(bom_count<bom_images.length){
				for(int i=0;i<touched_sq_numbers.size();i++){
					sq_tvs[touched_sq_numbers.get(i)].setImageResource(bom_images[bom_count]);
			     }
		         bom_count++;
	             bom_handler.postDelayed(bom_runnable,50);
			  }else{bom_count=0;
			    for(int i=0;i<touched_sq_numbers.size();i++){
					sq_tvs[touched_sq_numbers.get(i)].setBackgroundResource(R.drawable.blank);
			     }
			    sqclear_handler.postDelayed(sqclear_runnable,10);
			  }
			}
	    };
       
        levelupgrade_handler=new Handler();
        levelupgrade_runnable=new Runnable(){
			@Override
			public void run() {
			 	// May show an interstitial, then builds the next board. The saved board string was
			 	// emptied before this was posted, so init_square draws a fresh random board rather
			 	// than reloading the finished one.
			 	Show_interstitialAd(2,true);
            	init_square();            	
			}
        };
        
        movedown_handler=new Handler();
        movedown_runnable=new Runnable(){
			@Override
			public void run() {
             	// Drops diamonds first and closes empty columns 100 ms later, because
             	// Squares_Move_Left detects an empty column by its bottom cell alone.
             	Squares_Move_Down();
     		    moveleft_handler.postDelayed(moveleft_runnable,100);
			}
        };
        
        moveleft_handler=new Handler();
        moveleft_runnable=new Runnable(){
			@Override
			public void run() {
				Squares_Move_Left();
				// Touches are allowed again only here, once the board has settled.
				diamonds_tapping=false;
        	
				// If no two adjacent diamonds share a color, the level ends. Fewer than
				// bonus_remaining_blocks diamonds left earn 50 for each one short: 12 left give
				// (20-12)*50 = 400, while 20 or more give nothing.
				boolean noSameColors=No_Squares_Same_Color();
				if(noSameColors){
		        	// When the target was reached during play, level_pass is already true and only
		        	// the level number moves on here. Otherwise the bonus itself may lift the
		        	// score to the target, which also passes the level. Either way the bonus
		        	// dialog follows 400 ms later, and its button decides between the next level
		        	// and game over.
		        	if(level_pass){
		        	 current_level++;
		        	 remainning_square=0;
		        	 for(int i=0;i<sq_numbers.length;i++){
		        		 if(sq_numbers[i]>0) remainning_square++;
		        	 }
				     bonus_points=0;
		        	 if(remainning_square<bonus_remaining_blocks){
		        	   bonus_points=(bonus_remaining_blocks-remainning_square)*bonus_points_per_block;
		        	   current_score=current_score+bonus_points;
		        	 }
		        	 bonus_handler.postDelayed(bonus_runnable,400);
		        	}else{
		        		remainning_square=0;
			        	for(int i=0;i<sq_numbers.length;i++){
			        		 if(sq_numbers[i]>0) remainning_square++;
			        	}
			        	 bonus_points=0;
			        	 if(remainning_square<bonus_remaining_blocks){
			        	   bonus_points=(bonus_remaining_blocks-remainning_square)*bonus_points_per_block;
				           current_score=current_score+bonus_points;
			        	 }
			        	
		        		 if(current_score>=levels_target[current_level-1]){
		        			 if(!level_pass){
		        			  level_pass=true;
						      playSounds(R.raw.sound13);
						      current_level++;
		        			 }

						      bonus_handler.postDelayed(bonus_runnable,400);
		        		 }else{
		        		   bonus_handler.postDelayed(bonus_runnable,400);
		        		 }
		        	 }
					 
				}
				// The shown score catches up with current_score whether or not the level ended.
				pointsadd_handler.postDelayed(pointsadd_runnable,50);
			}
        };

        pointsadd_handler=new Handler();
        pointsadd_runnable=new Runnable(){
			@Override
			public void run() {
				// Counts the shown score up by 5 every 50 ms until the next step would pass
				// current_score. Every amount added to current_score here is a multiple of 5, so
				// from a shown value equal to an earlier current_score the count lands exactly on
				// the new one.
				int points=Integer.parseInt(scorenumbertv.getText().toString())+5;
			    playEffect(5,0);
			    if(points<=current_score){
			    	scorenumbertv.setText(""+points);
                 	pointsadd_handler.postDelayed(this,50);
			    }			  
			}
        };
        
		// Set sound/text views onClick handler
		View.OnClickListener vclick = new View.OnClickListener() {
			// Both buttons play the click sound first: the record button opens the record dialog
			// and the back button opens the exit dialog.
			public void onClick(View arg0) {
				switch (arg0.getId()) {
				case R.id.recordbtn:
					playSounds(R.raw.sound02);//back ground click sound
					level_record();
					break;
				case R.id.backbtn:
					playSounds(R.raw.sound02);//back ground click sound
					level_exit();
					break;
				}
			}
		};

		recordbtn.setOnClickListener(vclick);
		backbtn.setOnClickListener(vclick);
		// interstitialAd must exist before any Show_interstitialAd call, since that method calls
		// isLoaded on it.
		Init_interstitialAd();
		showBestScore();
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_fragment, menu);
		return true;
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// While a clear is animating, every touch is ignored. Only ACTION_DOWN acts: the touched
		// view is found by a linear search of sq_tvs, and empty cells (0) are skipped. Returning
		// false leaves the event unconsumed.
		if(!diamonds_tapping){
		if(arg1.getAction()==MotionEvent.ACTION_UP) {Log.d(TAG,"Up");
		}
		if(arg1.getAction()==MotionEvent.ACTION_DOWN){Log.d(TAG,"Down");
		  for(int i=0;i<sq_tvs.length;i++){
			if(arg0.equals(sq_tvs[i])){
			  if(sq_numbers[i]>0){
				  touched_sq_numbers=new ArrayList<Integer>();
				  touched_sq_numbers.add(i);
			      Clear_Same_Colors(i);
			  }
			}
		  }
		}
		if(arg1.getAction()==MotionEvent.ACTION_MOVE) {Log.d(TAG,"Move");
		}
		}

		return false;
	}
	
    /**
     * Recursive flood fill from position. Each orthogonal neighbor with the same value that is not
     * yet in touched_sq_numbers is added and then explored, so the list ends up holding the whole
     * connected group. The caller must already have put position into the list, or position is
     * added again when it is reached from a neighbor. The duplicate checks are linear scans over
     * at most 100 cells.
     */
    private void Check_Same_Colors(int position){boolean existed;
      int up_pos=position-sq_columns;
      int down_pos=position+sq_columns;		
      int left_pos=position-1;
      int right_pos=position+1;
	  			
      // Up and down need only index bounds, since stepping a whole row cannot wrap sideways.
      if(up_pos>=0){
	    if(sq_numbers[up_pos]==sq_numbers[position]){
	      existed=false;
	      for(int i=0;i<touched_sq_numbers.size();i++){
	    	if(touched_sq_numbers.get(i)==up_pos) existed=true;
	      }
	      if(!existed){touched_sq_numbers.add(up_pos);
	        Check_Same_Colors(up_pos);
	      }
	    }
      }
      if(down_pos<sq_columns*sq_rows){
	    if(sq_numbers[down_pos]==sq_numbers[position]){
	      existed=false;
	      for(int i=0;i<touched_sq_numbers.size();i++){
	       	if(touched_sq_numbers.get(i)==down_pos) existed=true;
		  } 
	      if(!existed){touched_sq_numbers.add(down_pos);
	       Check_Same_Colors(down_pos);
	      }
	    }		
      }
      // Left and right must not wrap into another row. The left test rejects a left_pos in column
      // 9, meaning position was in column 0; the right test rejects a right_pos in column 0,
      // meaning position was in column 9. For position 20, left_pos 19 sits in column 9 and is
      // skipped.
      if(left_pos>=0 & (left_pos % sq_columns)<(sq_columns-1)){
	    if(sq_numbers[left_pos]==sq_numbers[position]){
	      existed=false;
	      for(int i=0;i<touched_sq_numbers.size();i++){
	       	if(touched_sq_numbers.get(i)==left_pos) existed=true;
		  }
	      if(!existed){touched_sq_numbers.add(left_pos);
	       Check_Same_Colors(left_pos);
	      }
	    }
      }
      if(right_pos % sq_columns>0 & right_pos<(sq_columns*sq_rows)){	
	    if(sq_numbers[right_pos]==sq_numbers[position]){
	      existed=false;
	      for(int i=0;i<touched_sq_numbers.size();i++){
	       	if(touched_sq_numbers.get(i)==right_pos) existed=true;
		  }
	      if(!existed){touched_sq_numbers.add(right_pos);
	       Check_Same_Colors(right_pos);
	      }
	    }
	  }
    }
	        	
    /**
     * Handles one touch on a diamond. A group of one drops any highlight. A larger group is
     * highlighted and remembered in touched_sq_numbers_pre, unless it matches the group already
     * highlighted; in that case it is scored and the clear chain starts.
     */
    private void Clear_Same_Colors(int position){
    	Check_Same_Colors(position);
        for(int j=0; j<touched_sq_numbers.size(); j++)
        Log.d(TAG, "j=" + String.valueOf(touched_sq_numbers.get(j)));
		    
        if(touched_sq_numbers.size()>1){
          boolean same_colors = false;
   	      // Groups are whole connected components, so a group of the same size that shares any
   	      // cell with the highlighted one is that same group; touching any of its cells confirms
   	      // it.
   	      if(touched_sq_numbers.size()==touched_sq_numbers_pre.size()){
    	    for(int i=0;i<touched_sq_numbers_pre.size();i++)
    	      if(touched_sq_numbers.indexOf(touched_sq_numbers_pre.get(i))>=0){
    			Log.d(TAG,"Exit Position="+String.valueOf(touched_sq_numbers_pre.get(i)));
  				same_colors=true;
    	      }
    	  }
    	    	    	
    	  // Confirmed second touch: the group is scored and removed.
    	  if(same_colors) {
    	    Animation animation=AnimationUtils.loadAnimation(DiamondsTapMainActivity.this, R.anim.gradually);
    	    for(int i=0;i<touched_sq_numbers.size();i++) {
    	      sq_tvs[touched_sq_numbers.get(i)].clearAnimation();
    	      sq_tvs[touched_sq_numbers.get(i)].startAnimation(animation);
    	      // Keeps the diamond drawn as background while bom_runnable swaps the image through
    	      // the explosion frames; bom_runnable blanks the background afterwards.
    	      sq_tvs[touched_sq_numbers.get(i)].setBackgroundResource(diamond_images[sq_numbers[touched_sq_numbers.get(i)]-1]);
    	    }
            // Blocks further touches until moveleft_runnable; the explosion starts 50 ms later.
            diamonds_tapping=true;
            bom_handler.postDelayed(bom_runnable,50);

		    blocksnumbertv.clearAnimation();
		    pointsnumberstv.clearAnimation();
		    blocksnumbertv.setText(""+touched_sq_numbers.size());
		    // A clear scores size times blocks_points[size-2], with groups over 16 at the last rate.
		    // For example 3 blocks give 3*15 = 45 and 4 blocks give 4*20 = 80.
		    int addpoits=touched_sq_numbers.size()*blocks_points[Math.min(touched_sq_numbers.size()-2,blocks_points.length-1)];
		    pointsnumberstv.setText(""+addpoits);
		    
		    if(touched_sq_numbers.size()>=5){
			  extra_continuous_tap_number++;
		    }else{
			  extra_continuous_tap_number=0;
		    }
		    
		   // extra_continuous_tap_number is reset as soon as it reaches 1, so every clear of five
		   // or more blocks earns extra_bonus[size-5], the last one for groups over 16. Five blocks
		   // add 50 on top of 5*25 = 125.
		   if(extra_continuous_tap_number==1){
			 extra_continuous_tap_number=0;
			 addpoits=addpoits+extra_bonus[Math.min(touched_sq_numbers.size()-5,extra_bonus.length-1)];
			 TextView bonustv=(TextView)findViewById(R.id.bonustv);
			 bonustv.setBackgroundResource(bonus_images[Math.min(touched_sq_numbers.size()-5,bonus_images.length-1)]);
             Animation animation_bonus2=AnimationUtils.loadAnimation(DiamondsTapMainActivity.this,R.anim.gradually15);
		     bonustv.startAnimation(animation_bonus2);
		     playEffect(7,0);
		    }
		    
		    // Dropping the highlight record makes the next touch start a fresh selection.
		    touched_sq_numbers_pre=new ArrayList<Integer>();
		    current_score=current_score+addpoits;
    	    // Passing the target mid-level is announced once: level_pass stops it repeating, and
    	    // the score turns green. The level itself ends only when no moves remain.
    	    if(current_score>=levels_target[current_level-1]&!level_pass){
    	    	level_pass=true;
	    	    playEffect(3,0);
   	    	    scorenumbertv.setTextColor(Color.rgb(22,222,22));
    	    }

		    if(touched_sq_numbers.size()>=6){
		      playEffect(1,0);
		    }else{
			  playEffect(1,0);
		    }
    	        	    	  
    	  }else{
    		  
            // First touch on a group shows its size and what clearing it would score, moves the
            // highlight from the previous group to this one, and records it for confirmation. For
            // 6 blocks the preview shows 6*30 = 180.
            playSounds(R.raw.select6);
            Animation animation_block=AnimationUtils.loadAnimation(DiamondsTapMainActivity.this, R.anim.gradually13);
            blocksnumbertv.setText(""+touched_sq_numbers.size());
            int addpoits=touched_sq_numbers.size()*blocks_points[Math.min(touched_sq_numbers.size()-2,blocks_points.length-1)];
            pointsnumberstv.setText(""+addpoits);
            blocksnumbertv.startAnimation(animation_block);
            pointsnumberstv.startAnimation(animation_block);
            for(int i=0;i<touched_sq_numbers_pre.size();i++) {
           	 sq_tvs[touched_sq_numbers_pre.get(i)].clearAnimation();
            }
    	    Animation animation=AnimationUtils.loadAnimation(DiamondsTapMainActivity.this, R.anim.gradually12);
    	    for(int i=0;i<touched_sq_numbers.size();i++) {
    	      sq_tvs[touched_sq_numbers.get(i)].startAnimation(animation);
    	    }
    	    touched_sq_numbers_pre=new ArrayList<Integer>();
    	    for(int i=0;i<touched_sq_numbers.size();i++){
    	      touched_sq_numbers_pre.add(touched_sq_numbers.get(i));
    	    }
          }
        
        }else{
        	// A lone diamond cannot be cleared; touching one drops any highlight.
        	for(int i=0;i<touched_sq_numbers_pre.size();i++) {
           	 sq_tvs[touched_sq_numbers_pre.get(i)].clearAnimation();
            }
        	touched_sq_numbers_pre=new ArrayList<Integer>();
        }		    
    }
	    
    /**
     * Applies gravity. Each pass scans top to bottom and pulls a diamond into any empty cell
     * directly below it, so a diamond with a gap beneath falls at least one row per pass. Ten
     * passes cover the longest fall of nine rows. The drop sound plays once if anything moved.
     */
    private void Squares_Move_Down(){boolean moveddown=false;
   	  for(int r=0;r<sq_rows;r++){
       	for(int i=0;i<sq_numbers.length;i++){
          if(sq_numbers[i]==0){
        	int up_pos=i-sq_columns;
        	if(up_pos>=0&&sq_numbers[up_pos]>0){
        	  sq_numbers[i]=sq_numbers[up_pos];
        	  sq_tvs[i].setImageResource(diamond_images[sq_numbers[up_pos]-1]);
        	  sq_numbers[up_pos]=0;
        	  sq_tvs[up_pos].setImageResource(R.drawable.blank);
        	  Animation animation=AnimationUtils.loadAnimation(DiamondsTapMainActivity.this, R.anim.gradually16);
        	  animation.setFillAfter(false);
        	  sq_tvs[i].startAnimation(animation);
        	  moveddown=true;
        	}
          }
       	}
   	  }
       	    
   	  if(moveddown) playEffect(8,0);
    }

    /**
     * After gravity, a column is empty exactly when its bottom cell is empty. For each such column
     * i, every column to its right shifts one place left and column 9 is blanked. The outer loop
     * repeats the scan so that adjacent empty columns close too: with columns 3 and 4 empty, the
     * first scan shifts at 3, leaving old column 4 (empty) at 3, and a later scan shifts at 3
     * again.
     */
    private void Squares_Move_Left(){boolean movedleft=false;
      for(int cl=0;cl<sq_columns;cl++){
    	for(int i=0;i<sq_columns;i++){
    	  if(sq_numbers[((sq_rows-1)*sq_columns)+i]==0){
    		for(int j=i;j<(sq_columns-1);j++){		 
    		  for(int k=0;k<sq_rows;k++){	
   	    	    sq_numbers[sq_columns*k+j]=sq_numbers[sq_columns*k+j+1];
	    	    if(sq_numbers[sq_columns*k+j+1]>0){
	    	      sq_tvs[sq_columns*k+j].setImageResource(diamond_images[sq_numbers[sq_columns*k+j+1]-1]);
                  movedleft=true;
                  Animation animation=AnimationUtils.loadAnimation(DiamondsTapMainActivity.this, R.anim.gradually17);
                  animation.setFillAfter(false);
	 	 	      sq_tvs[sq_columns*k+j].startAnimation(animation);
	    	    }
	    	   sq_numbers[sq_columns*k+j+1]=0;
	    	   sq_tvs[sq_columns*k+j+1].setImageResource(R.drawable.blank);				   					 
   			  }	
    		}
    	  }
    	}
      }

      if(movedleft) playEffect(8,0);
    }

    /**
     * Returns true when no diamond has a same-colored orthogonal neighbor, that is, when no move
     * is left. It flood-fills from each diamond and stops at the first group larger than one; an
     * empty board returns true. It overwrites touched_sq_numbers, so it may run only after the
     * clear chain has finished with that list.
     */
    private boolean No_Squares_Same_Color(){boolean result=true;
      for(int i=0;i<sq_numbers.length;i++){
    	if(sq_numbers[i]>0){
    	  touched_sq_numbers=	new ArrayList<Integer>();
    	  touched_sq_numbers.add(i);
    	  Check_Same_Colors(i);
    	  if(touched_sq_numbers.size()>1){
    		result=false;  
            return result;
    	  }
    	}
      }
      
      return result;
    }

    /**
     * Builds the board for current_level. With no saved board string it draws a random board;
     * otherwise it restores the board, level and score saved by onPause. Either way level_pass and
     * the highlight are reset, the top bar is refreshed and the level dialog is shown.
     */
    private void init_square(){	
	    String numbers=sharedPrefs.getString(Utility.DiamondTapNumbers,"");
	    if(numbers.isEmpty()){
	      int serial_num[]=new int[4];		
	      level_pass=false;
 	      touched_sq_numbers_pre=new ArrayList<Integer>();
	   	  levelnumbertv.setText(""+current_level);
	   	  scorenumbertv.setText(""+current_score);
	   	  targetnumbertv.setText(""+levels_target[current_level-1]);
 	  	  scorenumbertv.setTextColor(Color.rgb(222,22,22));
   	  		
		  int temp_no;
		  serial_num[0]=-1;
		  serial_num[1]=-1;
		  serial_num[2]=-1;
		  serial_num[3]=-1;
		  for(int i=0;i<sq_tvs.length;i++){
          Random temp_random=new Random();
		  temp_no=temp_random.nextInt(diamond_images.length);
		  
		  // serial_num keeps the last four draws in a ring indexed by i%4. When a draw makes all
		  // four equal, i steps back so the same cell is drawn again. As a result, no four
		  // consecutive cells in index order share a color, including runs that wrap from one
		  // row's end to the next row's start. The -1 start values keep the first three cells from
		  // triggering a retry.
		  serial_num[i%4]=temp_no;
		  if(((serial_num[0]==serial_num[1]) & (serial_num[0]==serial_num[2]) & (serial_num[0]==serial_num[3]))){
	        i=i-1;
		  }else{		 		    
	        sq_tvs[i].setImageResource(diamond_images[temp_no]);	    	 	   
	        sq_numbers[i]=temp_no+1;
		  }
		  }
	    }else{
		  level_pass=false;
		  touched_sq_numbers_pre=new ArrayList<Integer>();
		  current_level=sharedPrefs.getInt(Utility.DiamondTapLevel,1);
		  current_score=sharedPrefs.getInt(Utility.DiamondTapScore,0);
		  levelnumbertv.setText(""+current_level);
	   	  scorenumbertv.setText(""+current_score);
	   	  targetnumbertv.setText(""+levels_target[current_level-1]);
	   	  scorenumbertv.setTextColor(Color.rgb(222,22,22));
	   	  for(int i=0;i<sq_numbers.length;i++){
	          // Each character is one cell's value from 0 to 5, matching the 100-digit string
	          // built in onPause; 0 shows a blank.
	          sq_numbers[i]=Integer.valueOf(numbers.substring(i,i+1));
	          if(sq_numbers[i]==0){
	   		    sq_tvs[i].setImageResource(R.drawable.blank);	    	 	   
	          }else{
	    	    sq_tvs[i].setImageResource(diamond_images[sq_numbers[i]-1]);	    	 	          	
	          }
		  }
	    }		
	    playSounds(R.raw.sound26);
	    level_play(current_level);
    }

	/**
	 * Keeps one MediaPlayer at a time: the previous one is stopped if playing and released before
	 * the new clip is created and started, so a new sound cuts off the last.
	 */
	private void playSounds(int sid){
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mMediaPlayer = MediaPlayer.create(DiamondsTapMainActivity.this, sid);
		mMediaPlayer.start();
	}
	
	@Override
	public void onDestroy(){
	  // Releases the banner, the MediaPlayer and the SoundPool.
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

	@Override
	public void onPause() {
		super.onPause();

		// After game over the saved state is reset to an empty board string, level 1 and score 0,
		// so the next launch starts a new random game.
		if(gameOver){
			sharedPrefs.edit().putString(Utility.DiamondTapNumbers,"").commit();
			sharedPrefs.edit().putInt(Utility.DiamondTapLevel,1).commit();
			sharedPrefs.edit().putInt(Utility.DiamondTapScore,0).commit();
		}else{
	      sharedPrefs.edit().putInt(Utility.DiamondTapLevel,current_level).commit();
	      sharedPrefs.edit().putInt(Utility.DiamondTapScore,current_score).commit();
	      
	      // Each cell value is one digit from 0 to 5, so the string has exactly one character per
	      // cell, 100 in all, which init_square reads back by position.
	      String numbers="";
		  for(int i=0;i<sq_numbers.length;i++){
			  numbers+=sq_numbers[i];			  			  
	  	  }
		  sharedPrefs.edit().putString(Utility.DiamondTapNumbers,numbers).commit();
		}

		Log.d("###","onDestroy - interrupt");
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Volume keys adjust the music stream, the one SoundPool plays on, show the system volume
    	// UI and are consumed. Back opens the exit dialog and is also passed on to the default
    	// handling.
    	boolean result=false;
        // オーディオのインスタンスを取得 
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);    	
    	if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN){
    	  audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
 	      result=true;
    	}else if(keyCode==KeyEvent.KEYCODE_VOLUME_UP){
    	  audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	      result=true;
    	}else if(keyCode==KeyEvent.KEYCODE_BACK){
			playSounds(R.raw.sound02);//back ground click sound
			level_exit();
			result=super.onKeyDown(keyCode, event);
		}else{
		  result=super.onKeyDown(keyCode, event);
    	}
	    return result;
    }
    
	/**
	 * Plays a preloaded sample at the music stream's current volume as a fraction of its maximum:
	 * at 7 of 15, both channels get about 0.47. sound must be a key from 1 to 9 in soundPoolMap,
	 * because a missing key yields null and unboxing it throws. A loop of 0 plays the sample once.
	 */
	private void playEffect(int sound, int loop) {
		AudioManager mgr = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volume = streamVolumeCurrent / streamVolumeMax;

		soundPool.play(soundPoolMap.get(sound), volume, volume, 1, loop, 1f);
	}

  /**
   * Shows the level and its target in a dialog closed by its button. Get_TodayRecord runs first so
   * that score_numbe_today is loaded before any Save_Records comparison.
   */
  private void level_play(int level){
    Get_TodayRecord();
    final AlertDialog dlg = new AlertDialog.Builder(DiamondsTapMainActivity.this).create();
    dlg.show();
    Window window = dlg.getWindow();
    window.setContentView(R.layout.level_play);

    TextView leveltv=(TextView)window.findViewById(R.id.leveltv);
    TextView targettv=(TextView)window.findViewById(R.id.targettv);
    TextView levelnumbertv=(TextView)window.findViewById(R.id.levelnumbertv);
    TextView targetnumbertv=(TextView)window.findViewById(R.id.targetnumbertv);
    Button playbtn=(Button)window.findViewById(R.id.okbtn);

    Typeface fonttype = Typeface.createFromAsset(getAssets(),fonts[1]);
    leveltv.setTypeface(fonttype);
    targettv.setTypeface(fonttype);
    playbtn.setTypeface(fonttype);
    fonttype = Typeface.createFromAsset(getAssets(),fonts[3]);
    levelnumbertv.setText(""+level);
    targetnumbertv.setText(""+levels_target[level-1]);
    levelnumbertv.setTypeface(fonttype);
    targetnumbertv.setTypeface(fonttype);
    
    playbtn.setOnClickListener(new View.OnClickListener(){
    	@Override
    	public void onClick(View arg0) {
			playSounds(R.raw.sound02);//back ground click sound
    		dlg.cancel();
    	}
    });
  }
    
  /**
   * Shows the record layout with fonts applied; it fills in no values itself.
   */
  private void level_record(){
    final AlertDialog dlg = new AlertDialog.Builder(DiamondsTapMainActivity.this).create();
    dlg.show();
    Window window = dlg.getWindow();
    window.setContentView(R.layout.level_record);

    TextView recordtv=(TextView)window.findViewById(R.id.recordtv);
    TextView leveltv=(TextView)window.findViewById(R.id.leveltv);
    TextView targettv=(TextView)window.findViewById(R.id.targettv);
    TextView leveltargetid=(TextView)window.findViewById(R.id.leveltargetid);
    TextView levelnumbertv=(TextView)window.findViewById(R.id.levelnumbertv);
    TextView targetnumbertv=(TextView)window.findViewById(R.id.targetnumbertv);
    Button playbtn=(Button)window.findViewById(R.id.okbtn);

    Typeface fonttype = Typeface.createFromAsset(getAssets(),fonts[1]);
    leveltv.setTypeface(fonttype);
    targettv.setTypeface(fonttype);
    recordtv.setTypeface(fonttype);
    leveltargetid.setTypeface(fonttype);

    
    playbtn.setOnClickListener(new View.OnClickListener(){
    	@Override
    	public void onClick(View arg0) {
			playSounds(R.raw.sound02);//back ground click sound
    		dlg.cancel();
    	}
    });
  }

  /**
   * Saves the score record, then shows a dialog that can be left only through its button, listing
   * the remaining blocks and the bonus. The button leads to the level-up animation and a new board
   * 3300 ms later when level_pass is set, and otherwise to level_over.
   */
  private void level_bonus(int remainning_blocks,int bonus_points){
    Save_Records();
    final AlertDialog dlg = new AlertDialog.Builder(DiamondsTapMainActivity.this).setCancelable(false).create();
    dlg.show();
    Window window = dlg.getWindow();
    window.setContentView(R.layout.level_bonus);

    playSounds(R.raw.sound13);

    TextView leveltv=(TextView)window.findViewById(R.id.leveltv);
    TextView targettv=(TextView)window.findViewById(R.id.targettv);
    TextView levelnumbertv=(TextView)window.findViewById(R.id.levelnumbertv);
    TextView targetnumbertv=(TextView)window.findViewById(R.id.targetnumbertv);
    Button playbtn=(Button)window.findViewById(R.id.okbtn);

    Typeface fonttype = Typeface.createFromAsset(getAssets(),fonts[1]);
    leveltv.setTypeface(fonttype);
    targettv.setTypeface(fonttype);
    playbtn.setTypeface(fonttype);
    fonttype = Typeface.createFromAsset(getAssets(),fonts[3]);
    levelnumbertv.setText(""+remainning_blocks);
    targetnumbertv.setText(""+bonus_points);
    levelnumbertv.setTypeface(fonttype);
    targetnumbertv.setTypeface(fonttype);
    
    playbtn.setOnClickListener(new View.OnClickListener(){
    	@Override
    	public void onClick(View arg0) {
			playSounds(R.raw.sound02);//back ground click sound
    		dlg.cancel();
 		    if(level_pass){
				playEffect(9,0);
				TextView upgrade_tv=(TextView)findViewById(R.id.upgrade_tv);
				Typeface fonttype = Typeface.createFromAsset(getAssets(),fonts[1]);
			    upgrade_tv.setTypeface(fonttype);
			    LinearLayout upgrade_layout=(LinearLayout)findViewById(R.id.upgrade_layout);
             	Animation animation=AnimationUtils.loadAnimation(DiamondsTapMainActivity.this, R.anim.gradually82);
             	animation.setFillAfter(false);
        	    upgrade_layout.startAnimation(animation);
        	    // Emptying the saved board makes init_square generate a new board instead of
        	    // restoring the finished one.
        	    sharedPrefs.edit().putString(Utility.DiamondTapNumbers,"").commit();
        	    levelupgrade_handler.postDelayed(levelupgrade_runnable,3300);
 		    }else{
 		    	level_over();
 		    }
    	}
    });
  }
    
  /**
   * Marks the game over, so the coming onPause wipes saved progress. The dialog can be left only
   * through its button, which finishes the activity and may show an interstitial.
   */
  private void level_over(){
    gameOver=true;
	final AlertDialog dlg = new AlertDialog.Builder(DiamondsTapMainActivity.this).setCancelable(false).create();
    dlg.show();
    Window window = dlg.getWindow();
    window.setContentView(R.layout.level_over);

    playEffect(6,0);
    
    TextView leveltv=(TextView)window.findViewById(R.id.leveltv);
    Button okbtn=(Button)window.findViewById(R.id.okbtn);

    Typeface fonttype = Typeface.createFromAsset(getAssets(),fonts[1]);
    leveltv.setTypeface(fonttype);
    okbtn.setTypeface(fonttype);

    
    okbtn.setOnClickListener(new View.OnClickListener(){
    	@Override
    	public void onClick(View arg0) {
			playSounds(R.raw.sound02);//back ground click sound
    		dlg.cancel();
    		finish();
    	    Show_interstitialAd(2,false);	        
    	}
    });
  }
	
  /**
   * Saves the record, then offers three choices: leave to the menu, start a new game at level 1
   * with score 0, or return to the board. Starting anew clears the saved board string first so
   * init_square draws a fresh board.
   */
  private void level_exit(){
	Save_Records();
	final AlertDialog dlg = new AlertDialog.Builder(DiamondsTapMainActivity.this).setCancelable(false).create();
    dlg.show();
    Window window = dlg.getWindow();
    window.setContentView(R.layout.level_exit);

    Button menubtn=(Button)window.findViewById(R.id.menubtn);
    Button newbtn=(Button)window.findViewById(R.id.newbtn);
    Button cancelbtn=(Button)window.findViewById(R.id.cancelbtn);
    
    Typeface fonttype = Typeface.createFromAsset(getAssets(),fonts[1]);
    menubtn.setTypeface(fonttype);
    cancelbtn.setTypeface(fonttype);
    
    menubtn.setOnClickListener(new View.OnClickListener(){
    	@Override
    	public void onClick(View arg0) {
			playSounds(R.raw.sound02);//back ground click sound
		    dlg.cancel();
		    finish();
    	    Show_interstitialAd(2,false);
    	}
    });
    
    newbtn.setOnClickListener(new View.OnClickListener(){
    	@Override
    	public void onClick(View view) {
    		sharedPrefs.edit().putString(Utility.DiamondTapNumbers,"").commit();
    		current_level=1; current_score=0;
    		init_square();
    		dlg.cancel();
    	}
    });

    cancelbtn.setOnClickListener(new View.OnClickListener(){
    	@Override
    	public void onClick(View arg0) {
			playSounds(R.raw.sound02);//back ground click sound
    		dlg.cancel();
    	}
    });
  }
  
  /**
   * Writes to DbTool only when the current score beats score_numbe_today, then raises that value
   * so repeated calls with the same score do not write again.
   */
  private void Save_Records(){
	DbTool db=new DbTool(this);
	if(current_score>score_numbe_today){
	  db.UpdateGame_Records(gameid,current_score);
	  score_numbe_today=current_score;	   
	 } 		
	db.close();
  }

  /**
   * Reads column 2 of the first row for gameid into score_numbe_today. When no row comes back, it
   * inserts one with the current score. The cursor is closed on both paths before the database.
   */
  private void Get_TodayRecord(){
	DbTool db=new DbTool(this);
    Cursor myCursor=db.queryGame_Records(gameid,true);
    if(myCursor.moveToFirst()){
      score_numbe_today=myCursor.getInt(2);
      myCursor.close();
	}else{
	  myCursor.close();
	  db.InsertGame_Records(gameid,current_score);
	}
	db.close(); 
  }
  
  /**
   * The InterstitialAd object is always created, but an ad unit, a listener and the first load are
   * set only when Utility.isAdAvailable.
   */
  private void Init_interstitialAd(){
		interstitialAd = new InterstitialAd(this);
		if(Utility.isAdAvailable){
  	      interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
		   // Create ad request.
		  AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			
	       interstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						  Log.d("log","interstitialAd Loaded");
					}
					@Override
					public void onAdClosed(){
						// Only ads shown at a level change request a replacement on close; the
						// other calls come right after finish.
						if(levelPopAD) {
                          isNewAd=true;
			   	          AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			   	          interstitialAd.loadAd(adRequestBuilder.build());
                          levelPopAD=false;
						}
					}  
		     });	
		     // Begin loading your interstitial.
             interstitialAd.loadAd(adRequestBuilder.build());
		}
  } 

  /**
   * Shows a loaded ad with a chance of 1 in frequent_number (1 in 2 for the calls here), and only
   * if that ad has not been shown yet. isLevelPopAd is recorded so that onAdClosed knows whether
   * to load another.
   */
  private void Show_interstitialAd(int frequent_number,boolean isLevelPopAd){
	  Random ad_random=new Random(System.currentTimeMillis());
	  int ad_no=ad_random.nextInt(frequent_number);

	  if (interstitialAd.isLoaded()&ad_no==0&isNewAd) {
		levelPopAD=isLevelPopAd;
		isNewAd=false; 
	    interstitialAd.show();
	  }
  } 
  
  @Override
  protected void onResume(){
   super.onResume();
   if(activity_start_first_time){
	 activity_start_first_time=false;
   }
  }   

  /**
   * Shows a long toast near the bottom with the stored best score, only when DbTool returns at
   * least one row; column 2 of the first row holds the score. The query passes 3, the same value
   * as gameid.
   */
  private void showBestScore(){
	LayoutInflater inflater = getLayoutInflater();
	View layout = inflater.inflate(R.layout.best_score_toast,
		  (ViewGroup) findViewById(R.id.custom_toast_layout_id));
	
	TextView bestleveltv = (TextView) layout.findViewById(R.id.bestleveltv);
	TextView bestscoretv = (TextView) layout.findViewById(R.id.bestscoretv);
	Typeface fonttype = Typeface.createFromAsset(getAssets(),fonts[1]);
	bestleveltv.setTypeface(fonttype);
	fonttype = Typeface.createFromAsset(getAssets(),fonts[3]);
	bestscoretv.setTypeface(fonttype);

	DbTool db=new DbTool(this);
	Cursor myCursor = db.queryGame_Records(3, false);
	if(myCursor.getCount()>0) {
		myCursor.moveToFirst();
		bestscoretv.setText(String.valueOf(myCursor.getInt(2)));
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.BOTTOM, 0, 150);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	myCursor.close();
	db.close();
  }
    
}
