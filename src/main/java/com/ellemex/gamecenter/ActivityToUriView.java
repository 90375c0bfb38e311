/*
 * Turns an incoming URI into a game lookup. It takes the text after the last slash as a package
 * name, starts MainActivity, asks NetCenter to find that game, and then closes itself. Exceptions
 * are logged rather than thrown.
 */
package com.ellemex.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ellemex.gamecenter.net.NetCenter;

import exception.logcatch.LogTools;

/** 直接通过uri进入GameCenter */
public class ActivityToUriView extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	 super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_main);
    	 
         try
         {
        	 String scheme = getIntent().getScheme();
        	 String dataString = getIntent().getDataString();
        	 String packageName = null;
        	 
        	 if ( scheme != null && dataString != null ) 
        	 {
        		 // For example, ".../games/com.foo.bar" gives "com.foo.bar". If there is no slash,
        		 // lastIndexOf returns -1, so the whole data string is used.
        		 packageName = dataString.substring(dataString.lastIndexOf('/') + 1);
        		 
        		 Intent intent_main = new Intent(this, MainActivity.class);
        		 startActivity(intent_main);
        		 
        		 NetCenter.getInstance().findGameByPackageName(packageName);
        	 }
        	 
        	LogTools.Logd("main", "create name=" + scheme + ",value=" + dataString);
        	
        	// This runs even when the intent carried no URI. It is skipped only when an exception
        	// occurs, in which case this activity stays open.
        	finish();
         }
         catch (Exception e)
         {
        	 LogTools.Logd("main", "com.dotgears.flappybird");
         }
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	LogTools.Logd("main", "onDestroy activity");
    }
    
}
