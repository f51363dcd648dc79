package com.baidu.security.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

public class IntentWhitelistFilter {
	
	private LinkedList<String> intentWhiteList = new LinkedList<String>();
	
	public boolean filterIntent (Context context, Intent intent){
		boolean result = false;
		// The asset is re-read on every call; if it cannot be opened, the list stays empty and
		// every intent is rejected.
		readIntentTargetClassConfig(context);
		ComponentName targetComponentName = intent.getComponent();
		// If it is an explicit intent, check whether the target class of the intent can be found in the config file.
		String targetClass = null;
		if(targetComponentName!=null){
			targetClass = targetComponentName.getClassName();
		}
		for(String whitelistItem : intentWhiteList){
			// Implicit intents leave targetClass null, which never equals a line, so they are
			// rejected.
			if(whitelistItem.equals(targetClass)){
				result = true;
				break;
			}
		}
		return result;
	}

	// Format of intentclass.config file: one class name per line.
	public void readIntentTargetClassConfig (Context context){
		intentWhiteList.clear();
		try {
			InputStream is  = context.getAssets().open("intentclass.config");
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String temp = null;
			while((temp=br.readLine())!=null) {
				// Lines are stored untrimmed, so a line with extra spaces matches no class name.
				intentWhiteList.add(temp);
			}
			br.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
