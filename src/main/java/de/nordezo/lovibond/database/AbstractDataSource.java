package de.nordezo.lovibond.database;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import de.nordezo.lovibond.R;
import de.nordezo.lovibond.constants.Utility;

public class AbstractDataSource {
	
	/**
	 * Liefert das Speicherverzeichnis für die Datenbank.
	 * Ist kein externer Speicher les- und schreibbar, wird ein Hinweis "kein SDCard" angezeigt
	 * und ein leerer String zurückgegeben.
	 */
	protected String getRightStorageDirectory(Context cxt){
		String pathName = null;
		try {
			// A folder that cannot be created gives "", so the database lies in the app's own folder.
			String folder = Utility.getStorageFolder(cxt);
			pathName = folder != null ? folder+"/" : "";
			System.out.println("Saving Database to: "+pathName);
			
			if(pathName != null){
			
				// Both checks must pass. A MEDIA_MOUNTED_READ_ONLY state passes the read check but
				// fails the write check, so it falls into the empty-path branch.
				if(isExternalStorageWritable() && isExternalStorageReadable()){
					return pathName;
				}else{
					pathName = "";
					Toast.makeText(cxt, cxt.getString(R.string.noSDCard), Toast.LENGTH_LONG).show();
				}
				return pathName;
			}
		} catch (Exception e) {
			Toast.makeText(cxt, cxt.getString(R.string.noSDCard), Toast.LENGTH_LONG).show();
		}
		
		return pathName;
	}
	
	/* Checks if external storage is available for read and write */
	protected boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}

	/* Checks if external storage is available to at least read */
	protected boolean isExternalStorageReadable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}
}
