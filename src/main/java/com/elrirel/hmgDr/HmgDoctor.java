package com.elrirel.hmgDr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class HmgDoctor extends CordovaActivity
{
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		
        // Call before loadUrl so Cordova is set up.
        super.onCreate(savedInstanceState);
        
        
        SharedPreferences prefs =
                getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Defaults to an empty string, so a missing language never yields null.
        String appln = prefs.getString("appLanguage", "");
        
        
        String currentPage = "file:///android_asset/www/index_en.html";
        System.out.println("APP LANGUAGE: "+appln);
        if (appln.equalsIgnoreCase("ar")) 
        {
            currentPage = "file:///android_asset/www/index_ar.html";
        }
        
       
        // Cordova shows the splash screen for up to 10000 ms (10 s) while this page loads: the
        // SplashScreenDelay preference in res/xml/config.xml.
        super.loadUrl(currentPage);       
        
    }
}
