/*
 * Builds the home screen as three bottom tabs: hotel inquiries, user center and more. Each tab
 * indicator is inflated from the same item layout and given its own background and label. The
 * hotel tab reuses the launching intent, retargeted to HotelInquiresActivity. A tab-change
 * listener parses the numeric tag and redraws all three indicators: the chosen one gets its
 * pressed background and white text, and the others get normal backgrounds and grey text.
 */
package com.solravik.room;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.solravik.util.ScreenManager;
import com.solravik.util.Utility;
import com.umeng.analytics.MobclickAgent;

public class SolravikHomeActivity extends TabActivity {

    private TabHost tabHost;
    private static final String TAG = "SolravikHomeActivity";
    /**
     * Match the numeric tab tags "1", "2" and "3" after parseInt in the tab-change listener, so a
     * tag and its constant must change together.
     */
    private static final int TAB1 = 1;
    private static final int TAB2 = 2;
    private static final int TAB3 = 3;
    private RelativeLayout hotelLayout;
    private RelativeLayout userLayout;
    private RelativeLayout moreLayout;
    private TextView roomTxt;
    private TextView userTxt;
    private TextView moreTxt;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	 // Must come before setContentView, or Android rejects the window feature.
	 requestWindowFeature(Window.FEATURE_NO_TITLE);	
     super.onCreate(savedInstanceState);
     setContentView(R.layout.solravik_home);
     Utility.log("SolravikHomeActivity", "onCreate");
     ScreenManager.getScreenManager().pushActivity(this);
     init();
    }
    
    private void init(){
    	
    	tabHost = getTabHost();
    	View hotelView = View.inflate(this, R.layout.home_bottom_item_menu, null);
        // Retargeting the launching intent rather than building a new one carries its action and
        // extras over to the hotel tab.
        Intent hotelIntent = getIntent();
        hotelIntent.setClass(this, HotelInquiresActivity.class);
        Bundle bundle = hotelIntent.getExtras();
        hotelIntent.putExtras(bundle);
        hotelLayout = (RelativeLayout)hotelView.findViewById(R.id.home_bottom_layout);
        // The first tab is selected at start, so its pressed look and white text are set by hand
        // here; the listener is attached only later.
        hotelLayout.setBackgroundResource(R.drawable.nav_soso_pressed);
        roomTxt = (TextView)hotelView.findViewById(R.id.item_text);
        roomTxt.setText(getString(R.string.home_hotel_inquire));
        roomTxt.setTextColor(Color.WHITE);
        TabSpec hotelSpec = tabHost.newTabSpec("1").setIndicator(hotelView)//与标签绑定
        		 .setContent(hotelIntent);//设置内容
        tabHost.addTab(hotelSpec); // Adding hotel tab
        
        
        View userView = View.inflate(this, R.layout.home_bottom_item_menu, null);
        userLayout = (RelativeLayout)userView.findViewById(R.id.home_bottom_layout);
        userLayout.setBackgroundResource(R.drawable.nav_user_normal);
        userTxt = (TextView)userView.findViewById(R.id.item_text);
        userTxt.setText(getString(R.string.home_user_center));
        // 0xff999999 is an opaque grey in ARGB, the colour of every unselected label.
        userTxt.setTextColor(0xff999999);
        Intent userIntent = new Intent(this, LoginAndMemberCenterActivity.class);
        TabSpec userSpec = tabHost.newTabSpec("2").setIndicator(userView)//与标签绑定
       		 .setContent(userIntent);//设置内容
        tabHost.addTab(userSpec); // Adding user tab
        
       View moreView = View.inflate(this, R.layout.home_bottom_item_menu, null);
       moreLayout = (RelativeLayout)moreView.findViewById(R.id.home_bottom_layout);
       moreLayout.setBackgroundResource(R.drawable.nav_more_normal);
       moreTxt = (TextView)moreView.findViewById(R.id.item_text);
       moreTxt.setText(getString(R.string.home_more));
       moreTxt.setTextColor(0xff999999);
       Intent moreIntent = new Intent(this, MoreActivity.class);
       TabSpec moreSpec = tabHost.newTabSpec("3").setIndicator(moreView)//与标签绑定
      		.setContent(moreIntent);//设置内容
       tabHost.addTab(moreSpec); // Adding more tab
    	
     
       // Called before the listener is attached, so the listener does not run for this first
       // selection and the initial look comes from the setup above.
       tabHost.setCurrentTab(0);
       tabHost.setOnTabChangedListener(new OnTabChangeListener(){
       @Override
       public void onTabChanged(String tabId) {
    	   // Tags are parsed as integers, so any new tab needs a numeric tag or parseInt throws
    	   // NumberFormatException.
    	   int TabId = Integer.parseInt(tabId);
    	   switch(TabId){
    	   // Each case shows its own indicator pressed with white text and the other two normal
    	   // with grey; e.g. tapping the user tab passes "2", parsed to 2, which lands in TAB2.
    	   case TAB1:
    		   tabHost.setCurrentTabByTag("1");
    		   hotelLayout.setBackgroundResource(R.drawable.nav_soso_pressed);
    	       userLayout.setBackgroundResource(R.drawable.nav_user_normal);
    	       moreLayout.setBackgroundResource(R.drawable.nav_more_normal);
    	       roomTxt.setTextColor(Color.WHITE);
    	       userTxt.setTextColor(0xff999999);
    	       moreTxt.setTextColor(0xff999999); 		   
    	       break;
    	   case TAB2:
    		   tabHost.setCurrentTabByTag("2");
    		   hotelLayout.setBackgroundResource(R.drawable.nav_soso_normal);
    		   userLayout.setBackgroundResource(R.drawable.nav_user_pressed);
    		   moreLayout.setBackgroundResource(R.drawable.nav_more_normal);
    		   roomTxt.setTextColor(0xff999999);
    		   userTxt.setTextColor(Color.WHITE);
    		   moreTxt.setTextColor(0xff999999); 		   
    		   break;
    	   case TAB3:
    		   tabHost.setCurrentTabByTag("3");
    		   hotelLayout.setBackgroundResource(R.drawable.nav_soso_normal);
    		   userLayout.setBackgroundResource(R.drawable.nav_user_normal);
    		   moreLayout.setBackgroundResource(R.drawable.nav_more_pressed);
    		   roomTxt.setTextColor(0xff999999);
    		   userTxt.setTextColor(0xff999999);
    		   moreTxt.setTextColor(Color.WHITE); 		   
    		   break;
    	   default:
    		   break;
    	   }
       }});
    }
    
  @Override
  protected void onResume() {
      super.onResume();
      // Paired with MobclickAgent.onPause so the analytics library sees when this screen is in
      // front.
      MobclickAgent.onResume(this);
      
  }
  
  @Override
  public void onPause() {
      super.onPause();
      MobclickAgent.onPause(this);
  }
      
}
