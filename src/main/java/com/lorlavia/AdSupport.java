/*
 * Places an AdMob ad in a host LinearLayout and reacts to its load results. A caller constructs it
 * with the host layout, and optionally a fallback layout, then calls getAds or getAdsAdMob. That
 * call builds a fresh AdView, attaches the listener and starts loading. resume, pause, destroy and
 * refreshAds then act on that AdView. On success the listener shows the host; on failure it hides
 * the host and reveals the fallback. It also writes adview and CountViewMarket on MmsMegActivity.
 * AdMobShow is set to 1 by getAdMob and gates refreshAds until a failure or provider switch sets
 * it to 0.
 */
package com.lorlavia;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdSupport {
	
	
	public static final String AD_MOB_ID = "YOUR_ADMOB_UNIT_ID";
	public static final String KEYWORDS = "";
	
	private static final String AD_MOB_TAG = "AD_MOB_TAG";
	private Activity act;
	private AdView adMob = null;
	private AdRequest adRequest;
	private LinearLayout parent1;
	private LinearLayout parent2;
	private int Provider;
	/**
	 * Set to 1 by ChangeProvider(). If Provider is 1, the next successful load then hides the
	 * banner in favour of parent2 and clears this flag.
	 */
	private int ChangeProvider = 0;
	private int TypeBanner = 0;
	private Context con;
	private int AdMobShow = 0;
	/**
	 * Looks up the host by view id. parent2 stays null, so a failed load only hides the host.
	 */
	public AdSupport(Activity act,int id) {
		this.act = act;
		this.parent1 = (LinearLayout) act.findViewById(id);
 		this.Provider = MmsMegActivity.ProviderAds;
 		this.ChangeProvider = 0;
		this.TypeBanner = 0;
	}
	public AdSupport(Activity act,LinearLayout parent1,LinearLayout parent2,int TypeBanner) {
		this.act = act;
		this.parent1 = parent1;
		this.parent2 = parent2;

 		this.Provider = MmsMegActivity.ProviderAds;
 		this.ChangeProvider = 0;
		this.TypeBanner = TypeBanner;
	}

	
	/**
	 * These forward to adMob, which stays null until getAds or getAdsAdMob has run, so they must
	 * be called after one of those.
	 */
	public void resume(){
		adMob.resume();
	}
	public void pause(){
		adMob.pause();
	}
	public void destroy(){
		adMob.destroy();
	}	
	public void ChangeProvider(){
 		this.Provider = MmsMegActivity.ProviderAds;
 		this.ChangeProvider=1;
	}	
	public void  getAdsAdMob(){
		this.Provider = MmsMegActivity.ProviderAds;
	 	getAdMob();
	}	
	public void  getAds(){
		this.Provider = MmsMegActivity.ProviderAds;
	 	getAdMob();
	}
	/**
	 * Reloads into the existing AdView only while the last load has neither failed nor been
	 * switched away; otherwise it does nothing.
	 */
	public void refreshAds(){
		if(AdMobShow==1){
			adRequest = new AdRequest.Builder()
	        .addTestDevice("F0CBAC6018FBAB45A7ED18D6DECE0743")
			.build(); 
			adMob.loadAd(adRequest);
		}		
	}	
	private void getAdMob() {
		Log.d("MMSmeg","AdMob: "+"getAdMob");
		AdMobShow=1;
		// 0 selects a standard banner; any other value selects a medium rectangle.
		if(TypeBanner==0){
			adMob=new AdView(this.act);
			adMob.setAdSize(AdSize.BANNER);
			adMob.setAdUnitId(AD_MOB_ID);
		}else{
			adMob=new AdView(this.act);
			adMob.setAdSize(AdSize.MEDIUM_RECTANGLE);
			adMob.setAdUnitId(AD_MOB_ID);
		}
		adMob.setAdListener(new AdListener(){
			
			@Override
			public void onAdClosed() {
				Log.d("MMSmeg","AdMob: "+"onDismissScreen");
			}
			
			@Override
			public void onAdOpened() {
				Log.d("MMSmeg","AdMob: "+"onPresentScreen");
				// Opening the ad resets the view counter to 0 and persists settings, while each
				// successful load increments the counter by one.
				MmsMegActivity.CountViewMarket=0;
				MmsMegActivity.SaveSettings(0);				
			}
			
			@Override
			public void onAdLeftApplication() {
				Log.d("MMSmeg","AdMob: "+"onLeaveApplication");
			}
			
			@Override
			public void onAdLoaded() {
				Log.d("MMSmeg","AdMob: "+"onReceiveAd");
				
				parent1.setVisibility(View.VISIBLE);
				adMob.setVisibility(View.VISIBLE);
				MmsMegActivity.adview=1;
				MmsMegActivity.CountViewMarket=MmsMegActivity.CountViewMarket+1;
				if((ChangeProvider==1)&&(Provider==1)){
					ChangeProvider =0;
					parent1.setVisibility(View.INVISIBLE);
			    	adMob.setVisibility(View.INVISIBLE);
					if (parent2 != null)
						parent2.setVisibility(View.VISIBLE);
					AdMobShow=0;
				}
			}		
			
			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.d("MMSmeg","AdMob: "+"onFailedToReceiveAd");
				MmsMegActivity.adview=-1;
				parent1.setVisibility(View.INVISIBLE);
		    	adMob.setVisibility(View.INVISIBLE);
				if (parent2 != null)
					parent2.setVisibility(View.VISIBLE);
				AdMobShow=0;
			}
		});
		adMob.setTag(AD_MOB_TAG);
		adRequest = new AdRequest.Builder()
        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
        .addTestDevice("F0CBAC6018FBAB45A7ED18D6DECE0743")
		.build(); 
		
		adMob.loadAd(adRequest);
		// Any earlier AdView carrying the same tag is destroyed and removed first, so repeated
		// getAds calls replace the banner instead of stacking banners.
		View old = this.parent1.findViewWithTag(AD_MOB_TAG);
		if (old != null) {
			((AdView) old).destroy();
			this.parent1.removeView(old);
		}
		this.parent1.addView(adMob);
	}	
}
