package com.belvavia.app.session.sensor.manager;

import android.content.Context;
import android.util.Log;

import com.belvavia.model.session.Record;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * Keeps at most the 10 most recent records in memory. Older records are
 * written, gzip compressed, to a {@link File} in the app's files directory.
 */
public class PersistableRecordsList extends ArrayList<Record>{
	
	private static final String TAG="PersistableRecordsList";
	
	private static final long serialVersionUID = -1756545096878867309L;

	private Context 		context;
	private String 			filename;
	private GZIPOutputStream 	writer;
	
	public PersistableRecordsList(Context context, String fileName) {
		super();
		this.context = context;
		this.filename = fileName;
		try {
			// FileOutputStream overwrites any existing file of this name. If opening fails, writer
			// stays null.
			writer = new GZIPOutputStream(new FileOutputStream(new File(context.getFilesDir(), fileName))); 
		} catch (IOException exception) {
			Log.e(TAG, exception.getMessage(),exception);
		}
	}
	
	/**
	 * Adds the record; once the list reaches 11 entries, the moving averages
	 * are updated and the oldest record is written out and removed.
	 */
	@Override
	public boolean add(Record object) {
		super.add(object);
		// At 11 entries the averages are taken over all 11 before the oldest is removed. Each
		// update therefore covers the middle record and the 5 records on each side of it.
		if(size()>=11){
			updateMovingAverages();
			Record element = get(0);
			// Records are removed from the front and saved, so the file keeps insertion order.
			remove(0);
			save(element);
		}
		return true;
	}
	
	/**
	 * This writes the remaining in-memory records in order and then closes the stream. The records
	 * stay in the list.
	 */
	public void finalizeData() {		
		//Empty the queue
		for(int i=0;i<size();i++)
			save(get(i));
		
		//Close writer
		close();
	}
	
	private void close() {
		try {
			writer.close();
		} catch (IOException exception) {
			Log.e(TAG, exception.getMessage(),exception);
		}
	}
	
	private void save(Record object) {
		try {
			// There is one record per line: its piped form followed by the platform line
			// separator, encoded as UTF-8.
			String	line = object.toPipedObject() + System.getProperty("line.separator");			
			writer.write(line.getBytes("UTF-8"));
		} catch (IOException exception) {
			Log.e(TAG, exception.getMessage(),exception);
		}
	}
	
	
	
	/**
	 * Average moving calculations for this record.
	 */
	private void updateMovingAverages() {
		double speed=0;
		double hr=0;
		double aam=0;
		for (Record element : this) {
			speed+=element.getSpeed();
			hr+=element.getHeartRate();
			aam+=element.getAltitude();
		}	
		
		//update the record in the middle of the list
		speed/=size();
		hr/=size();
		aam/=size();
		// With 11 records, size()/2 is 5, the middle index.
		Record recordToUpdate = get(size()/2);
		recordToUpdate.setSpeedMovingAverage(speed);
		recordToUpdate.setHeartRrateMovingAverage(hr);
		recordToUpdate.setAltitudeMovingAverage(aam);
	}

	/**
	 * On discard it should delete the file on the disk
	 */
	public void discard() {
		try {
			writer.close();
			// The stream is closed before the file is deleted.
			context.deleteFile(filename);
		} catch (IOException exception) {
			Log.e(TAG, exception.getMessage(),exception);
		}
	}

	
}
