/*
 * Builds a bottom tab bar of four tabs, each hosting an activity through an Intent, with blank
 * indicator labels so that appearance comes from per-tab background drawables. The tab row is
 * moved below the content and sized from DataPool.density. Two reflective calls try to hide the
 * widget's bottom strip. The same styling loop runs once after setup and again in the tab-change
 * listener, so both copies must change together when tabs are added or restyled.
 */
package com.belnevik.android.v1;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.belnevik.android.v1.data.DataPool;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MainActivity extends TabActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTabView();
	}
	
	/**
	 * Reflection handles for TabWidget members; they are only used inside initTabView.
	 */
	private Field mBottomLeftStrip;
	private Field mBottomRightStrip;
	private Method setStripEnabled;
	
	public void initTabView(){
		final TabHost tabHost = getTabHost();
		
		// 今日团
		TabSpec tabSpec1 = tabHost.newTabSpec("tab1");
		// The blank label leaves the look of each tab to the background drawables set below.
		tabSpec1.setIndicator("");
		tabSpec1.setContent(new Intent(this,TodayTuanActivity.class));
		tabHost.addTab(tabSpec1);
		
		// 附近团
		TabSpec tabSpec2 = tabHost.newTabSpec("tab2");
		tabSpec2.setIndicator("");
		tabSpec2.setContent(new Intent(this,NearbyTuanActivity.class));
		tabHost.addTab(tabSpec2);
		
		// 我的团
		TabSpec tabSpec3 = tabHost.newTabSpec("tab3");
		tabSpec3.setIndicator("");
		tabSpec3.setContent(new Intent(this,MyTuanActivity.class));
		tabHost.addTab(tabSpec3);
		
		// 更多
		TabSpec tabSpec4 = tabHost.newTabSpec("tab4");
		tabSpec4.setIndicator("");
		tabSpec4.setContent(new Intent(this,MoreActivity.class));
		tabHost.addTab(tabSpec4);
		
		// 将按钮放在下面
		final TabWidget tabWidget = this.getTabWidget();
		// Removing the parent's first child and appending it again places it after its siblings.
		// With the tab row first, this puts the tabs under the content.
		ViewGroup vg = (ViewGroup) this.getTabWidget().getParent();
		View v=vg.getChildAt(0);
		vg.removeView(v);
		vg.addView(v);
		for(int i=0; i<this.getTabWidget().getChildCount(); i++){
			// The height is in pixels: 56 times density, truncated by the cast. For example, a
			// density of 1.5 gives 84 px.
			this.getTabWidget().getChildAt(i).getLayoutParams().height = (int)(56*DataPool.density);
		    final View tab = tabWidget.getChildAt(i);
		    // This is the indicator's standard title view, used here only for its size and color.
		    TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
		    tv.setTextSize(12);
		    // Index i maps to bg_d(i+1), with the _on variant and white text for the selected tab
		    // and gray text for the others. A fifth tab would match no case and keep its default
		    // background.
		    if(tabHost.getCurrentTab() == i){
		    	tv.setTextColor(Color.WHITE);
		    	switch(i){
		    	case 0:
		    		tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_d1_on));
		    		break;
		    	case 1:
		    		tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_d2_on));
		    		break;
		    	case 2:
		    		tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_d3_on));
		    		break;
		    	case 3:
		    		tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_d4_on));
		    		break;
		    	}
		    	
		    }else{
		    	tv.setTextColor(Color.GRAY);
		    	switch(i){
		    	case 0:
		    		tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_d1));
		    		break;
		    	case 1:
		    		tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_d2));
		    		break;
		    	case 2:
		    		tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_d3));
		    		break;
		    	case 3:
		    		tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_d4));
		    		break;
		    	}
		    }
		}
		
        // 去掉TabWidget底部的横线
        try
        {
            // The fields are looked up by name on the widget's runtime class and must be declared
            // there. If they are absent, the exception is printed and the tabs still work with
            // their default strip.
            mBottomLeftStrip = tabWidget.getClass().getDeclaredField("mBottomLeftStrip"); 
            mBottomRightStrip = tabWidget.getClass().getDeclaredField("mBottomRightStrip");
            if (!mBottomLeftStrip.isAccessible())
            {
                     mBottomLeftStrip.setAccessible(true);
            }
            if (!mBottomRightStrip.isAccessible())
            {
                     mBottomRightStrip.setAccessible(true);
            }
            // Both strip drawables are replaced with R.drawable.no.
            mBottomLeftStrip.set(tabWidget, this.getResources().getDrawable(R.drawable.no));
            mBottomRightStrip.set(tabWidget, this.getResources().getDrawable(R.drawable.no));
           
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // A separate try block, so the failure of one approach does not skip the other.
        try
        {
            @SuppressWarnings("unchecked")
            Class[] paraTypes = new Class[1];
            paraTypes[0] = boolean.class;
            // getMethod finds only public methods, taking a single boolean parameter.
            setStripEnabled = tabWidget.getClass().getMethod("setStripEnabled", paraTypes);
            if (!setStripEnabled.isAccessible())
            {
                     setStripEnabled.setAccessible(true);
            }
            // Passing false asks the widget not to draw its strip.
            setStripEnabled.invoke(tabWidget, false);
        }
        catch (Exception e)
        {
                e.printStackTrace();
        }

        // Selection changes which tab gets the _on background, so the whole styling pass reruns.
        // tabId is ignored, and getCurrentTab supplies the index instead.
        tabHost.setOnTabChangedListener(new OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId) {
				for(int i=0; i<tabWidget.getChildCount(); i++){
				    final View tab = tabWidget.getChildAt(i);
				    TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
				    tv.setTextSize(12);
				    if(tabHost.getCurrentTab() == i){
				    	tv.setTextColor(Color.WHITE);
				    	switch(i){
				    	case 0:
				    		tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_d1_on));
				    		break;
				    	case 1:
				    		tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_d2_on));
				    		break;
				    	case 2:
				    		tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_d3_on));
				    		break;
				    	case 3:
				    		tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_d4_on));
				    		break;
				    	}
				    	
				    }else{
				    	tv.setTextColor(Color.GRAY);
				    	switch(i){
				    	case 0:
				    		tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_d1));
				    		break;
				    	case 1:
				    		tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_d2));
				    		break;
				    	case 2:
				    		tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_d3));
				    		break;
				    	case 3:
				    		tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_d4));
				    		break;
				    	}
				    }
				}
			}

        });
	}
}
